/*
 * Keeps the in-memory list of VK posts and mirrors it to the VK table through VKDBHelper. The
 * constructor and takeData reload the list from the table. compare merges freshly parsed entries
 * by id and marks them new, and SaveToDB replaces the whole table with the list. launch opens a
 * post's saved HTML file and clears its unread and new flags in the database, while resetNewMark
 * and DeleteAll clear flags or wipe the table and files. Each database method opens and closes its
 * own helper, except SaveToDB, which works on a database the caller supplies and keeps open.
 */
package com.mitabex.ebookengine.online.vk;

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

public class VKDataKeeper extends DataKeeper {

	static private final String LOG_TAG = "VKDataKeeper";

	public static final int VK_SAVED_POST_COUNT = 64;

	protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

	public VKDataKeeper() {
		super();

		LoadFromDB(TheApp.getContext());
	}
	
	public int getPostCount() {
		return mData.size();
	}

	/**
	 * Deletes every row and re-inserts mData inside one transaction. A thrown SQLException skips
	 * setTransactionSuccessful, so endTransaction rolls back and the old rows remain.
	 */
	protected void SaveToDB(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			db.execSQL("delete from " + VKDBHelper.EntityContract.TABLE_NAME);

			// One ContentValues is reused, but every key is put again on each pass, so no value
			// carries over between rows.
			ContentValues cv = new ContentValues();
			for (OnlineListItemData entry : mData) {
				cv.put(VKDBHelper.EntityContract.ID, entry.getId());
				cv.put(VKDBHelper.EntityContract.TITLE, entry.getTitle());
				cv.put(VKDBHelper.EntityContract.PUBLISHED,
						entry.getPublishedDateFormated());
				cv.put(VKDBHelper.EntityContract.CONTENT_SHORT,
						entry.getContentShort());

				cv.put(VKDBHelper.EntityContract.ISUNREAD,
						entry.isUnread() ? 1 : 0);
				cv.put(VKDBHelper.EntityContract.ISNEW,
						entry.isNew() ? 1 : 0);
				db.insert(VKDBHelper.EntityContract.TABLE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds mData from every row in cursor order and gives each item its row index as its
	 * position. A flag is true only when the stored integer is exactly 1.
	 */
	private void LoadFromDB(SQLiteDatabase db) {
		long timeStart = System.currentTimeMillis();
		Log_debug.e(
				"VKDataKeeper",
				"LogLag " + getClass().getSimpleName()
						+ " loading old from DB start at " + timeStart);
		mData.clear();

		Cursor c = db.query(VKDBHelper.EntityContract.TABLE_NAME, new String[] {
				"_id", VKDBHelper.EntityContract.ID,
				VKDBHelper.EntityContract.TITLE,
				VKDBHelper.EntityContract.CONTENT_SHORT,
				VKDBHelper.EntityContract.PUBLISHED,
				VKDBHelper.EntityContract.ISUNREAD, VKDBHelper.EntityContract.ISNEW }, null,
				null, null, null, null);

		if (c.moveToFirst()) {
			int i = 0;
			do {
				// Indexes 1 to 6 follow the projection array above, so reordering that array
				// shifts every argument here.
				VKListItemData entry = new VKListItemData(this, i, c.getString(1), c
						.getString(2), c.getString(3), c.getString(4),
						c.getInt(5) == 1, c.getInt(6) == 1);
				
				mData.add(entry);
				i++;
			} while (c.moveToNext());
		}
		c.close();
		long timeEnd = System.currentTimeMillis();
		Log_debug.e("VKDataKeeper", "LogLag " + getClass().getSimpleName()
				+ " loading old from DB = " + (timeEnd - timeStart));
	}

	/**
	 * Opens a readable database for this one load and closes both the database and the helper
	 * afterwards.
	 */
	private void LoadFromDB(Context context) {
		VKDBHelper dbOpenHelper = new VKDBHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		LoadFromDB(db);

		db.close();
		dbOpenHelper.close();
	}

	@Override
	public ArrayList<OnlineListItemData> getData() {
		return mData;
	}

	@Override
	public boolean launch(Activity activity, int position) {
		// position indexes mData, and the item there must be a VKListItemData, or the cast fails.
		VKListItemData data = (VKListItemData) mData.get(position);
		data.touch();
		// The path is built from the post's directory and its formatted published date; whether
		// the file exists is only logged, and the launch goes ahead either way.
		String filename = data.getAbsolutePath(activity);
		Log.e("VKDataKeeper", "launch" + getClass().getSimpleName() + "("
				+ position + ") filename=" + filename + " exists="
				+ new File(filename).exists());

		{// mark as read
			Integer zero = 0;
			EntityMan.launch(activity, filename, false);

			VKDBHelper dbOpenHelper = new VKDBHelper(TheApp.getContext());

			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

			try {
				db.beginTransaction();
				ContentValues cv = new ContentValues();

				cv.put(VKDBHelper.EntityContract.ISUNREAD, zero);
				cv.put(VKDBHelper.EntityContract.ISNEW, zero);
				// Rows are matched by the post id string, so every row with that id has both flags
				// cleared; mData itself is not changed by this update.
				String whereq = VKDBHelper.EntityContract.ID + "=?";

				db.update(VKDBHelper.EntityContract.TABLE_NAME, cv, whereq,
						new String[] { String.valueOf(data.getId()) });

				db.setTransactionSuccessful();
			} catch (SQLException ex) {
			} finally {
				db.endTransaction();
			}

			db.close();
			dbOpenHelper.close();
		}

		return true;
	}

	@Override
	public int getIconResId() {
		return TheApp.RM().get_drawable_vk();
	}

	/**
	 * Bundles a parsed entry list, a success flag and the number of new posts; unlike the other
	 * two fields, newPostCount is not final.
	 */
	public static class UpdaterResult {
		public final List<VKParser.Entry> data;
		public final boolean isResult;
		public int newPostCount = 0;

		public UpdaterResult(List<VKParser.Entry> data, boolean isResult,
				int newPostCount) {
			this.data = data;
			this.isResult = isResult;
			this.newPostCount = newPostCount;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startUpdateSync(Context context) {
		if (TheApp.RM().get_urlVK() == null)
			return;

		String urlString = TheApp.RM().get_urlVK();
		Log.d("VKDataKeeper",
				"startUpdateSync MiscNetwork.isNetworkConnected(context)="
						+ MiscNetwork.isNetworkConnected(context));
		if (new GeneralSettings().getLJOnOff()
				&& MiscNetwork.isNetworkConnected(context)) {
			if (TheApp.isHoneycombOrLater_12()) {// 3+
				new VKUpdater(context)
						.BackgroundLongExecute(new String[] { urlString });
			} else {
				new VKUpdater(context).execute(new String[] { urlString });
			}
		}
	}

	public static void DeleteAll() {
		if (TheApp.RM().get_urlVK() == null)
			return;

		// The table delete and the file removal run on an AsyncTask, so the caller is not blocked.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				VKDBHelper dbOpenHelper = new VKDBHelper(TheApp.getContext());
				SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

				try {
					db.beginTransaction();

					db.execSQL("delete from "
							+ VKDBHelper.EntityContract.TABLE_NAME);

					// The transaction is marked successful before the file deletions, so the table
					// delete still commits if an SQLException is thrown below.
					db.setTransactionSuccessful();

					{
						// getVKDir is given a placeholder directory name only to find its parent,
						// the folder that holds the post directories. That folder and its private
						// book folder are then deleted.
						String parentname = new File(DirectoryCoordinator
								.getVKDir("fake")).getParent();
						String[] list = new File(parentname).list();
						Log.e("VKDataKeeper", "before:");
						if (list != null) {
							for (String filename : list) {
								Log.e("VKDataKeeper", filename);
							}
						}

						DirectoryCoordinator
								.deleteDirectoryOrFile(parentname);
						DirectoryCoordinator.deleteDirectoryOrFile(EntityMan
								.getRealBookPrivateDir(parentname)
								.getAbsolutePath());

						// Listing the folder again logs whatever survived the deletion; a null
						// list means the folder is gone.
						list = new File(parentname).list();
						Log.e("VKDataKeeper", "after:");
						if (list != null) {
							for (String filename : list) {
								Log.e("VKDataKeeper", filename);
							}
						}

						Log.e("VKDataKeeper", "end");
					}

				} catch (SQLException ex) {
				} finally {
					db.endTransaction();
				}

				db.close();
				dbOpenHelper.close();

				return null;
			}
		}.execute();
	}

	/**
	 * Adds each parsed entry whose id matches no current item, appends it at the end with unread
	 * and new set, and returns how many were added. For example, if mData holds ids a and b and
	 * post holds b and c, then c is appended at position 2 and 1 is returned. Only mData is
	 * searched, so an id repeated within post is added once for each repeat.
	 */
	protected int compare(List<VKParser.Entry> post) {
		int newPostCount = 0;
		ArrayList<VKParser.Entry> toInsertArray = new ArrayList<VKParser.Entry>();
		for (VKParser.Entry entry : post) {
			boolean found = false;
			for (OnlineListItemData oldEntry : mData) {
				if (((VKListItemData) oldEntry).isEqual(entry)) {
					found = true;
					break;
				}
			}
			if (!found) {
				toInsertArray.add(entry);
				++newPostCount;
				Log_debug.i(LOG_TAG, "found==false");
			}
		}
		for (VKParser.Entry entry : toInsertArray) {
			VKListItemData newPost = new VKListItemData(this, mData.size(),
					entry, true, true);
			newPost.markAsNew(true);
			mData.add(newPost);
		}
		return newPostCount;
	}

	@Override
	public void sort() {
		Collections.sort(mData, COMPARATOR);
	}

	@Override
	public void takeData() {
		LoadFromDB(TheApp.getContext());
	}

	@Override
	public void resetNewMark() {
		VKDBHelper dbOpenHelper = new VKDBHelper(TheApp.getContext());

		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

		try {
			db.beginTransaction();
			ContentValues cv = new ContentValues();

			cv.put(VKDBHelper.EntityContract.ISNEW, 0);

			db.update(VKDBHelper.EntityContract.TABLE_NAME, cv, null, null);

			db.setTransactionSuccessful();
		} catch (SQLException ex) {
		} finally {
			db.endTransaction();
		}

		db.close();
		dbOpenHelper.close();
	}
}
