/*
 * Lazy singleton that decides whether a free book is available now, meaning some achievement is
 * complete and not yet consumed. isGotFreebieNow compares that answer with the last one seen to
 * detect when it turns true. beginFreebie, commitFreebie and rollbackFreebie bracket getting a
 * book: begin reserves the freebie with a flag, commit consumes the first eligible achievement and
 * clears the flag, and rollback only clears the flag.
 */
package com.mitabex.ebookengine.social;

import android.util.Log;

import com.mitabex.ebookengine.bookinfo.BookInfo;

public class FreebieManager {
	private static final String LOG_TAG = "FreebieManager";
	
	/**
	 * Set by beginFreebie and cleared by commit or rollback. While it is set, another begin
	 * returns false.
	 */
	private boolean isTransacted = false;
	private static FreebieManager instance;
	public static FreebieManager getInstance() {
		if (instance == null) {
			instance = new FreebieManager();
		}
		return instance;
	}
	private FreebieManager() {
		// Seeds the last value at creation, so a reward that is already available at startup is
		// not reported as newly gained.
		sIsFreebieNow_LastValue = isFreebieNow();	//boolean, check if gone free dialog by application restart
	}

	
	public boolean isFreebieNow() {
		Achievement[] arA = AchievementManager.getAchievements();
		if (arA != null) {
			for (Achievement a : arA) {
				if (a == null) continue;
				if (a.isCompleted() && !a.isConsumed()) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static Boolean sIsFreebieNow_LastValue = null;
	/**
	 * True only on a change from false to true. For example, previous false and now true gives
	 * true, while previous true and now true gives false.
	 */
	public boolean isGotFreebieNow() { //boolean, check if gone free dialog
		boolean b = isFreebieNow();
		
		if (sIsFreebieNow_LastValue == null) {
			sIsFreebieNow_LastValue = b;
		}
		
		boolean result = false;
		if (sIsFreebieNow_LastValue.booleanValue() != b) {
			result = b? true:false;
		}
		sIsFreebieNow_LastValue = b;
		return result;
	}
	
	public boolean beginFreebie(BookInfo bi) {
		// Returns true both when the freebie is reserved and when the book cannot be a freebie or
		// no reward is available. It returns false only when a freebie is already reserved.
		if (bi.canBeFreebie() && FreebieManager.getInstance().isFreebieNow()) {
			if (!isTransacted) {
				Log.i(LOG_TAG, "FreebieManager beginFreebie");
				isTransacted = true;
				return true;
			}
			return false;
		}
		return true;
	}
	
	public void commitFreebie(BookInfo bi) {
		if (bi.canBeFreebie()) {
			Log.i(LOG_TAG, "FreebieManager commitFreebie");
			new AchievementManager();
			Achievement[] arA = AchievementManager.getAchievements();
			if (arA != null) {
				for (Achievement a : arA) {
					// At most one achievement is consumed per commit: the first in file order that
					// is complete and not yet consumed.
					if (a.isCompleted() && !a.isConsumed()) {
						a.consume();
						break;
					} else {
						continue;
					}
				}
			}
			
			isTransacted = false;
		}
	}
	
	public void rollbackFreebie(BookInfo bi) {
		if (bi.canBeFreebie()) {
			Log.i(LOG_TAG, "FreebieManager rollbackFreebie");
			isTransacted = false;
		}
	}

}
