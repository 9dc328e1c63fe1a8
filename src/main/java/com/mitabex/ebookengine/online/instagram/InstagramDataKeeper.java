/*
 * Keeps the in-memory list of Instagram posts and mirrors it to the SQLite table defined by
 * InstagramDBHelper. The list is filled from the database at construction and by takeData. compare
 * grows it with posts not yet seen, and SaveToDB writes it back in full. Opening a post shows its
 * downloaded image and clears its unread and new flags in the table, while resetNewMark clears
 * every new flag. Static helpers start a background update when a feed URL, the setting and a
 * network connection are all present, and erase both the table and the image folder.
 */
package com.mitabex.ebookengine.online.instagram;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.ui.ImageViewer;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstagramDataKeeper extends DataKeeper {
	private static final String LOG_TAG = "InstagramDataKeeper";

	/**
	 * Reads the stored posts at once, so a new keeper reflects the last saved state before any
	 * update runs.
	 */
	public InstagramDataKeeper() {
		LoadFromDB(TheApp.getContext());
	}

	protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

	public static final int INSTAGRAM_SAVED_POST_COUNT = 36;

	public int getPostCount(){
		return mData.size();
	}

	/**
	 * Carries one update outcome: the parsed entries, the flag passed in as isUpdate, and how many
	 * posts were new.
	 */
	public static class UpdaterResult {
		public UpdaterResult(List<InstagramParser.Entry> entries, boolean isUpdate,
							 int newPostCount) {
			data = entries;
			isResult = isUpdate;
			this.newPostCount = newPostCount;
		}

		public final List<InstagramParser.Entry> data;
		public final boolean isResult;
		public int newPostCount;
	}

	/**
	 * Replaces the whole table with the current list in one transaction. If a statement throws
	 * SQLException, setTransactionSuccessful is skipped and endTransaction rolls back, so the
	 * earlier delete is undone too. The single ContentValues can be reused because each put
	 * overwrites the same six keys on every round.
	 */
	protected void SaveToDB(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.execSQL("delete from " + InstagramDBHelper.EntityContract.TABLE_NAME);
			ContentValues cv = new ContentValues();
			for (OnlineListItemData entry : mData) {
				cv.put(InstagramDBHelper.EntityContract.ID, entry.getId());
				cv.put(InstagramDBHelper.EntityContract.TITLE, entry.getTitle());
				// Stored as epoch milliseconds, which LoadFromDB reads back with getLong.
				cv.put(InstagramDBHelper.EntityContract.PUBLISHED, entry.getPublishedDate().getTime());
				cv.put(InstagramDBHelper.EntityContract.IMAGE_URL, entry.getContent());
				cv.put(InstagramDBHelper.EntityContract.ISUNREAD, entry.isUnread() ? 1 : 0);
				cv.put(InstagramDBHelper.EntityContract.ISNEW, entry.isNew() ? 1 : 0);
				db.insert(InstagramDBHelper.EntityContract.TABLE_NAME,
						null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	private void LoadFromDB(SQLiteDatabase db) {
		long started = System.currentTimeMillis();
		Log_debug.e("InstagramDataKeeper", "LogLag " + getClass().getSimpleName() + " loading old from DB start at " + started);
		// Clearing first makes a reload replace the list, which drops any entries appended by
		// compare that were not saved.
		mData.clear();
		Cursor cursor = db.query(InstagramDBHelper.EntityContract.TABLE_NAME, 
				new String[]{"_id",
						InstagramDBHelper.EntityContract.ID,
						InstagramDBHelper.EntityContract.TITLE,
						InstagramDBHelper.EntityContract.IMAGE_URL,
						InstagramDBHelper.EntityContract.PUBLISHED,
						InstagramDBHelper.EntityContract.ISUNREAD,
						InstagramDBHelper.EntityContract.ISNEW,
				},
				null, null,
				null, null, null); 
		if(cursor.moveToFirst()){
			// Positions are numbered 0, 1, 2 and so on in cursor order, and the query sets no
			// ORDER BY.
			int ordId = 0;
			do{
				// Indices follow the projection order above, not the table layout: 1 is ID, 2
				// TITLE, 3 IMAGE_URL, 4 PUBLISHED, 5 ISUNREAD and 6 ISNEW. A flag counts as set
				// only when the stored value is exactly 1.
				InstagramListItemData entry = new InstagramListItemData(this, ordId++,
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getLong(4),
						cursor.getInt(5) == 1,
						cursor.getInt(6) == 1
				);
				mData.add(entry);
			} while(cursor.moveToNext());
		}
		cursor.close();
		long finished = System.currentTimeMillis();
		Log_debug.e("InstagramDataKeeper", "LogLag " + getClass().getSimpleName() + " loading old from DB = " + (finished - started));
	}

	private void LoadFromDB(Context context) {
		InstagramDBHelper instagramDBHelper = new InstagramDBHelper(context);
		SQLiteDatabase db = instagramDBHelper.getReadableDatabase();
		LoadFromDB(db);
		db.close();
		instagramDBHelper.close();
	}

	@Override
	public ArrayList<OnlineListItemData> getData(){
		return mData;
	}

	@Override
	public boolean launch(Activity activity, int position){
		// position indexes mData as it is currently ordered, so it must refer to the same list
		// that getData returns.
		InstagramListItemData instagramListItemData = (InstagramListItemData) mData.get(position);
		instagramListItemData.touch();
		// Path of the first file found in the post's own folder, or null if that folder is missing
		// or empty.
		final String imageFileName = instagramListItemData.getAbsolutePath(activity);
		Log.e(LOG_TAG, "launch" + getClass().getSimpleName() + "(" + position + ")" + " filename=" + imageFileName
				+ " exists=" + (new File(imageFileName)).exists());
		ImageViewer.show(activity, instagramListItemData.getTitle(),
				instagramListItemData.getPublishedDateFormated(), imageFileName);

		// Clears both flags only on the row whose ID matches this post, and a failure inside the
		// transaction rolls the change back.
		InstagramDBHelper instagramDBHelper = new InstagramDBHelper(TheApp.getContext());
		SQLiteDatabase db = instagramDBHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(InstagramDBHelper.EntityContract.ISUNREAD, 0);
			cv.put(InstagramDBHelper.EntityContract.ISNEW, 0);
			db.update(InstagramDBHelper.EntityContract.TABLE_NAME,
					cv,
					InstagramDBHelper.EntityContract.ID + "=?",
					new String[]{instagramListItemData.getId()});
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		db.close();
		instagramDBHelper.close();
		return true;
	}

	@Override
	public int getIconResId(){
		return TheApp.RM().get_drawable_instagram();
	}

	@TargetApi(11)
	public static void startUpdateSync(Context context) {
		if (TheApp.RM().get_urlInstagram() == null) {
			return;
		}
		Log.d(LOG_TAG, "startUpdateSync MiscNetwork.isNetworkConnected(context)=" + MiscNetwork.isNetworkConnected(context));
		// An update starts only when the setting read by getLJOnOff is on and a network connection
		// is reported. On API 12 or later the updater runs through BackgroundLongExecute, and
		// otherwise through execute.
		if (new GeneralSettings().getLJOnOff() && MiscNetwork.isNetworkConnected(context)){
			if(TheApp.isHoneycombOrLater_12()){
				new InstagramUpdater(context).BackgroundLongExecute(new String[]{TheApp.RM().get_urlInstagram()});
			}else{
				new InstagramUpdater(context).execute(TheApp.RM().get_urlInstagram());
			}
		}
	}

	public static void DeleteAll() {
		if (TheApp.RM().get_urlInstagram() == null) {
			return;
		}
		// Runs off the calling thread, and the caller is not told when the rows and files have
		// been removed.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				InstagramDBHelper instagramDBHelper = new InstagramDBHelper(TheApp.getContext());
				SQLiteDatabase db = instagramDBHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					db.execSQL("delete from " + InstagramDBHelper.EntityContract.TABLE_NAME);
					db.setTransactionSuccessful();

					// The parent of any post directory is the common Instagram directory
					final String instagramDir = DirectoryCoordinator.getInstagramDir("fake");
					final File folder = new File(instagramDir);

					DirectoryCoordinator.deleteDirectoryOrFile(folder.getParent());
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
				db.close();
				instagramDBHelper.close();

				return null;
			}
		}.execute();
	}

	/**
	 * Appends each parsed entry whose ID matches no post already held and returns how many it
	 * added. Example: with held IDs A and B, a newList of A, C and D gives 2, with C at ord 2 and
	 * D at ord 3, both unread and new. Matches are checked only against posts held before the
	 * call, so an ID repeated inside newList is added once for each occurrence.
	 */
	protected int compare(List<InstagramParser.Entry> newList) {
		int newPostCount = 0;
		ArrayList<InstagramParser.Entry> newData = new ArrayList<InstagramParser.Entry>();
		for (InstagramParser.Entry newEntry : newList) {
			boolean found = false;
			for (OnlineListItemData entry : mData) {
				if (((InstagramListItemData) entry).isEqual(newEntry)) {
					found = true;
					break;
				}
			}
			if(! found){
				Log_debug.i("InstagramDataKeeper", "found==false");
				newData.add(newEntry);
				newPostCount++;
			}
		}
		for (InstagramParser.Entry newEntry : newData) {
			InstagramListItemData instagramListItemData = new InstagramListItemData(this, mData.size(), newEntry, true, true);
			instagramListItemData.markAsNew(true);
			mData.add(instagramListItemData);
		}

		return newPostCount;
	}

	@Override
	public void sort(){
		// Sorts in place with the COMPARATOR from the DataKeeper side, and ord values stay as they
		// were set at load or append.
		Collections.sort(mData, COMPARATOR);
	}

	@Override
	public void takeData(){
		LoadFromDB(TheApp.getContext());
	}

	@Override
	public void resetNewMark(){
		// Clears the new flag on every row in the table, and the list in memory is not touched
		// here.
		InstagramDBHelper instagramDBHelper = new InstagramDBHelper(TheApp.getContext());
		SQLiteDatabase db = instagramDBHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(InstagramDBHelper.EntityContract.ISNEW, 0);
			db.update(InstagramDBHelper.EntityContract.TABLE_NAME,
					cv, null, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		db.close();
		instagramDBHelper.close();
	}
}
