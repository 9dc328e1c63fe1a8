/*
 * Creates and migrates the SQLite database that caches YouTube feed entries in one table. A fresh
 * install gets the full table through onCreate. onUpgrade adds columns step by step, so an older
 * file reaches the current schema and keeps its rows. YouTubeDataKeeper uses the same
 * EntityContract names in its queries, so both must change together.
 */
package com.mitabex.ebookengine.online.youtube;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class YouTubeDBHelper extends SQLiteOpenHelper
{
	public interface EntityContract
	{
		public static final String TABLE_NAME = "YOUTUBE";
		
		public static final String ID = "ID"; // уникальный id
		public static final String TITLE = "TITLE";
		public static final String PUBLISHED = "PUBLISHED"; // время публикации
		public static final String CONTENT_SHORT = "CONTENT";
		/**
		 * The Java constant name and the stored column name differ; queries go through the
		 * constant.
		 */
		public static final String ISUNREAD = "ISNEWUPDATE";
		public static final String ISNEW = "ISNEW";
		public static final String IMAGE_URL = "IMAGE_URL";
		public static final String VIDEO_URL = "ENCLOSURE_URL"; // URL до файла видео
	}
	
	private static final String DB_NAME = "COM_MITABEX_YOUTUBE";
	/**
	 * Raising this runs onUpgrade on existing installs, so each new version needs a step there and
	 * the same column in CreateAll.
	 */
	private static final int DB_VERSION = 3; // 3 - добавился ENCLOSURE_URL
	
	public YouTubeDBHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateAll(db);
	}
	
	/**
	 * Builds every column of the current version at once, so a new database needs no upgrade
	 * steps; _ID is the row key, while the feed's own ID is plain text with no unique constraint.
	 */
	private void CreateAll(SQLiteDatabase in_db) 
	{
		in_db.execSQL("create table "+EntityContract.TABLE_NAME+" ( " +
				BaseColumns._ID + " integer primary key autoincrement, " +
				EntityContract.ID + " TEXT, " +
				EntityContract.TITLE + " TEXT, " +
				EntityContract.PUBLISHED + " TEXT, " +
				EntityContract.CONTENT_SHORT + " TEXT," +
				EntityContract.ISUNREAD + " integer," +
				EntityContract.ISNEW + " integer, " +
				EntityContract.IMAGE_URL + " TEXT, " +
				EntityContract.VIDEO_URL + " TEXT" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.e("YouTubeDBHelper", "onUpgrade "+oldVersion+" "+newVersion);
		
		// Steps are checked by range and run in order, so going from 1 to 3 runs both ALTERs,
		// while 2 to 3 runs only the second.
		if(oldVersion <= 1 && newVersion>=2)
		{
			db.execSQL("ALTER TABLE "+EntityContract.TABLE_NAME+" ADD "+
					EntityContract.IMAGE_URL+" TEXT");
		}
		
		
		
		if(oldVersion <= 2 && newVersion>=3)
		{
			db.execSQL("ALTER TABLE "+EntityContract.TABLE_NAME+" ADD "+
					EntityContract.VIDEO_URL+" TEXT");
		}
		
		
	}

}
