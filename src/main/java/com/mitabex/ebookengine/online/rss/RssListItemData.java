/*
 * Wraps one RSS item for the online list, built either from a freshly parsed feed Entry or from a
 * database row. The row constructor decodes HTML entities in the title and parses the stored date
 * text. Both constructors take the directory name from the last colon-separated part of the id.
 * That directory and a cleaned date-plus-title filename give the path of the item's cached HTML
 * page.
 */
package com.mitabex.ebookengine.online.rss;

import android.content.Context;
import android.text.Html;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.online.rss.RssXmlParser.Entry;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RssListItemData extends OnlineListItemData
{
	private final String dirName;

	public RssListItemData(DataKeeper dataKeeper, int index, Entry en, boolean isUnread, boolean isNew)
	{
		super(dataKeeper, index, en.id, en.title, en.content, en.publishedDate, isUnread, isNew);

		final String[] split = en.id.split(":");
		// For an id "x:y:42" the directory is "42"; an id without a colon is used whole.
		dirName = split[split.length - 1];
	}

	public RssListItemData(DataKeeper dataKeeper, int index, String id, String title, String content, String publishedDate,
		boolean isUnread, boolean isNew)
	{
		// The date is passed as null here and is set from publishedDate below.
		super(dataKeeper, index, id, Html.fromHtml(title).toString(), content, null, isUnread, isNew);

		// Parses in the default time zone, with 'Z' as a literal, and then moves the time forward
		// 4 hours.
		SimpleDateFormat edt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		try
		{
			mPublishedDate = edt.parse(publishedDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(mPublishedDate);
			// Calendar rolls overflow into the next day, so 22:00 plus 4 becomes 02:00 on the
			// following date.
			cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 4);
			mPublishedDate = cal.getTime();
		}
		catch (ParseException e)
		{
			// fall back to the short date format
			edt = new SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
			try
			{
				mPublishedDate = edt.parse(publishedDate);
			}
			catch (ParseException e1)
			{
				e.printStackTrace();
				e1.printStackTrace();
				// If neither pattern matches, the item gets the current time.
				mPublishedDate = new Date(); // now by default
			}
		}

		final String[] split = id.split(":");
		dirName = split[split.length - 1];
	}

	public String getDirName()
	{
		return dirName;
	}

	public String getFilename()
	{
		// Colons and semicolons become dots, "/" becomes "_", and the listed punctuation is
		// removed before ".html" is added.
		return (getPublishedDateFormated() + " " + mTitle).replaceAll("[;:]", ".").replaceAll("[\\/]", "_")
			.replaceAll("[!@#$%^&*()|?<\">+\\[\\]']", "")
			+ ".html";
	}

	public String getAbsolutePath(Context context)
	{
		return DirectoryCoordinator.getRssDir(getDirName()) + getFilename();
	}

	public boolean isEqual(final Entry entry)
	{
		// Identity is by id alone; title and date changes do not count.
		return mId.equals(entry.id);
	}

	@Override
	public FeedType getFeedType()
	{
		return FeedType.LIVEJOURNAL;
	}

	@Override
	public String getImageSrcUrl()
	{
		return null;
	}
}
