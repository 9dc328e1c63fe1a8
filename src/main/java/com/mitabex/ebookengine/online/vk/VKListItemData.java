/*
 * Wraps a VK post as a list item, built either from a freshly parsed entry or from a stored
 * database row. It derives the directory of the post's saved HTML page from the post id, and the
 * page's file name from the published date.
 */
package com.mitabex.ebookengine.online.vk;

import android.annotation.SuppressLint;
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

public class VKListItemData extends OnlineListItemData {

	private final String dirName;

	public VKListItemData(DataKeeper data, int position, VKParser.Entry post,
			boolean isUnread, boolean isNew) {
		super(data, position, post.id, post.title, post.content,
				post.publishedDate, isUnread, isNew);
		// The directory is the last colon-separated part of the id, so "a:b:7" gives "7"; an id
		// without a colon is used whole.
		String[] s = post.id.split(":");
		dirName = s[s.length - 1];
	}

	public VKListItemData(DataKeeper data, int position, String id,
			String title, String content, String publishedDate,
			boolean isUnread, boolean isNew) {
		// Stored titles are HTML-decoded here, which the parsed-entry constructor does not do.
		super(data, position, id, Html.fromHtml(title).toString(), content,
				null, isUnread, isNew);

		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		try {
			mPublishedDate = dateFormat.parse(publishedDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(mPublishedDate);
			// An ISO-style stamp is shifted forward four hours, so 10:00 becomes 14:00. The stored
			// dd.MM.yyyy format below is taken as it is, and if both formats fail to parse, the
			// current time is used.
			cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 4);
			mPublishedDate = cal.getTime();
		} catch (ParseException e) {
			dateFormat = new SimpleDateFormat("dd.MM.yyyy H:mm",
					Locale.getDefault());
			try {
				mPublishedDate = dateFormat.parse(publishedDate);
			} catch (ParseException ex) {
				e.printStackTrace();
				ex.printStackTrace();
				mPublishedDate = new Date();
			}
		}

		String[] s = id.split(":");
		dirName = s[s.length - 1];
	}

	public String getDirName() {
		return dirName;
	}

	public String getFilename() {
		String s = getPublishedDateFormated();
		return s + "_index.html";
	}

	public String getAbsolutePath(Context context) {
		return DirectoryCoordinator.getVKDir(getDirName()) + getFilename();
	}

	@Override
	public FeedType getFeedType() {
		return FeedType.VK;
	}

	public boolean isEqual(VKParser.Entry post) {
		boolean equals = mId.equals(post.id);
		return equals;
	}

	@Override
	public String getImageSrcUrl() {
		return null;
	}
}
