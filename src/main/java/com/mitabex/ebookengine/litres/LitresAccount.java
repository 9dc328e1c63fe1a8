/*
 * Keeps the signed-in Litres account. Login, password, session id and balance go through a fresh
 * GeneralSettings object on each call, while the user id and rebill flag live only in static
 * fields. collectData fills both from a parsed server answer, and Logout resets them all.
 */
package com.mitabex.ebookengine.litres;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.utils.API8;

public class LitresAccount {

	private static String mUserId;
	private static boolean mCanRebill;

	public static String getLitresLogin() {
		GeneralSettings settings = new GeneralSettings();
		return settings.getLitresLogin(); 
		}
	public static void setLitresLogin(String s) {
		GeneralSettings settings = new GeneralSettings();
		settings.setLitresLogin(s); 
		}
	
	public static String getLitresPwd() {
		GeneralSettings settings = new GeneralSettings();
		return settings.getLitresPwd(); 
		}
	public static void setLitresPwd(String s) {
		GeneralSettings settings = new GeneralSettings();
		settings.setLitresPwd(s); 
		}

	public static String getLitresSID() {
		GeneralSettings settings = new GeneralSettings();
		return settings.getLitresSID(); 
	}
	
	/**
	 * Делит ИД пользователя на разряды – типа 123 456 789, и выдаёт красивую строку
	 * @return
	 */
	public static String getLitresUserIDReadable() {
		// Groups the id in threes from the right. For "1234567" the loop yields "234 567 ", then
		// the leftover leading digit gives "1 234 567 ", keeping a trailing space. Returns null
		// until collectData has seen a user-id.
		if ( mUserId == null ) return null;
		String s = "";
		for ( int i = mUserId.length()-3; 
				i >= 0; 
				i -= 3 ) {
			s = mUserId.substring(i, i+3) + " " + s;
		}
		if ( mUserId.length() % 3 != 0 ) s = mUserId.substring(0, mUserId.length() % 3) + " " + s;
		return s; 
	}

	private static void setLitresSID(String s) {
		GeneralSettings settings = new GeneralSettings();
		settings.setLitresSID(s); 
	}

	private static void setLitresMoney(String s) {
		GeneralSettings settings = new GeneralSettings();
		settings.setLitresMoney(s); 
	}
	public static String getLitresMoney(String currency) {
		GeneralSettings settings = new GeneralSettings();
		return settings.getLitresMoney(currency); 
	}
	
	public static void collectData(LitresAnswer.Entity userdata) {
		{
			// The session id is stored even when the attribute is absent, because getAttr then
			// returns the empty string.
			LitresAccount.setLitresSID( userdata.getAttr("sid") );

		} 
		{
			String money = userdata.getAttr("account");
			// Balance, user id and rebill flag are overwritten only when present, so a reply
			// without them keeps the earlier values.
			if ( money != null && !API8.isEmpty(money)) {
				LitresAccount.setLitresMoney(money);
			}
			
			money = userdata.getAttr("user-id");
			if ( money != null && !API8.isEmpty(money)) {
				mUserId = money;
			}

			money = userdata.getAttr("can-rebill");
			if ( money != null && !API8.isEmpty(money)) {
				// Any value other than "0" enables rebilling.
				mCanRebill = !money.equals("0");
			}


		}
	}

	public static boolean isCanRebill() {
		return mCanRebill;
	}
	
	public static void Logout() {
		mUserId = null;
		mCanRebill = false;
		// Empty strings rather than null are stored, and that empty login is what ActivityLogins
		// tests to show the logged-out view.
		setLitresLogin("");
		setLitresPwd("");
		setLitresSID("");
		setLitresMoney("");
		
	}
}
