/*
 * Opens the SQLite database that holds one row per RSS item and creates the RSS_ITEMS table on
 * first use. An upgrade from version 2 or lower to 3 or higher drops and recreates the table, so
 * every stored item is lost. EntityContract supplies the table and column names that readers and
 * writers share.
 */
package com.mitabex.ebookengine.online.rss;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RssDBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "RU_AHTARTAM_RSSREADER";
	private static final int DB_VERSION = 3;

	public RssDBHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateAll(db);
	}

	public void ResetAll(final SQLiteDatabase db)
	{
		DropAll(db);
		CreateAll(db);
	}

	private void DropAll(SQLiteDatabase db)
	{
		// A plain DROP TABLE throws if the table is absent, so ResetAll expects it to exist
		// already.
		db.execSQL("DROP TABLE " + EntityContract.TABLE_NAME);
	}

	private void CreateAll(SQLiteDatabase db)
	{
		// _id is the SQLite row key, while the ID column holds the feed item's own id as text;
		// updates match rows on that ID column.
		db.execSQL("create table "
			+ EntityContract.TABLE_NAME
			+ " ( _id integer primary key autoincrement, "
			+ EntityContract.ID
			+ " TEXT, "
			+ EntityContract.TITLE
			+ " TEXT, "
			+ EntityContract.PUBLISHED
			+ " TEXT, "
			+ EntityContract.CONTENT_SHORT
			+ " TEXT,"
			+ EntityContract.ISUNREAD
			+ " integer,"
			+ EntityContract.ISNEW
			+ " integer"
			+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.e("RssDBHelper", "onUpgrade " + oldVersion + " " + newVersion);
		if (oldVersion <= 2 && newVersion >= 3)
		{
			ResetAll(db);
		}
	}

	// table and column names
	public interface EntityContract
	{
		String TABLE_NAME = "RSS_ITEMS";
		String ID = "ID"; // string
		String TITLE = "TITLE";// string
		String PUBLISHED = "PUBLISHED";
		String CONTENT_SHORT = "CONTENT";
		String ISNEW = "ISNEW";
		/**
		 * The field is named ISUNREAD but maps to the ISNEWUPDATE column, so SQL must use the
		 * constant rather than the field name.
		 */
		String ISUNREAD = "ISNEWUPDATE";
	}
}
