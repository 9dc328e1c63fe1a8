/*
 * Bus event saying whether the status options should be visible.
 */
package com.mitabex.ebookengine.eventbus;

public class UpdateStatusOptionsVisibilityEvent {
	private boolean m_visible;
	
	public UpdateStatusOptionsVisibilityEvent(boolean visible) {
		m_visible = visible;
	}
	
	public boolean isVisible() {
		return m_visible;
	}
}
