/*
 * Makes a ScrollView report taps as clicks: it records Y on ACTION_DOWN and calls the listener on
 * ACTION_UP if the finger moved under 10 px vertically. Every event still reaches super, so
 * scrolling keeps working.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ClickableScrollView extends ScrollView {

	private OnClickListener listener;
	/**
	 * Starts at -1, before the first ACTION_DOWN has been seen.
	 */
	private int mTouchY=-1;
	public ClickableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}
	@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
			mTouchY=(int)ev.getY();
		}
		if ((ev.getAction() == MotionEvent.ACTION_UP)&&(listener != null)){
			if (Math.abs(mTouchY-ev.getY())<10)
				listener.onClick(this);
		}
		return super.dispatchTouchEvent(ev);
	}
}
