/*
 * Button panel whose whole button table comes from the resource manager and is passed unchanged to
 * the ButtonPanel base class.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mitabex.ebookengine.TheApp;

public class LiveJournalSettingsButtonPanel extends ButtonPanel
{
	/**
	 * Read once, when the class is initialised, and shared by both constructors.
	 */
	private static final int[] BUTTON_INFO = TheApp.RM().getButtonsFor_LiveJournalButtonPanel();
	
	public LiveJournalSettingsButtonPanel(Context ctx)
	{
		super(ctx, BUTTON_INFO, true);
	}
	
	public LiveJournalSettingsButtonPanel(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs, BUTTON_INFO, true);
	}
}
