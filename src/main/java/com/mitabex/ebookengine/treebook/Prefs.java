/*
 * Keeps three app settings in one private SharedPreferences file: whether verdict music plays
 * (default on), the last device-info event number recorded, and whether help has been shown
 * (default false). Each setter writes with commit(), so the value is on disk before the call
 * returns.
 */
package com.mitabex.ebookengine.treebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitabex.ebookengine.TheApp;

public class Prefs {

	private static final String PREFS_FILENAME = "prefs.cfg";
	private static final String HELP_SHOWED = "HELP_SHOWED";
	private static final String DEVICE_INFO_EVENT = "DEVICE_INFO_EVENT";
	private static final String VERDICT_MUSIC_ONOFF = "VERDICT_MUSIC_ONOFF";
	
	private SharedPreferences m_prefs;
	
	public Prefs()
	{
		// The context comes from TheApp's static accessor, so a Prefs can be created anywhere
		// without an Activity.
		m_prefs = TheApp.getStaticApplicationContext().getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}
	
	public boolean isVerdictMusicOn()
	{
		return m_prefs.getBoolean(VERDICT_MUSIC_ONOFF, true);
	}
	
	public void setVerdictMusicOn(boolean onoff)
	{
		m_prefs.edit().putBoolean(VERDICT_MUSIC_ONOFF, onoff).commit();
	}
	
	public boolean isFirstDeviceEvent(int event)
	{
		// The default of -1 means every event except -1 counts as new until one is stored. For
		// example, with 3 stored, asking about 4 returns true and asking about 3 returns false.
		return m_prefs.getInt(DEVICE_INFO_EVENT, -1) != event;
	}
	
	public void setDeviceEvent(int event)
	{
		m_prefs.edit().putInt(DEVICE_INFO_EVENT, event).commit();
	}

	public boolean isHelpShowed()
	{
		return m_prefs.getBoolean(HELP_SHOWED, false);
	}
	
	public void setHelpShowed()
	{
		m_prefs.edit().putBoolean(HELP_SHOWED, true).commit();
	}
}
