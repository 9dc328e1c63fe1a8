/*
 * Base for a tab page view: a LinearLayout that PagedActivity registers on its scoped bus while
 * the tab is selected, and that receives the activity's destroy and activity-result callbacks.
 */
package com.mitabex.ebookengine.ui.paged_activity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mitabex.ebookengine.eventbus.IBusComponent;

public abstract class PagedTabContent extends LinearLayout implements IBusComponent {
	public PagedTabContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void onDestroy();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
