/*
 * Represents one LiveJournal post, built either from a parsed feed entry or from a stored database
 * row, and derives the local directory name, file name and full path of its HTML copy.
 */
package com.mitabex.ebookengine.online.livejournal;

import android.content.Context;
import android.text.Html;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LiveJournalListItemData extends OnlineListItemData {
	private final String dirName;

	public LiveJournalListItemData(DataKeeper dataKeeper, int index, LivejournalXmlParser.Entry entry, boolean isUnread, boolean isNew) {
		super(dataKeeper, index, entry.id, entry.title, entry.content, entry.publishedDate, isUnread, isNew);
		
	    // The directory name is the text after the last colon of the ID, so "a:b:42" gives "42";
	    // an ID without colons is used whole.
	    String[] parts = entry.id.split(":");
		dirName = parts[parts.length-1];
	}
	

	public LiveJournalListItemData(DataKeeper dataKeeper, int index, 
			String id, String title, String content,
			String publishedDateS, boolean isUnread, boolean isNew) {
		// The stored title is HTML-decoded, and the date string is parsed here instead of in the
		// superclass.
		super(dataKeeper, index, id, Html.fromHtml(title).toString(), content, null, isUnread, isNew);

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		try {
			mPublishedDate = dateFormat.parse(publishedDateS);
			
			Calendar cDate = Calendar.getInstance();
			cDate.setTime(mPublishedDate);
			cDate.set(Calendar.HOUR_OF_DAY, cDate.get(Calendar.HOUR_OF_DAY) + 4);// shift by +4 hours
			mPublishedDate = cDate.getTime();
		} catch (ParseException e) {
			
			dateFormat = new SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
			try {
				mPublishedDate = dateFormat.parse(publishedDateS);
			} catch (ParseException e1) {
				e.printStackTrace();
				e1.printStackTrace();
				mPublishedDate = new Date();
			}
		}
		
	    String[] parts = id.split(":");
		dirName = parts[parts.length-1];
	}

	public String getDirName() {
		return dirName;
	}

	public String getFilename() {
		// ; and : become dots, / becomes an underscore, and the listed symbols are removed, so a
		// title "A: B/C?" ends up as "A. B_C" after the date prefix.
		String ret=getPublishedDateFormated()+" "+mTitle;
		ret=ret.replaceAll("[;:]",".");
		ret=ret.replaceAll("[\\/]","_");
		ret=ret.replaceAll("[!@#$%^&*()|?<\">+\\[\\]\']","");
		return ret+".html";
	}

	public String getAbsolutePath(Context context) {
		return DirectoryCoordinator.getLiveJournalDir(getDirName()) + getFilename();
	}


	public boolean isEqual(LivejournalXmlParser.Entry entry) {
		// Only IDs are compared, so a post whose title or content changed in the feed still counts
		// as already stored.
		return mId.equals(entry.id);
	}

	@Override
	public FeedType getFeedType() {
		return FeedType.LIVEJOURNAL;
	}

	@Override
	public String getImageSrcUrl() {
		return null;
	}

}
