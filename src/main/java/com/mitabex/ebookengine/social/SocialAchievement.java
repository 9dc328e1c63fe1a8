/*
 * Achievement that completes when the number of social platforms flagged as shared reaches "need".
 * Consuming sets one shared flag in AchievementManager's preferences. After a single consume,
 * every SocialAchievement therefore reports consumed and can no longer grant a freebie.
 */
package com.mitabex.ebookengine.social;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialAchievement extends Achievement {
	private static final String LOG_TAG = "SocialAchievement";
	
	protected int mNeedCount;
	
	
	
	
	protected SocialAchievement(JSONObject o) throws JSONException, ParseException {
		super(o);
		mNeedCount = o.getInt("need");
	}
	
	
	@Override
	public String getCompletionText() {
		return "(рассказано в "+ getCompletedCount() +" из "+mNeedCount+" соцсетей)";
	}
	
	private int getCompletedCount() {
		return new AchievementManager().getSocialAchievementCount();
	}

	@Override
	public boolean isCompleted() {
		// For example, need 2 with the facebook and vk flags set gives 2 <= 2, so it is complete.
		return  mNeedCount <= getCompletedCount(); 
	}

	@Override
	public boolean isConsumed() {
		return new AchievementManager().isSocialAchievementConsumed();
	}
	
	

	@Override
	public void consume() {
		new AchievementManager().consumeSocialAchievements();
	}
	
}
