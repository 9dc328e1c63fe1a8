package com.mitabex.ebookengine.online.facebook;

import android.content.Context;
import android.text.Html;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookListItemData  extends OnlineListItemData {

    private final String dirName;
    private String mLink;


    /**
     * dirName is the last "/" segment of the ID: "a/b/123" gives "123". Trailing empty pieces are
     * dropped, so "a/b/" gives "b".
     */
    public FacebookListItemData(DataKeeper parent, int positionInList, FacebookXmlParser.Entry data, boolean isUnread, boolean isNewPost){

        super(parent, positionInList,data.id, Html.fromHtml(data.title).toString(), data.content, data.publishedDate, isUnread, isNewPost);
        String[] dirs = data.id.split("/");
        dirName = dirs[dirs.length - 1];
        mLink = data.link;
    }
    /**
     * Used when loading from the database. mLink stays null, and the title goes through
     * Html.fromHtml again.
     */
    public FacebookListItemData(DataKeeper parent, int positionInList, String mId, String title, String contentShort, String publish, boolean isUnread,boolean isNewPost){

        super(parent, positionInList, mId,Html.fromHtml(title).toString() , contentShort, null, isUnread, isNewPost);

        // Tries the ISO-like layout with a zone offset first, then "dd.MM.yyyy H:mm"; if both
        // fail, the current time is used.
        SimpleDateFormat formatLayout = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());
        try {
            mPublishedDate = formatLayout.parse(publish);
        } catch (ParseException pe) {
            formatLayout = new SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
            try {
                mPublishedDate = formatLayout.parse(publish);
            } catch (ParseException pe2) {
                pe.printStackTrace();
                pe2.printStackTrace();
                mPublishedDate = new Date();
            }
        }

        String[] dirs = mId.split("/");
        dirName = dirs[dirs.length - 1];
    }

    public String getDirName(){
        return dirName;
    }

    public String getLink(){
        return mLink;
    }

    /**
     * ";" and ":" become ".", "/" becomes "_", and the listed symbols are removed: a date part "P"
     * with title "A: B/C?" gives "P A. B_C.html".
     */
    public String getFilename(){
        String publishedDateFormated = getPublishedDateFormated();
        String filename = publishedDateFormated+ " "+mTitle;
        filename = filename.replaceAll("[;:]", ".");
        filename = filename.replaceAll("[\\/]","_");
        filename = filename.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']","");

        return  filename+".html";
    }

    public String getAbsolutePath(Context context){
        String path = DirectoryCoordinator.getFacebookDir(getDirName());
        // Concatenated without a separator, so getFacebookDir must return a path ending in one.
        return path + getFilename();
    }

    public boolean isEqual(FacebookXmlParser.Entry entry){

        // Posts are the same when their IDs match; other fields are ignored.
        return mId.equals(entry.id);
    }

    @Override
    public FeedType getFeedType(){
        return FeedType.FACEBOOK;
    }

    @Override
    public String getImageSrcUrl() {
        return null;
    }
}
