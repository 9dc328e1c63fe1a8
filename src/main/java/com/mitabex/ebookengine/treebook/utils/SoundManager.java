/*
 * Keeps one SoundPool holding a pop and a bell sound: create() lazily builds the single instance,
 * and the field initializers load both sounds before the constructor body runs. Each play call
 * scales its sound by a volume derived from the system stream.
 */
package com.mitabex.ebookengine.treebook.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.mitabex.ebookengine.TheApp;

public class SoundManager
{
	private static SoundManager 	instance;
	/**
	 * At most two sounds play at once.
	 */
	private SoundPool spool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
	private int soundPopID = spool.load(TheApp.getStaticApplicationContext(), TheApp.RM().treebook_get_raw_pop(), 1);
	private int soundBellID = spool.load(TheApp.getStaticApplicationContext(), TheApp.RM().treebook_get_raw_bell(), 1);
	private AudioManager mAudioManager;
	
	private SoundManager(){
		mAudioManager = (AudioManager)TheApp.getStaticApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	};
	
	public static SoundManager create() {
		if(instance == null)
			instance = new SoundManager();
		
        return instance;
    }
	
	private float getCurrentVolume() {
		// A stream volume of 7 and a maximum of 15 give 7/15 - 0.01 ≈ 0.457; playPop then plays at
		// about 0.152.
		return ((float)mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)/(float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-1e-2f);
	}
	
    public void playPop() {
    	// Getting the user sound settings
    	float volume = getCurrentVolume()/3.0f;
    	spool.play(soundPopID, volume, volume, 1, 0, 1f);
	}
    
    public void playBell() {
    	// Getting the user sound settings
    	float volume = getCurrentVolume()/5.0f;
    	spool.play(soundBellID, volume, volume, 1, 0, 1f);
	}
}
