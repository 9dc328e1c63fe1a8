/*
 * Opens the SQLite database that stores saved VK posts. onCreate builds the single VK table, and
 * onUpgrade brings a version-1 database to version 2 by dropping an image table and adding the
 * ISNEW column.
 */
package com.mitabex.ebookengine.online.vk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VKDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "COM_MITABEX_VKREADER";

	private static final int DB_VERSION = 2;

	public interface EntityContract {
		public static final String TABLE_NAME = "VK";

		public static final String ID = "ID";
		public static final String TITLE = "TITLE";
		public static final String CONTENT_SHORT = "CONTENT";
		public static final String PUBLISHED = "PUBLISHED";
		
		/**
		 * The stored column is named ISNEWUPDATE but is read and written through this ISUNREAD
		 * constant, so renaming either side alone breaks existing data.
		 */
		public static final String ISUNREAD = "ISNEWUPDATE";
		public static final String ISNEW = "ISNEW";
	}

	public VKDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		CreateAll(db);
	}

	private void CreateAll(SQLiteDatabase db) {
		db.execSQL("create table "
				+ EntityContract.TABLE_NAME
				+ " ( _id integer primary key autoincrement, "
				+ EntityContract.ID + " TEXT, " + EntityContract.TITLE
				+ " TEXT, " + EntityContract.PUBLISHED + " TEXT, "
				+ EntityContract.CONTENT_SHORT + " TEXT" + ","
				+ EntityContract.ISUNREAD + " integer" + "," + EntityContract.ISNEW + " integer" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("VKDBHelper", "onUpgrade " + oldVersion + " " + newVersion);
		// Runs for any upgrade that crosses from version 1 or lower to 2 or higher, for example 1
		// to 2.
		if (oldVersion <= 1 && newVersion >= 2) {
			db.execSQL("DROP TABLE VK_IMAGES");
			db.execSQL("ALTER TABLE VK ADD " + EntityContract.ISNEW + " integer");
		}
	}
}
