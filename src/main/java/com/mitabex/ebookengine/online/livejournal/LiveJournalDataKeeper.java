/*
 * Keeps the list of LiveJournal posts shown in the app, mirrored in the LIFEJOURNAL table: rows
 * are loaded into mData on construction and in takeData, newly fetched feed entries are merged
 * through compare, and SaveToDB rewrites the whole table from mData. launch opens a post's
 * downloaded file and clears its flags in the database, while resetNewMark clears the new flag on
 * every row. startUpdateSync starts LivejournalUpdater when the feed is enabled and the network is
 * up, and DeleteAll wipes the table and downloaded content on a background task. Each database
 * method opens and closes its own LivejournalDBHelper, except SaveToDB, which writes through the
 * connection the caller passes in.
 */
package com.mitabex.ebookengine.online.livejournal;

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
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveJournalDataKeeper extends DataKeeper {

	public static final int LIVEJOURNAL_SAVED_POST_COUNT = 36;
	private static final String LOG_TAG = "LiveJournalDataKeeper";
	/**
	 * Posts in list order; each item's index is its position when it was loaded or appended.
	 */
	protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

	
	public LiveJournalDataKeeper() {
		LoadFromDB(TheApp.getContext());
	}

	public int getPostCount() {
		return mData.size();
	}
	
	/**
	 * Replaces the table contents with mData: all rows are deleted and each item reinserted in one
	 * transaction, so an SQLException rolls back to the old rows. The single ContentValues is
	 * reused, which works because every key is set again on each pass.
	 */
	protected void SaveToDB(SQLiteDatabase db) {
			try {
		        db.beginTransaction();
		        db.execSQL("delete from LIFEJOURNAL");

		        ContentValues cv = new ContentValues();
		        for (OnlineListItemData itemDataLivejournal : mData) {
		        	cv.put("ID", itemDataLivejournal.getId());
		        	cv.put("TITLE", itemDataLivejournal.getTitle());
		        	// The formatted date is read back by LiveJournalListItemData's string
		        	// constructor, which tries the feed pattern and then "dd.MM.yyyy H:mm".
		        	cv.put("PUBLISHED", itemDataLivejournal.getPublishedDateFormated());
		        	cv.put("CONTENT", itemDataLivejournal.getContentShort());
		        	cv.put("ISNEWUPDATE", itemDataLivejournal.isUnread() ? 1 : 0);
		        	cv.put("ISNEW", itemDataLivejournal.isNew() ? 1 : 0);

		            db.insert("LIFEJOURNAL", null, cv);
		        }

		        db.setTransactionSuccessful();
		    }catch (SQLException e) {}
	        finally{ 
		        db.endTransaction(); 
		    }
	}

	/**
	 * Rebuilds mData from every row; column 0 (_id) is skipped, ISNEWUPDATE maps to unread and
	 * ISNEW to new. No ordering is requested, so items come in the order SQLite returns them.
	 */
	private void LoadFromDB(SQLiteDatabase db) {
		long currentTime=System.currentTimeMillis();
		Log_debug.e(LOG_TAG, "LogLag " + this.getClass().getSimpleName() + " loading old from DB start at " + currentTime);

		mData.clear();
		Cursor c = db.query(
				"LIFEJOURNAL", new String[]{"_id", 
						"ID", 
						"TITLE", 
						"CONTENT", 
						"PUBLISHED", 
						"ISNEWUPDATE", 
						"ISNEW"}
		         , null, null, null, null, null);
		if (c.moveToFirst()) {
		      int i=0;
		      do {
		    	  OnlineListItemData data = new LiveJournalListItemData(this, i++, c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5) == 1, c.getInt(6) == 1);
		    	  mData.add(data);
		      } while (c.moveToNext());
		}
		c.close();

		Log_debug.e(LOG_TAG, "LogLag " + this.getClass().getSimpleName() + " loading old from DB = " + (System.currentTimeMillis()-currentTime));

	}

	private void LoadFromDB(Context context) {
		LivejournalDBHelper dbHelper = new LivejournalDBHelper(context);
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
	public boolean launch(Activity activity, int position) {
		// position indexes mData, so it must match the list the user sees; an out-of-range value
		// throws.
		LiveJournalListItemData pressedData = (LiveJournalListItemData) mData.get(position);
		pressedData.touch();

		String fullPath = pressedData.getAbsolutePath(activity);
		Log.e(LOG_TAG, "launch" + this.getClass().getSimpleName() + "(" + position + ") filename=" + fullPath + " exists=" + new File(fullPath).exists());

		// The file is opened before the flags are cleared, and the update matches on the post ID
		// so only this post's row changes.
		EntityMan.launch(activity, fullPath, false);
		
		LivejournalDBHelper dbHelper = new LivejournalDBHelper(TheApp.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
	        db.beginTransaction();

	        ContentValues cv = new ContentValues();
	        cv.put("ISNEWUPDATE", 0);
	        cv.put("ISNEW", 0);
	        db.update("LIFEJOURNAL", cv, "ID=?", new String[]{pressedData.getId()});

	        db.setTransactionSuccessful();
	    	
	    } catch (SQLException e) {
		} 
        finally {
	        db.endTransaction(); 
	    }
		db.close();
		dbHelper.close();
		return true;
	}

	@Override
	public int getIconResId() {
		return TheApp.RM().get_drawable_lj();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startUpdateSync(Context context) {
		// Nothing happens when no LiveJournal URL is configured, when the feed is switched off in
		// settings, or when there is no network.
		if(TheApp.RM().get_urlLivejournal()==null)return;

		final String rssAdress = TheApp.RM().get_urlLivejournal();

		boolean isNetworkConnected = MiscNetwork.isNetworkConnected(context);
		Log.d("LiveJournalDataKeeper", "startUpdateSync MiscNetwork.isNetworkConnected(context)="+isNetworkConnected);

		if (new GeneralSettings().getLJOnOff() && isNetworkConnected) {
			// API 12 and later use BackgroundLongExecute; older versions fall back to execute.
			if (TheApp.isHoneycombOrLater_12()) {
				new LivejournalUpdater(context).BackgroundLongExecute(rssAdress);
			} else {
				new LivejournalUpdater(context).execute(rssAdress);
			}
		}
	}

	public static void DeleteAll() {
		if (TheApp.RM().get_urlLivejournal() == null) {
			return;
		}

		// Runs on a background task so the database and file deletion stay off the calling thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LivejournalDBHelper dbHelper = new LivejournalDBHelper(TheApp.getContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					db.execSQL("delete from LIFEJOURNAL");
					// The delete is committed at endTransaction; the file removals that follow run
					// only if the SQL delete did not throw.
					db.setTransactionSuccessful();

					// The parent of a dummy feed directory holds all downloaded feed content
					File feedFilesDir = new File(DirectoryCoordinator.getLiveJournalDir("fake"));
					String startPathWithoutZip = feedFilesDir.getParent();

					DirectoryCoordinator.deleteDirectoryOrFile(startPathWithoutZip);

					// The private directory EntityMan derives from the same content folder is
					// removed as well.
					String privatePath = EntityMan.getRealBookPrivateDir(startPathWithoutZip).getAbsolutePath();
					DirectoryCoordinator.deleteDirectoryOrFile(privatePath);
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
				db.close();
				dbHelper.close();
				return null;
			}
		}.execute();
	}

	/**
	 * Appends feed entries whose ID matches no stored post, marked unread and new, and returns how
	 * many were added. Matching is done against mData as it was before appending, so two feed
	 * entries with the same new ID are both added. For example, 3 stored posts and 5 entries of
	 * which 2 match give 3 new items with indices 3, 4 and 5, and a return of 3.
	 */
	protected int compare(List<LivejournalXmlParser.Entry> entries) {
		ArrayList<LivejournalXmlParser.Entry> mNewItems = new ArrayList<LivejournalXmlParser.Entry>();
		for (LivejournalXmlParser.Entry entry : entries) {
			boolean found = false;
			for (OnlineListItemData itemDataLivejournal : mData) {
				if (((LiveJournalListItemData)itemDataLivejournal).isEqual(entry)) {
					found = true;
					break;
				}

			}

			if (!found) {
				Log_debug.i(LOG_TAG, "found==false");
				mNewItems.add(entry);
			}

		}
		int count=mNewItems.size();
		for (LivejournalXmlParser.Entry entry : mNewItems) {
			LiveJournalListItemData itemData = new LiveJournalListItemData(this, mData.size(), entry, true, true);
			itemData.markAsNew(true);
			mData.add(itemData);
		}

		return count;

	}

	@Override
	public void sort() {
		// Order comes from the inherited COMPARATOR.
		Collections.sort(mData, COMPARATOR);
	}
	
	@Override
	public void takeData() {
		LoadFromDB(TheApp.getContext());
	}
	
	@Override
	public void resetNewMark() {
		LivejournalDBHelper dbHelper = new LivejournalDBHelper(TheApp.getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
	        db.beginTransaction();

	        ContentValues cv = new ContentValues();
	        cv.put("ISNEW", 0);
	        db.update("LIFEJOURNAL", cv, null, null);

	        db.setTransactionSuccessful();
	    	
	    }catch (SQLException e) {}
        finally { 
	        db.endTransaction(); 
	    }
		db.close();
		dbHelper.close();
		
	}


	/**
	 * Holds the outcome of an update run; every field is final except newPostCount, which can be
	 * adjusted after construction.
	 */
	public static class UpdaterResult {
		public final List<LivejournalXmlParser.Entry> data;
		public final boolean isResult;
		public int newPostCount;

		public UpdaterResult(List<LivejournalXmlParser.Entry> data,
				boolean isResult, int newPostCount) {
			this.data = data;
			this.isResult = isResult;
			this.newPostCount = newPostCount;
		}

	}

}
