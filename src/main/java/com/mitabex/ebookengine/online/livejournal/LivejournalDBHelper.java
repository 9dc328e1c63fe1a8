/*
 * Opens the SQLite database LIVEJOURNAL at version 1 and creates its one table, LIFEJOURNAL, keyed
 * by an autoincrement _id.
 */
package com.mitabex.ebookengine.online.livejournal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of stored LiveJournal posts: one LIFEJOURNAL table with the columns LiveJournalDataKeeper
 * reads and writes.
 */
public class LivejournalDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "LIVEJOURNAL";
	private static final int DB_VERSION = 1;

	public LivejournalDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table LIFEJOURNAL ("
				+ "_id integer primary key autoincrement, "
				+ "ID TEXT, "
				+ "TITLE TEXT, "
				+ "PUBLISHED TEXT, "
				+ "CONTENT TEXT, "
				+ "ISNEWUPDATE integer, "
				+ "ISNEW integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every stored post and recreates the table empty; no rows carry
		// over.
		db.execSQL("DROP TABLE IF EXISTS LIFEJOURNAL");
		onCreate(db);
	}
}
