/*
 * Reports whether the metadata extraction queue has become empty or has gained entries.
 */
package com.mitabex.ebookengine.eventbus;

public class MetaInfoQueueStateEvent {
	public enum MetaInfoQueueState {EMPTY, NOT_EMPTY};
	private MetaInfoQueueState m_state;
	
	public MetaInfoQueueStateEvent(MetaInfoQueueState state) {
		m_state = state;
	}
	
	public MetaInfoQueueState getState() {
		return m_state;
	}
}
