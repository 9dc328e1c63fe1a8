/*
 * Event carrying a text string, returned unchanged by its getter.
 */
package com.mitabex.ebookengine.eventbus;

public class UpdateStatusTextEvent {
	private String m_text;

	public UpdateStatusTextEvent(String text) {
		m_text = text;
	}

	public String getText() {
		return m_text;
	}
}
