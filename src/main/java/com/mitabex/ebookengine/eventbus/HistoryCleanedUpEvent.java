package com.mitabex.ebookengine.eventbus;

/**
 * This event is sent when history was cleaned up.
 */
public class HistoryCleanedUpEvent {

	/**
	 * Immutable; the filename is stored exactly as passed.
	 */
	private final String m_filename;
	
	public HistoryCleanedUpEvent(String filename) {
		m_filename = filename;		
	}
	
	public String getFilename() {
		return m_filename;
	}

}
