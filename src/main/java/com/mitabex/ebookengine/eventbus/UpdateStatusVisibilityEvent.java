/*
 * Event carrying one flag, set at construction, that says whether the status area is visible.
 */
package com.mitabex.ebookengine.eventbus;

public class UpdateStatusVisibilityEvent {
	private boolean mIsVisible;

	public UpdateStatusVisibilityEvent(boolean isVisible) {
		mIsVisible = isVisible;
	}

	public boolean isVisible() {
		return mIsVisible;
	}
}
