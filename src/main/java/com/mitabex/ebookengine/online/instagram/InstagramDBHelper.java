/*
 * Creates the local SQLite store for Instagram posts when the database is first made: one table
 * with an autoincrement row key plus text columns and integer flag columns whose names come from
 * EntityContract.
 */
package com.mitabex.ebookengine.online.instagram;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class InstagramDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "COM_MITABEX_INSTAGRAM";
	private static final int DB_VERSION = 1;
	
	public InstagramDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		CreateAll(database);

	}
	
	/**
	 * The publication time goes into a TEXT column, but InstagramDataKeeper writes it and reads it
	 * back as a millisecond long.
	 */
	private void CreateAll(SQLiteDatabase database){
		final String create_table1 = "create table " + EntityContract.TABLE_NAME + " (" +
			" _id integer primary key autoincrement" +
			", " + EntityContract.ID + " TEXT" +
			", " + EntityContract.TITLE + " TEXT" +
			", " + EntityContract.PUBLISHED + " TEXT" +
			", " + EntityContract.IMAGE_URL + " TEXT" +
			", " + EntityContract.ISUNREAD + " integer" +
			", " + EntityContract.ISNEW + " integer" +
		")";
		database.execSQL(create_table1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// A version change only logs the old and new numbers, and the table layout stays as it is.
		Log.e("InstagramDBHelper", "onUpgrade " + oldVersion + " " + newVersion);
	}
	
	public interface EntityContract {
		public static final String TABLE_NAME = "INSTAGRAM";
		/**
		 * ISUNREAD maps to the column named ISNEWUPDATE, so queries must use the constant and not
		 * the literal text.
		 */
		String PUBLISHED = "PUBLISHED", ID ="ID", TITLE =  "TITLE", IMAGE_URL = "IMAGE_URL", 
				ISNEW = "ISNEW", ISUNREAD = "ISNEWUPDATE";
	}

}
