/*
 * A horizontal compound view that inflates the progress layout into itself, sets a bold font on
 * its text and dots, and starts spinning its icon as soon as it is constructed.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

public class eBookProgressBar extends LinearLayout 
{
	private ImageView mIcon;
	private TextView mText;
	private TextView mDots;
	/**
	 * Kept per instance and built lazily, so a start after a stop creates a new animation.
	 */
	private Animation mAnim = null;

	public eBookProgressBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public eBookProgressBar(Context context)
	{
		super(context, null);
		init(context, null);
	}
	
	private void startAnimation()
	{
		if (null == mAnim)
		{
			// One full turn about the icon's centre each second, repeated indefinitely.
			mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnim.setDuration(1000);
			mAnim.setRepeatCount(Animation.INFINITE);
		}
		mIcon.startAnimation(mAnim);
	}
	
	private void stopAnimation()
	{
		mIcon.clearAnimation();
		mAnim = null;
	}
	
	private void init(Context context, AttributeSet attrs) 
	{
		// Passing this as the root attaches the inflated children directly to this layout.
		inflate(getContext(), TheApp.RM().get_layout_progress_view(), this);

		this.mIcon = (ImageView) this.findViewById(TheApp.RM().get_id_icon());
		this.mText = (TextView) this.findViewById(TheApp.RM().get_id_text());
		this.mDots = (TextView) this.findViewById(TheApp.RM().get_id_dots());

		Typeface tf = FontManager.getFont(FontManager.FontFlavour.BOLD);
		this.mText.setTypeface(tf);
		this.mDots.setTypeface(tf);

		// LinearLayout skips its own drawing pass by default; this turns that pass back on.
		this.setWillNotDraw(false);
		this.startAnimation();
	}
}
