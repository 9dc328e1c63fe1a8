/*
 * Wraps one Instagram post for the online list, built either from a freshly parsed entry or from a
 * stored row, and maps the post to the folder that holds its image file.
 */
package com.mitabex.ebookengine.online.instagram;

import android.content.Context;
import android.text.Html;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;

import java.io.File;
import java.util.Date;

public class InstagramListItemData extends OnlineListItemData {
    private final String dirName;

    public InstagramListItemData(DataKeeper dataKeeper, int ord, InstagramParser.Entry rssEntry,
								 boolean unreadFlag, boolean isNewFlag){
        super(dataKeeper, ord, rssEntry.id, Html.fromHtml(rssEntry.title).toString(), rssEntry.imageUrl, rssEntry.publishedDate, unreadFlag, isNewFlag);
        // The folder name is the last slash-separated part of the ID. "a/b/123" gives "123", and
        // an ID with no slash gives itself. Because split drops trailing empty parts, "a/b/" gives
        // "b".
        String[] tokens = rssEntry.id.split("/");
        dirName = tokens[tokens.length - 1];
    }

    public InstagramListItemData(DataKeeper dataKeeper, int ord,
								 String id, String title, String urlImage, long publishedDate,
                                 boolean unreadFlag, boolean isNewFlag) {
        // A stored row holds the date as milliseconds, so null goes to the parent and
        // mPublishedDate is set right after.
        super(dataKeeper, ord, id, Html.fromHtml(title).toString(), urlImage, null, unreadFlag, isNewFlag);
        mPublishedDate = new Date(publishedDate);
        String[] tokens = id.split("/");
        dirName = tokens[tokens.length - 1];
    }

    @Override
    public String getImageSrcUrl(){
        return null;
    }

    @Override
    public FeedType getFeedType() {
        return FeedType.INSTAGRAM;
    }

    public String getDirName(){
        return dirName;
    }

    /**
     * Returns whichever file listFiles reports first in the post's folder, which that method puts
     * in no set order. It returns null when the folder is missing or empty.
     */
    public String getAbsolutePath(Context context) {
        final String instagramDir = DirectoryCoordinator.getInstagramDir(getDirName());
        File dir = new File(instagramDir);
        String imageAbsolutePath = null;
        final File[] files = dir.listFiles();
        if(files != null && files.length != 0){
            File file = files[0];
            imageAbsolutePath = file.getAbsolutePath();
        }
        return imageAbsolutePath;
    }

    /**
     * Two posts count as the same when their IDs match exactly, and title, date and image are not
     * compared.
     */
    public boolean isEqual(InstagramParser.Entry entry){
        return mId.equals(entry.id);
    }
}
