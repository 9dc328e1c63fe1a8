/*
 * Abstract base for a screen view, giving subclasses pause, resume and activity-result hooks to
 * override; here every hook does nothing.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ScreenView extends LinearLayout {
	
	public ScreenView(Context context) {
		super(context);
	}

	public ScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
