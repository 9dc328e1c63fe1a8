/*
 * Progress event whose ratio is clamped into 0..1.
 */
package com.mitabex.ebookengine.eventbus;

public class MoveProgressEvent {
	// 0<= ratio <= 1
	private float m_ratio;
	
	public MoveProgressEvent(float ratio) {
		// For example, 1.3 becomes 1 and -0.2 becomes 0.
		m_ratio = Math.max(0, Math.min(ratio, 1));
	}
	
	public float getRatio() {
		return m_ratio;
	}
}
