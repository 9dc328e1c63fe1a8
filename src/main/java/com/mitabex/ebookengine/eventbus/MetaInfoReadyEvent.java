/*
 * Carries a file name with its extracted metadata, posted once extraction for that file completes.
 */
package com.mitabex.ebookengine.eventbus;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

public class MetaInfoReadyEvent {
	private final String m_filename;
	private final ItemData m_info;	
	
	public MetaInfoReadyEvent(String filename, ItemData info) {
		m_filename = filename;
		m_info = info;
	}

	public String getFilename() {
		return m_filename;
	}

	public ItemData getInfo() {
		return m_info;
	}
}
