/*
 * Keeps the in-memory list of RSS items shown in the online list and mirrors it in the RSS_ITEMS
 * table. The constructor and takeData reload the list from the database. compare appends feed
 * entries whose ids are not yet listed, and SaveToDB then replaces the whole table with the list.
 * launch opens an item's cached HTML file and clears its unread and new flags in the database,
 * while resetNewMark clears the new flag on every row. The static startUpdateSync and DeleteAll do
 * nothing without a configured RSS URL; otherwise they start an RssUpdater or wipe the table and
 * cached files in the background.
 */
package com.mitabex.ebookengine.online.rss;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.online.rss.RssDBHelper.EntityContract;
import com.mitabex.ebookengine.online.rss.RssXmlParser.Entry;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RssDataKeeper extends DataKeeper
{
	private static final String LOG_TAG = "RssDataKeeper";
	/**
	 * The index given to each item is its position at load or append time, so sorting this list
	 * can break that match.
	 */
	protected ArrayList<OnlineListItemData> mData;

	/**
	 * Carries fetched entries together with a flag and a count of new posts; only newPostCount can
	 * change after construction.
	 */
	public static class UpdaterResult
	{
		public final List<Entry> data;
		public final boolean isResult;
		public int newPostCount;

		public UpdaterResult(final List<Entry> result, final boolean isResult, final int newPostCount)
		{
			this.data = result;
			this.isResult = isResult;
			this.newPostCount = newPostCount;
		}
	}

	public RssDataKeeper()
	{
		mData = new ArrayList<OnlineListItemData>();
		// Reads the database synchronously on the calling thread.
		LoadFromDB(TheApp.getContext());
	}

	public static final int LIVEJOURNAL_SAVED_POST_COUNT = 36;

	public int getPostCount()
	{
		return mData.size();
	}

	protected void SaveToDB(SQLiteDatabase db)
	{
		try
		{
			// The delete and all inserts share one transaction, so a failure rolls back and the
			// old rows stay.
			db.beginTransaction();
			db.execSQL("delete from " + RssDBHelper.EntityContract.TABLE_NAME);
			// A single ContentValues is reused, and each put overwrites the same six keys, so
			// every insert sees only the current item.
			ContentValues cv = new ContentValues();
			for (OnlineListItemData data : mData)
			{
				cv.put(EntityContract.ID, data.getId());
				cv.put(EntityContract.TITLE, data.getTitle());
				// The date is stored in its formatted form, which RssListItemData's row
				// constructor parses back with its two patterns.
				cv.put(EntityContract.PUBLISHED, data.getPublishedDateFormated());
				cv.put(EntityContract.CONTENT_SHORT, data.getContentShort());
				cv.put(EntityContract.ISUNREAD, (data.isUnread() ? 1 : 0));
				cv.put(EntityContract.ISNEW, (data.isNew() ? 1 : 0));
				db.insert(EntityContract.TABLE_NAME, null, cv);
			}
			// If an SQLException is thrown, this line is skipped and endTransaction rolls back.
			// The caller owns opening and closing db.
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
		}
		finally
		{
			db.endTransaction();
		}
	}

	private void LoadFromDB(SQLiteDatabase db)
	{
		String msg_tag = "LogLag ";
		final long time_begin = System.currentTimeMillis();
		Log_debug.e(LOG_TAG, msg_tag + getClass().getSimpleName() + " loading old from DB start at " + time_begin);
		mData.clear();
		// The column order here fixes the indexes read below: 1 ID, 2 TITLE, 3 CONTENT, 4
		// PUBLISHED, 5 ISUNREAD, 6 ISNEW.
		Cursor c = db.query(EntityContract.TABLE_NAME, new String[] { "_id", EntityContract.ID,
			EntityContract.TITLE, EntityContract.CONTENT_SHORT, EntityContract.PUBLISHED, EntityContract.ISUNREAD,
			EntityContract.ISNEW }, null, null, null, null, null);
		int i = 0;
		// An empty table leaves mData empty.
		if (c.moveToFirst())
		{
			do
			{
				// A flag is true only when the stored integer is exactly 1; i restarts at 0 on
				// each load.
				RssListItemData en = new RssListItemData(this, i, c.getString(1), c.getString(2), c.getString(3),
					c.getString(4), c.getInt(5) == 1, c.getInt(6) == 1);
				mData.add(en);
				i++;
			} while (c.moveToNext());
		}
		c.close();
		final long time_end = System.currentTimeMillis() - time_begin;
		Log_debug.e(LOG_TAG, msg_tag + getClass().getSimpleName() + " loading old from DB = " + time_end);
	}

	private void LoadFromDB(Context context)
	{
		// Each load opens and closes its own helper and connection.
		RssDBHelper dbHelper = new RssDBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		LoadFromDB(db);
		db.close();
		dbHelper.close();
	}

	@Override
	public ArrayList<OnlineListItemData> getData()
	{
		// Returns the live list rather than a copy, so callers see later reloads and appends.
		return mData;
	}

	@Override
	public boolean launch(Activity activity, int position)
	{
		// position must be a valid index into mData.
		RssListItemData en = (RssListItemData) mData.get(position);
		en.touch();
		String filename = en.getAbsolutePath(activity);
		Log.e(LOG_TAG, "launch" + getClass().getSimpleName() + "(" + position + ") filename=" + filename + " exists="
			+ new File(filename).exists());
		EntityMan.launch(activity, filename, false);
		RssDBHelper dbHelper = new RssDBHelper(TheApp.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(EntityContract.ISUNREAD, 0);
			cv.put(EntityContract.ISNEW, 0);
			// Matches rows by the item's text ID, so every row sharing that id is cleared. Only
			// the database is changed here.
			db.update(EntityContract.TABLE_NAME, cv, EntityContract.ID + "=?", new String[] { en.getId() });
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
		}
		finally
		{
			db.endTransaction();
		}
		db.close();
		dbHelper.close();
		return true;
	}

	@Override
	public int getIconResId()
	{
		return TheApp.RM().get_drawable_rss();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startUpdateSync(Context ctx)
	{
		// Without an RSS URL no update starts.
		if (TheApp.RM().get_urlRss() == null)
		{
			return;
		}
		String url = TheApp.RM().get_urlRss();
		Log.d(LOG_TAG, "startUpdateSync MiscNetwork.isNetworkConnected(context)=" + MiscNetwork.isNetworkConnected(ctx));
		// An update runs only when the setting is on and a network connection is present.
		if ((new GeneralSettings()).getLJOnOff())
		{
			if (MiscNetwork.isNetworkConnected(ctx))
			{
				// From API level 12 on, BackgroundLongExecute is used; older systems use plain
				// AsyncTask.execute.
				if (TheApp.isHoneycombOrLater_12())
				{
					new RssUpdater(ctx).BackgroundLongExecute(url);
				}
				else
				{
					new RssUpdater(ctx).execute(url);
				}
			}
		}
	}

	public static void DeleteAll()
	{
		if (TheApp.RM().get_urlRss() == null)
		{
			return;
		}
		// The deletion runs on an AsyncTask, so DeleteAll returns before the rows and files are
		// gone.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				RssDBHelper dbHelper = new RssDBHelper(TheApp.getContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try
				{
					db.beginTransaction();
					db.execSQL("delete from " + RssDBHelper.EntityContract.TABLE_NAME);
					db.setTransactionSuccessful();
					{
						// The "fake" argument only locates the parent of the per-item directories;
						// that parent and its private book directory are deleted.
						String dir1 = DirectoryCoordinator.getRssDir("fake");
						final String pdir = (new File(dir1)).getParent();
						DirectoryCoordinator.deleteDirectoryOrFile(pdir);
						DirectoryCoordinator.deleteDirectoryOrFile(EntityMan.getRealBookPrivateDir(pdir).getAbsolutePath());
					}
				}
				catch (SQLException e)
				{
				}
				finally
				{
					db.endTransaction();
				}
				db.close();
				dbHelper.close();
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Compares each fetched entry by id against mData only, so a duplicate within data is appended
	 * twice. Example: mData holds ids a and b, and data holds a, c and d; c is added at index 2
	 * and d at index 3, and 2 is returned. New items are unread and marked new.
	 */
	protected int compare(List<Entry> data)
	{
		ArrayList<Entry> newItems = new ArrayList<Entry>();
		int newBlogPosts = 0;
		for (Entry en : data)
		{
			boolean found = false;
			for (OnlineListItemData r : mData)
			{
				RssListItemData oldId = (RssListItemData) r;
				if (oldId.isEqual(en))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				Log_debug.i(LOG_TAG, "found==false");
				newItems.add(en);
				++newBlogPosts;
			}
		}
		for (Entry r : newItems)
		{
			RssListItemData old = new RssListItemData(this, mData.size(), r, true, true);
			old.markAsNew(true);
			mData.add(old);
		}
		return newBlogPosts;
	}

	@Override
	public void sort()
	{
		// The order comes from the inherited COMPARATOR.
		Collections.<OnlineListItemData> sort(mData, COMPARATOR);
	}

	@Override
	public void takeData()
	{
		// Clears the list and reloads it from the table, discarding in-memory changes that
		// SaveToDB has not stored.
		LoadFromDB(TheApp.getContext());
	}

	@Override
	public void resetNewMark()
	{
		RssDBHelper dbHelper = new RssDBHelper(TheApp.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(EntityContract.ISNEW, 0);
			// A null where clause updates every row. ISUNREAD is kept, and in-memory flags are not
			// touched.
			db.update(EntityContract.TABLE_NAME, cv, null, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
		}
		finally
		{
			db.endTransaction();
		}
		db.close();
		dbHelper.close();
	}
}
