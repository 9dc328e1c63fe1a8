/*
 * Event carrying a current and a maximum volume level, stored as given with no range checks.
 */
package com.mitabex.ebookengine.eventbus;

public class UpdateVolumeEvent {
	private int m_cur;
	private int m_max;

	public UpdateVolumeEvent(int cur, int max) {
		m_cur = cur;
		m_max = max;
	}

	public int getCurrentVolume() {
		return m_cur;
	}

	public int getMaxVolume() {
		return m_max;
	}
}
