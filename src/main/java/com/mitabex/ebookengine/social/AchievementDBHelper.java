/*
 * SQLite helper for one database holding a BUYS table. Each row records one purchase: the book id,
 * its price, the id of the achievement that consumed it (null while unused) and the purchase time
 * in milliseconds. onCreate and ResetAll share the same schema builder.
 */
package com.mitabex.ebookengine.social;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AchievementDBHelper extends SQLiteOpenHelper {
	public interface ContractBuys {
        public static final String TABLE_NAME = "BUYS";
        public static final String ID = "_id";
        
        public static final String BOOK_ID = "BOOK_STR_ID";	//STR ID 
        public static final String PRICE = "PRICE";			
        public static final String CONSUMED_BY = "CONSUMED";	//may be achievement string id or null
        public static final String DATE = "DATEOFBUY";
    }
	
	public static final String DB_NAME = "COM_MITABEX_ACHIEVEMINTS";
	private static final int DB_VERSION= 3;
	
	public AchievementDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CreateAll(db);
	}

	/**
	 * Empty, so raising DB_VERSION leaves existing tables and rows exactly as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Deletes every recorded buy by dropping and recreating the table. DROP TABLE has no IF
	 * EXISTS, so it throws if the table is absent.
	 */
	public void ResetAll() {
		SQLiteDatabase db = getWritableDatabase();
    	DropAll(db);
    	CreateAll(db);
    	db.close();
	}
	
	private void DropAll(SQLiteDatabase db) {
    	db.execSQL("DROP TABLE "+ContractBuys.TABLE_NAME);
    }
    
    private void CreateAll(SQLiteDatabase db) {
    	db.execSQL("create table "+ContractBuys.TABLE_NAME+" ( " +
        		ContractBuys.ID + " integer primary key autoincrement, " +
        		ContractBuys.BOOK_ID + " TEXT, " +
        		ContractBuys.PRICE + " TEXT, " +
        		ContractBuys.CONSUMED_BY + " TEXT, " +
        		ContractBuys.DATE + " LONG)");
    }
	

}
