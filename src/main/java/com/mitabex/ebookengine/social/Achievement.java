/*
 * Base for achievements described by JSON objects. The constructor reads the shared id, title and
 * start/end time window, and create picks a concrete subclass from the "type" string. Each
 * subclass decides how progress is measured, when it counts as complete and how its reward is used
 * up.
 */
package com.mitabex.ebookengine.social;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Achievement {
	protected String mId;
	protected String mTitle;
	protected Date mTimeStart;
	protected Date mTimeEnd;
	
	protected Achievement(JSONObject o) throws JSONException, ParseException {
		mId = o.getString("id");
		mTitle = o.getString("title");

		String strTimeStart = o.getString("time_start");
		String strTimeEnd = o.getString("time_end");
		
		// Both times use the pattern year.month.day hour:minute in the device's default time zone;
		// a string that does not fit throws ParseException and no achievement is built.
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
		mTimeStart = df.parse(strTimeStart);
		mTimeEnd = df.parse(strTimeEnd);
	}
	
	public static Achievement create(JSONObject o) throws JSONException, ParseException {
		String type = o.getString("type");
		if ("BuyAchievement".equals(type)) {
			return new BuyAchievement(o);
		} else if ("SocialAchievement".equals(type)) {
			return new SocialAchievement(o);
		} else if ("MailAchievement".equals(type)) {
			return new MailAchievement(o);
		} else {
			// Unknown or absent-subclass types yield null rather than an error, so callers must
			// skip null results.
			return null;
		}
	}
	
	public abstract String getCompletionText();
	
	public abstract boolean isCompleted();
	public abstract boolean isConsumed();
	public abstract void consume();	//выдача приза
	

	public String getTitle(){
		return mTitle;
	}	

}
