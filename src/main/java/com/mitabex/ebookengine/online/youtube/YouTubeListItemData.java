/*
 * Represents one YouTube video in the online list, built either from a parsed feed entry or from a
 * database row. The constructor strips HTML from the title and passes the description as short
 * content. It parses the publish time itself and keeps the image and video URLs in its own fields.
 * isEqual matches items to freshly downloaded entries by ID.
 */
package com.mitabex.ebookengine.online.youtube;

import android.text.Html;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class YouTubeListItemData extends OnlineListItemData {
	private String mImgUrl;
	private String mVideoUrl; // URL до файла видео
	
	/**
	 * Unpacks a parsed entry into the full constructor, taking the description as content, pubDate
	 * as the time text and enclosureUrl as the video URL.
	 */
	public YouTubeListItemData(
			final DataKeeper mDataKeeper,
			final int index, 
			final YoutubeParser.Entry entry,
			final boolean isUnread,
			final boolean isNewBool)
	{
		this(
				mDataKeeper, 
				index, 
				entry.id, 
				entry.title, 
				entry.description,
				entry.pubDate, 
				isUnread, 
				isNewBool,
				entry.imgUrl,
				entry.enclosureUrl);
	}
	
	public YouTubeListItemData(
			final DataKeeper mDataKeeper,
			final int index, 
			final String id, 
			String title, 
			final String description, 
			final String publishedDate,
			final boolean isUnread, 
			final boolean isNewBool,
			final String imgUrl,
			final String enclosureUrl) 
	{
		super(
				mDataKeeper, 
				index, 
				id, 
				Html.fromHtml(title).toString(), 
				description,
				null, 
				isUnread, 
				isNewBool);
		
		//2015-05-18T06:34:31.000Z
		// время в этом формате задано в UTC

		SimpleDateFormat xmlconvert = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'",Locale.getDefault());
		// The pattern needs the literal .000Z ending, so a timestamp with any other millisecond
		// value fails and goes to the fallback format.
		xmlconvert.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			mPublishedDate = xmlconvert.parse(publishedDate);
			
			Calendar mydate = Calendar.getInstance();
			mydate.setTime((Date)mPublishedDate);
			mPublishedDate = mydate.getTime();		
		} catch (ParseException e) {
			// Second accepted format is dd.MM.yyyy H:mm in the default time zone, such as
			// 18.05.2015 9:34. When that also fails, both stack traces are printed and the item
			// gets the current time.
			SimpleDateFormat oldFormat = new SimpleDateFormat("dd.MM.yyyy H:mm",Locale.getDefault());
			try {
				mPublishedDate = oldFormat.parse(publishedDate);
			} catch (ParseException e1) {
				e.printStackTrace();
				e1.printStackTrace();
				mPublishedDate = new Date();
			}
		}
		
		mImgUrl = imgUrl;
		mVideoUrl = enclosureUrl;
	}
	
	/**
	 * Matches by feed ID alone, so a changed title or URL on the server does not make an entry
	 * count as new.
	 */
	public boolean isEqual(final YoutubeParser.Entry entry)
	{
		return mId.equals(entry.id);
	}

	@Override
	public FeedType getFeedType() {
		return FeedType.YOUTUBE;
	}
	
	@Override
	public String getImageSrcUrl() {
		return mImgUrl;
	} 
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
}
