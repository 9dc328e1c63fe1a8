/*
 * Central point for achievement state. Static methods load achievement definitions from
 * achievements.json in the app's files directory and record purchases in the BUYS table. Instance
 * methods keep per-platform share flags, a sent-mail counter and a shared consumed flag in the
 * ach.cfg preferences file. Most entry points first check the achievement layout resource and do
 * nothing, or return null, when it is -1, treating the feature as switched off. Recording a
 * purchase ends with checkNewAchievement, which asks FreebieManager whether a reward has just
 * become available. Each instance builds its own preferences object, so callers create short-lived
 * instances for single reads or writes.
 */
package com.mitabex.ebookengine.social;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.JsonSharedPreferences;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManager {
	
	
	
	/*achievements file*/
	public static Achievement[] getAchievements() {
		// Returns null when the feature is off, or when the file cannot be read or its top level
		// cannot be parsed, so callers must check for null. An entry with an unknown type or a bad
		// JSON field is skipped on its own. A ParseException from a badly formatted date escapes
		// the loop, however, and makes the whole result null.
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return null;
		}
		// The file is read and parsed again on every call, so each freebie check costs a full
		// reload.
		File f = new File(TheApp.getContext().getFilesDir(), "achievements.json");
		
		Achievement[] achievements = null;
		try {
			String s = MiscText.FileToString(f);
			JSONObject o = new JSONObject(s);
			ArrayList<Achievement> al = new ArrayList<Achievement>();
			JSONArray ja = o.getJSONArray("achievements");
			for (int i=0; i< ja.length(); ++i) {
				try {
					Achievement a = Achievement.create(ja.getJSONObject(i));
					if (a != null) {
						al.add(a);
					} else {
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
			}
			achievements = al.toArray(new Achievement[al.size()]);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return achievements;
	}
	
	
	/**
	 * Stores one purchase stamped with the current time and with CONSUMED left null. The row then
	 * counts toward any BuyAchievement whose window contains that time.
	 */
	public static void addBuy(Context context, String bookId, String price) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		// Locking on the DB_NAME constant serialises this insert with BuyAchievement's reads and
		// updates, which lock on the same object.
		synchronized (AchievementDBHelper.DB_NAME) {
			AchievementDBHelper dbhelper = new AchievementDBHelper(TheApp.getContext());
	        SQLiteDatabase db = dbhelper.getWritableDatabase();
	        try {
	        	db.beginTransaction();
	        	ContentValues cv = new ContentValues();
				cv.put(AchievementDBHelper.ContractBuys.BOOK_ID, bookId);
				cv.put(AchievementDBHelper.ContractBuys.PRICE, price);
				cv.put(AchievementDBHelper.ContractBuys.DATE, new Date().getTime());
				db.insert(AchievementDBHelper.ContractBuys.TABLE_NAME, null, cv);
	        	db.setTransactionSuccessful();
	        } finally {
	        	// An IllegalStateException from endTransaction is printed and swallowed, so the
	        	// database and helper are still closed afterwards.
	        	try {
	        		db.endTransaction();
	        	} catch (IllegalStateException e) {
	        		e.printStackTrace();
	        	}
	        } 
	        db.close();
	        dbhelper.close();
		}
		
		// Runs after the insert has finished, so the freebie check already counts the new
		// purchase.
		checkNewAchievement();
	}
	
	
	
	/*social*/
	private static final String SETTINGS_FILENAME = "ach.cfg";
	private static final String PREFKEY_SocialAchievement_facebook = "SocialAchievement_facebook";
	private static final String PREFKEY_SocialAchievement_vk = "SocialAchievement_vk";
	private static final String PREFKEY_SocialAchievement_Odnoklassniki = "SocialAchievement_Odnoklassniki";
	private static final String PREFKEY_SocialAchievement_Twitter = "SocialAchievement_Twitter";
	private static final String PREFKEY_SocialAchievement_connect_mail_ru = "SocialAchievement_connect_mail_ru";

	private static final String PREFKEY_SocialAchievement_SendMail = "SocialAchievement_SendMail";
	
	private static final String PREFKEY_SocialAchievement_consumed = "SocialAchievement_consumed";
	
	
	/**
	 * Backed by ach.cfg; every setter below commits its change immediately.
	 */
	private JsonSharedPreferences m_prefs = new JsonSharedPreferences(SETTINGS_FILENAME);
	
	
	
	/**
	 * Each platform flag adds one to getSocialAchievementCount while true; setting it false
	 * removes it from the count.
	 */
	public void setSocialAchievement_facebook(boolean b) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_facebook, b).commit();
	}
	public boolean isSocialAchievement_facebook() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_facebook, false);
	}
	
	public void setSocialAchievement_vk(boolean b) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_vk, b).commit();
	}
	public boolean isSocialAchievement_vk() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_vk, false);
	}
	
	
	
	public void setSocialAchievement_Odnoklassniki(boolean b) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_Odnoklassniki, b).commit();
	}
	public boolean isSocialAchievement_Odnoklassniki() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_Odnoklassniki, false);
	}
	
	
	
	public void setSocialAchievement_Twitter(boolean b) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_Twitter, b).commit();
	}
	public boolean isSocialAchievement_Twitter() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_Twitter, false);
	}
	public void setSocialAchievement_connect_mail_ru(boolean b) {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_connect_mail_ru, b).commit();
	}
	public boolean isSocialAchievement_connect_mail_ru() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_connect_mail_ru, false);
	}
	
	/**
	 * Reads the stored count (0 when unset), adds one and writes it back, so 2 becomes 3. It does
	 * nothing when the feature is off.
	 */
	public void addSocialAchievement_SendMail() {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		int cc = getSocialAchievement_SendMail_count()+1;
		m_prefs.edit().putInt(PREFKEY_SocialAchievement_SendMail, cc).commit();
	}
	/**
	 * Used when a MailAchievement is consumed. Unlike the setters, it has no feature check.
	 */
	public void resetSocialAchievement_SendMail() {
		m_prefs.edit().putInt(PREFKEY_SocialAchievement_SendMail, 0).commit();
	}
	public int getSocialAchievement_SendMail_count() {
		return m_prefs.getInt(PREFKEY_SocialAchievement_SendMail, 0);
	}
	
	
	
	/**
	 * Counts how many of the five platform flags are true, giving a value from 0 to 5. The
	 * sent-mail counter is not included.
	 */
	public int getSocialAchievementCount() {
		int c = 0;
		if (m_prefs.getBoolean(PREFKEY_SocialAchievement_facebook, false)) ++c;
		if (m_prefs.getBoolean(PREFKEY_SocialAchievement_vk, false)) ++c;
		if (m_prefs.getBoolean(PREFKEY_SocialAchievement_Odnoklassniki, false)) ++c;
		if (m_prefs.getBoolean(PREFKEY_SocialAchievement_Twitter, false)) ++c;
		if (m_prefs.getBoolean(PREFKEY_SocialAchievement_connect_mail_ru, false)) ++c;
		return c;
	}
	
	public boolean isSocialAchievementConsumed() {
		return m_prefs.getBoolean(PREFKEY_SocialAchievement_consumed, false);
	}
	/**
	 * One flag covers all social achievements, and nothing in this class clears it again.
	 */
	public void consumeSocialAchievements() {
		m_prefs.edit().putBoolean(PREFKEY_SocialAchievement_consumed, true).commit();
	}
	

	
	/**
	 * Shows the completion message only when isGotFreebieNow reports a change from no reward
	 * available to a reward available. Repeated calls while the same reward stays pending show it
	 * once.
	 */
	public static void checkNewAchievement() {
		if (TheApp.RM().get_layout_activity_achievement() == -1) {
			return;
		}
		if (FreebieManager.getInstance().isGotFreebieNow()) {
			Message.ShowMessage(null, TheApp.getContext().getString(TheApp.RM().get_string_app_name()),
					TheApp.getContext().getString(TheApp.RM().get_string_achievement_done()), null);
		}
	}

}
