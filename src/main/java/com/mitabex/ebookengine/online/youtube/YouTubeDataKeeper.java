/*
 * Keeps the cached list of YouTube items in memory and mirrors it to the table defined by
 * YouTubeDBHelper. The constructor and takeData reload the list from the database. YouTubeUpdater
 * builds its own instance, merges downloaded entries through compare, sorts and trims the list,
 * then writes it back with SaveToDB, which replaces the whole table. launch opens the player for
 * one item and clears that item's flags in the database. resetNewMark clears the new flag on every
 * row, and static helpers start a background update or empty the table.
 */
package com.mitabex.ebookengine.online.youtube;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.youtubeplayer.VideoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubeDataKeeper extends DataKeeper
{
	static private final String LOG_TAG = "YouTubeDataKeeper";
	
	/**
	 * Limit on stored items: the updater trims both the downloaded list and the merged list to
	 * this many before saving.
	 */
	public final static int YouTube_SAVED_POST_COUNT = 36;
	
	/**
	 * In-memory list that the updater also edits directly; the positions passed to launch index
	 * into it.
	 */
	protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

	
	/**
	 * Reads the table synchronously on the calling thread, so building an instance on the UI
	 * thread blocks it for the length of the query.
	 */
	public YouTubeDataKeeper()
	{
		LoadFromDB(TheApp.getContext());
		
	}
	
	public int getPostCount() {
		return mData.size();
	}
	
	/**
	 * Rewrites the table from mData in one transaction: all rows are deleted first, then each item
	 * is inserted in list order. Every item must be a YouTubeListItemData because of the cast for
	 * the video URL. An SQLException skips setTransactionSuccessful, so endTransaction rolls back
	 * and the old rows remain.
	 */
	protected void SaveToDB(SQLiteDatabase db)
	{
		try
		{
			db.beginTransaction();
			
			//чистим сразу всё
			db.execSQL("delete from "+YouTubeDBHelper.EntityContract.TABLE_NAME);
			
			// One ContentValues is reused, and every key is set again on each pass, so no value
			// carries over from the previous item.
			ContentValues values = new ContentValues();
			for(OnlineListItemData listItemData : mData)
			{
				values.put(YouTubeDBHelper.EntityContract.ID, listItemData.getId());
				values.put(YouTubeDBHelper.EntityContract.TITLE, listItemData.getTitle());
				values.put(YouTubeDBHelper.EntityContract.PUBLISHED, listItemData.getPublishedDateFormated());
				values.put(YouTubeDBHelper.EntityContract.CONTENT_SHORT, listItemData.getContentShort());
				// Booleans are stored as 1 or 0 and read back by comparing to 1.
				values.put(YouTubeDBHelper.EntityContract.ISUNREAD, (listItemData.isUnread() ? 1 : 0));
				values.put(YouTubeDBHelper.EntityContract.ISNEW, (listItemData.isNew() ? 1 : 0));
				values.put(YouTubeDBHelper.EntityContract.IMAGE_URL, listItemData.getImageSrcUrl());
				values.put(YouTubeDBHelper.EntityContract.VIDEO_URL, ((YouTubeListItemData)listItemData).getVideoUrl());
				db.insert(YouTubeDBHelper.EntityContract.TABLE_NAME, null, values);
			}
			
			db.setTransactionSuccessful();
		} catch (SQLException e) {}
		finally
		{
			db.endTransaction();
		}
	}
	
	/**
	 * Replaces mData with every row of the table, in the order the query returns since no ORDER BY
	 * is given; items get indexes 0, 1, 2 and so on in that order.
	 */
	private void LoadFromDB(SQLiteDatabase db)
	{
		long start_time = System.currentTimeMillis();
		
		Log_debug.e("YouTubeDataKeeper", "LogLag "+this.getClass().getSimpleName()+" loading old from DB start at "+start_time);
		
		mData.clear();
		
		// The getString and getInt indexes below depend on this projection order: 1 ID, 2 TITLE, 3
		// CONTENT, 4 PUBLISHED, 5 and 6 the flags, 7 image, 8 video. Reordering it breaks the
		// mapping to the constructor arguments.
		Cursor cuOldYouPosts = db.query(YouTubeDBHelper.EntityContract.TABLE_NAME, 
				new String[] { BaseColumns._ID, 
								YouTubeDBHelper.EntityContract.ID, 
								YouTubeDBHelper.EntityContract.TITLE, 
								YouTubeDBHelper.EntityContract.CONTENT_SHORT, 
								YouTubeDBHelper.EntityContract.PUBLISHED,
								YouTubeDBHelper.EntityContract.ISUNREAD, 
								YouTubeDBHelper.EntityContract.ISNEW, 
								YouTubeDBHelper.EntityContract.IMAGE_URL,
								YouTubeDBHelper.EntityContract.VIDEO_URL}, 
				null, 
				null, 
				null, 
				null, 
				null);
		
		// An empty table leaves mData empty.
		if(cuOldYouPosts.moveToFirst())
		{
			int i_ = 0;
			do {
				
				YouTubeListItemData item = new YouTubeListItemData(this, 
						i_, 
						cuOldYouPosts.getString(1), 
						cuOldYouPosts.getString(2), 
						cuOldYouPosts.getString(3), 
						cuOldYouPosts.getString(4), 
						(cuOldYouPosts.getInt(5)==1), 
						(cuOldYouPosts.getInt(6)==1), 
						cuOldYouPosts.getString(7),
						cuOldYouPosts.getString(8));
				mData.add(item);
				i_++;
			} while (cuOldYouPosts.moveToNext());
		}
		cuOldYouPosts.close();
		
		Log_debug.e("YouTubeDataKeeper", "LogLag "+this.getClass().getSimpleName()+" loading old from DB = "+(System.currentTimeMillis()-start_time));
	}

	/**
	 * Opens its own helper and readable database for this load and closes both afterwards, so no
	 * connection stays open between calls.
	 */
	private void LoadFromDB(Context context)
	{
		YouTubeDBHelper dbHelper = new YouTubeDBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		LoadFromDB(db);
		
		db.close();
		dbHelper.close();
	}

	@Override
	public ArrayList<OnlineListItemData> getData() {
		return mData;
	}
	
	@Override
	public boolean launch(Activity activity, int position) 
	{
		// When the network check fails, nothing is played or written and false is returned.
		if(false==MiscNetwork.checkInternetAndShowMessage(activity))
			return false;
		
		// position must be a valid index into mData; an out-of-range value throws here.
		YouTubeListItemData listItemData = ((YouTubeListItemData)mData.get(position));
		listItemData.touch();
		
		Log.e(LOG_TAG, "launch"+this.getClass().getSimpleName()+"("+position+")");
		
		// запуск видео
		
		String video_url = listItemData.getVideoUrl();
		// Only the last path segment of the video URL goes to the player: a URL ending in
		// /videos/abc123 gives abc123, and a value with no slash is passed whole because
		// lastIndexOf returns -1.
		String video_file = video_url.substring(video_url.lastIndexOf('/') + 1);
		
		Intent videoIntent = new Intent(activity,VideoPlayer.class); // Вызываем встроенный плеер
		videoIntent.putExtra("video_file", video_file);
		videoIntent.putExtra("title", listItemData.getTitle());
		videoIntent.putExtra("date", listItemData.getPublishedDateFormated());
		activity.startActivity(videoIntent);
		
		// After the player starts, the row with this feed ID is updated to clear both unread and
		// new; an SQLException leaves the row unchanged.
		YouTubeDBHelper dbHelper = new YouTubeDBHelper(TheApp.getContext());
		// open a transaction
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(YouTubeDBHelper.EntityContract.ISUNREAD, 0);
			values.put(YouTubeDBHelper.EntityContract.ISNEW, 0);
			db.update(YouTubeDBHelper.EntityContract.TABLE_NAME, values, 
					YouTubeDBHelper.EntityContract.ID + "=?", new String[]{listItemData.getId()});
			db.setTransactionSuccessful();
		} catch (SQLException e) {}
		finally
		{
			db.endTransaction();
		}
		db.close();
		dbHelper.close();
		
		return true;
	}

	@Override
	public int getIconResId() {
		return TheApp.RM().get_drawable_youtube();
	}
	
	/**
	 * Does nothing when no YouTube username is set, when getLJOnOff returns false, or when there
	 * is no network. Otherwise it starts one updater task with the username as its only parameter.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startUpdateSync(Context context)
	{
		if(TheApp.RM().get_YouTubeUsername()==null)
			return;
		String channelID = TheApp.RM().get_YouTubeUsername();
		Log.d(LOG_TAG, "startUpdateSync MiscNetwork.isNetworkConnected(context)="+MiscNetwork.isNetworkConnected(context));
		if(new GeneralSettings().getLJOnOff() && MiscNetwork.isNetworkConnected(context))
		{
			// On API 12 and later BackgroundLongExecute is used; older versions use execute.
			if(TheApp.isHoneycombOrLater_12())
			{
				//выполнение в фоновом потоке
				new YouTubeUpdater(context).BackgroundLongExecute(channelID);
			} else
			{
				new YouTubeUpdater(context).execute(channelID);	
			}
		}
	}
	
	/**
	 * Empties the table on a background task and returns at once. The mData of existing instances
	 * is not touched, so they keep their items until they reload.
	 */
	public static void DeleteAll()
	{
		if(TheApp.RM().get_YouTubeUsername()==null)
			return;
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				YouTubeDBHelper dbHelper = new YouTubeDBHelper(TheApp.getContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				
				try
				{
					db.beginTransaction();
					db.execSQL("delete from "+YouTubeDBHelper.EntityContract.TABLE_NAME);
					db.setTransactionSuccessful();
				} catch (SQLException e) {}
				finally
				{
					db.endTransaction();
				}
				db.close();
				dbHelper.close();

				return null;
			}
		}.execute();
	}
	
	/**
	 * Carries the updater's outcome to onPostExecute: data is null whenever nothing was saved, and
	 * newPostCount is the number of merged items.
	 */
	public static class UpdaterResult
	{
		public final List<YoutubeParser.Entry> data;
		/** false - означает что обновление уже выполняется */
		public final boolean isResult;
		public int newPostCount;
		public UpdaterResult(final List<YoutubeParser.Entry> data, final boolean isResult, int newPostCount)
		{
			this.data = data;
			this.isResult = isResult;
			this.newPostCount = newPostCount;
		}
	}

	/**
	 * Merges downloaded entries into mData and returns how many were added. An entry counts as new
	 * when no existing item has the same ID, which means up to 36 × 36 = 1296 isEqual calls.
	 * Matches are sought only in the old mData before anything is appended, so two entries sharing
	 * an ID in data are both added.
	 */
	protected int compare(List<YoutubeParser.Entry> data)
	{
		ArrayList<YoutubeParser.Entry> new_data = new ArrayList<YoutubeParser.Entry>();
		int new_count = 0;
		
		for(YoutubeParser.Entry new_entry : data)
		{
			boolean found = false;
			for(OnlineListItemData old_listItemData : mData)
			{
				if(((YouTubeListItemData)old_listItemData).isEqual(new_entry))
				{
					found = true;
					break;
				}
			}
			if(found==false)
			{
				Log_debug.i(LOG_TAG, "found=="+found);
				new_data.add(new_entry);
				new_count++;
			}
		}
		
		// добавляем новые записи в mData с пометкой "новое"
		for(YoutubeParser.Entry new_entry : new_data)
		{
			// New items take the next free indexes and are flagged unread and new, and markAsNew
			// is called on top of the constructor flag.
			YouTubeListItemData new_listItemData = new YouTubeListItemData(
					this, 
					mData.size(),
					new_entry,
					true, 
					true);
			new_listItemData.markAsNew(true);
			mData.add(new_listItemData);
		}
		
		return new_count;
	}
	
	@Override
	public void sort()
	{
		// Orders mData with the inherited COMPARATOR; the updater relies on this order to decide
		// which items fall beyond the limit.
		Collections.sort(mData, COMPARATOR);
	}

	@Override
	public void takeData() {
		
		// Drops the in-memory list and reloads it from the database, so rows written by an updater
		// instance appear here.
		LoadFromDB(TheApp.getContext());
	}
	
	@Override
	public void resetNewMark()
	{
		// Clears the new flag on every row in the database only; mData keeps its flags until the
		// next load.
		YouTubeDBHelper dbHelper = new YouTubeDBHelper(TheApp.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			db.beginTransaction();
			
			ContentValues values = new ContentValues();
			values.put(YouTubeDBHelper.EntityContract.ISNEW, 0);
			db.update(YouTubeDBHelper.EntityContract.TABLE_NAME, values, null, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {}
		finally
		{
			db.endTransaction();
		}
		db.close();
		dbHelper.close();
	}	
	
	
}
