/*
 * Progress text event that can be turned into a plain status-text event carrying the same string.
 */
package com.mitabex.ebookengine.eventbus;

public class UpdateStatusProgressTextEvent {
	private String m_text;

	public UpdateStatusProgressTextEvent(String text) {
		m_text = text;
	}

	public String getText() {
		return m_text;
	}

	public UpdateStatusTextEvent getUpdateStatusTextEvent() {
		return new UpdateStatusTextEvent(m_text);
	}
}
