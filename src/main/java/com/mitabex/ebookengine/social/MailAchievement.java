/*
 * Achievement that completes once AchievementManager's sent-mail counter reaches "need". Consuming
 * resets the counter to zero, so the achievement becomes incomplete again until more mails are
 * sent.
 */
package com.mitabex.ebookengine.social;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MailAchievement extends Achievement {
	private static final String LOG_TAG = "MailAchievement";
	
	protected int mNeedCount;
	
	
	
	
	protected MailAchievement(JSONObject o) throws JSONException, ParseException {
		super(o);
		mNeedCount = o.getInt("need");
	}
	
	
	@Override
	public String getCompletionText() {
		return "(отправлено в "+ getCompletedCount() +" из "+mNeedCount+" писем)";
	}
	
	private int getCompletedCount() {
		return new AchievementManager().getSocialAchievement_SendMail_count();
	}

	@Override
	public boolean isCompleted() {
		return  mNeedCount <= getCompletedCount(); 
	}

	@Override
	public boolean isConsumed() {
		// Never reports consumed; the counter reset in consume is what keeps it from staying
		// complete.
		return false;
	}
	
	

	@Override
	public void consume() {
		new AchievementManager().resetSocialAchievement_SendMail();
	}

}
