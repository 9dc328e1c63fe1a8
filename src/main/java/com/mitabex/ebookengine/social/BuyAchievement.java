/*
 * Achievement earned by buying a set number of books within its time window. Progress is the
 * number of BUYS rows whose DATE falls inside the window and that no achievement has consumed yet.
 * Consuming marks the oldest mNeedBuy of those rows with this achievement's id, so they stop
 * counting for it and for every other BuyAchievement. All database work opens a fresh helper under
 * the DB_NAME lock and closes it before returning.
 */
package com.mitabex.ebookengine.social;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.social.AchievementDBHelper.ContractBuys;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyAchievement extends Achievement {
	private static final String LOG_TAG = "BuyAchievement";
	
	protected int mNeedBuy;
	
	
	protected BuyAchievement(JSONObject o) throws JSONException, ParseException {
		super(o);
		// Number of qualifying purchases required; with 0 the achievement is complete immediately.
		mNeedBuy = o.getInt("need");
	}
	
	
	@Override
	public String getCompletionText() {
		return "(куплено "+ getBuyedCount() +" из "+mNeedBuy+" книг)";
	}
	
	private int getBuyedCount() {
		synchronized (AchievementDBHelper.DB_NAME) {
			AchievementDBHelper dbhelper = new AchievementDBHelper(TheApp.getContext());
	        SQLiteDatabase db = dbhelper.getReadableDatabase();
			// Both bounds are inclusive epoch milliseconds written straight into the SQL. For
			// example, a window from 1000 to 5000 counts an unconsumed buy at 5000 but not one at
			// 5001.
			Cursor cursor = db.rawQuery("select count(*) from "+ContractBuys.TABLE_NAME+" where "+ContractBuys.CONSUMED_BY+" is null " +
					" and "+mTimeStart.getTime()+"<="+ContractBuys.DATE+" and "+ContractBuys.DATE+"<="+mTimeEnd.getTime(), null);
			// count(*) yields a row even when nothing matches, so this branch only guards an empty
			// cursor.
			if (!cursor.moveToFirst()) {
				cursor.close();
				db.close();
				dbhelper.close();
				return 0;
			}
			int count = cursor.getInt(0);
			cursor.close();
			db.close();
			dbhelper.close();
			return count;
		}
	}

	@Override
	public boolean isCompleted() {
		// Complete once the unconsumed buys inside the window reach mNeedBuy; for example, need 3
		// with 4 such buys is complete.
		return  mNeedBuy <= getBuyedCount(); 
	}

	@Override
	public boolean isConsumed() {
		// Always false. After consume marks the rows, the count drops and isCompleted turns false,
		// which takes the place of a consumed state.
		return false;
	}

	@Override
	public void consume() {
		synchronized (AchievementDBHelper.DB_NAME) {
			AchievementDBHelper dbhelper = new AchievementDBHelper(TheApp.getContext());
	        SQLiteDatabase db = dbhelper.getWritableDatabase();
			ArrayList<Integer> arCons = new ArrayList<Integer>();
			{
				// Selects row ids ordered by DATE ascending and limited to mNeedBuy, which means
				// the earliest qualifying buys; fewer ids come back if fewer exist.
				Cursor cursor = db.query(ContractBuys.TABLE_NAME, new String[]{ContractBuys.ID}, ContractBuys.CONSUMED_BY+" is null " +
						" and "+mTimeStart.getTime()+"<="+ContractBuys.DATE+" and "+ContractBuys.DATE+"<="+mTimeEnd.getTime(), null, null, null, ContractBuys.DATE, String.valueOf(mNeedBuy));
				if (cursor.moveToFirst()) {
					do {
						arCons.add(cursor.getInt(0));
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
			try {
	        	db.beginTransaction();
	        	ContentValues cv = new ContentValues();
	        	// One ContentValues object is reused. Each update sets CONSUMED_BY to mId for a
	        	// single row id, and all the updates run inside one transaction.
	        	for (Integer I : arCons) {
					cv.put(AchievementDBHelper.ContractBuys.CONSUMED_BY, mId);
					db.update(AchievementDBHelper.ContractBuys.TABLE_NAME, cv, AchievementDBHelper.ContractBuys.ID+"="+I, null);
	        	}
	        	db.setTransactionSuccessful();
	        } finally {
	        	try {
	        		db.endTransaction();
	        	} catch (IllegalStateException e) {
	        		e.printStackTrace();
	        	}
	        } 
	        db.close();
	        dbhelper.close();
		}
	}

}
