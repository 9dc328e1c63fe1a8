/*
 * A checkbox that paints its background drawable itself, centred and scaled to keep its aspect
 * ratio, switching between the checked and unchecked states. On the first draw the background is
 * moved into mButtonDrawable and removed from the view. onDraw then paints only that drawable,
 * without calling the superclass. In single-select mode a click can only check the box, never
 * uncheck it.
 */
package com.mitabex.ebookengine.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;

import com.mitabex.ebookengine.TheApp;

public class eBookCheckBox extends CheckBox implements Checkable
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = eBookCheckBox.class.getSimpleName();
	/**
	 * Holds the former background; null until the first draw captures it.
	 */
	private Drawable mButtonDrawable;

	private boolean mIsSingleSelect = false;

	public eBookCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(16)
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (this.mButtonDrawable == null)
		{
			// Moving the background out of the view stops it from being painted a second time at
			// full size; draw performs the same step before super.draw, so the capture happens
			// before any background is painted.
			this.mButtonDrawable = this.getBackground();
			if (TheApp.isJellybeanOrLater_16())
				this.setBackground(null);
			else
				this.setBackgroundDrawable(null);
		}
		if (this.mButtonDrawable != null)
		{
			// Checked selects the drawable's state_checked variant; the empty set selects its
			// default state.
			int[] stateSet = this.isChecked() ? new int[] { android.R.attr.state_checked } : new int[0];
			mButtonDrawable.setState(stateSet);
			float picWidth = mButtonDrawable.getIntrinsicWidth();
			float picHeight = mButtonDrawable.getIntrinsicHeight();
			float layoutWidth = this.getWidth();
			float layoutHeight = this.getHeight();
			int midX = this.getWidth() / 2;
			int midY = this.getHeight() / 2;
			float picAspect = picWidth / picHeight;
			float targetAspect = layoutWidth / layoutHeight;
			// Fit inside the view: a 40×20 drawable (aspect 2) in a 100×100 view (aspect 1) is
			// limited by width, so its height becomes 100 / 2 = 50 and its bounds are (0, 25, 100,
			// 75).
			if (picAspect > targetAspect)
				layoutHeight = layoutWidth / picAspect; // limited by width
			else
				layoutWidth = layoutHeight * picAspect; // limited by height
			int halfWidth = (int) (layoutWidth / 2f);
			int halfHeight = (int) (layoutHeight / 2f);
			mButtonDrawable.setBounds(midX - halfWidth, midY - halfHeight, midX + halfWidth, midY + halfHeight);
			this.mButtonDrawable.draw(canvas);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@TargetApi(16)
	public void draw(Canvas canvas)
	{
		if (this.mButtonDrawable == null)
		{
			this.mButtonDrawable = this.getBackground();
			if (TheApp.isJellybeanOrLater_16())
				this.setBackground(null);
			else
				this.setBackgroundDrawable(null);
		}
		super.draw(canvas);
	}

	@Override
	public boolean performClick()
	{
		// In single-select mode the superclass call, which would toggle the state, is skipped, so
		// a checked box stays checked.
		if (mIsSingleSelect)
		{
			this.setChecked(true);
			return true;
		}
		else
			return super.performClick();
	}

	public void setSingleSelect(boolean isSingleSelect)
	{
		this.mIsSingleSelect = isSingleSelect;
	}
}
