/*
 * Carries a book's reading position to a progress display. It is built either from a path, by
 * reading the entity's metadata for a title, or from an existing history item. It configures a
 * progress widget and formats two description lines from the item's current and overall positions.
 */
package com.mitabex.ebookengine.eventbus;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.API8;

import org.apache.commons.io.FilenameUtils;

public class UpdateStatusProgressEvent {
	private HistoryItem m_hitem;

	private String m_title;

	public UpdateStatusProgressEvent(String ebrPath) {
		eFile f = FileFactory.create(ebrPath);
		ItemData item = new EntityInfoExtractor(f).extract();
		m_hitem = new HistoryItem(item);
		m_title = item.get("book_title");
	}

	public UpdateStatusProgressEvent(HistoryItem historyItem) {
		m_hitem = historyItem;
	}

	public void setupProgress(ProgressWidget progress) {
		// The maximum is the overall count minus one, which matches the zero-based current
		// position.
		progress.setMaxPosition(m_hitem.getOverallPos() - 1);
		progress.setPosition(m_hitem.getCurrentPos());
		progress.invalidate();
	}

	public String getDescription1() {
		// Falls back to the file name when no title was extracted. The history-item constructor
		// never sets a title, so events built that way always fall back.
		if (m_title != null && !API8.isEmpty(m_title))
			return m_title;
		else
			return FilenameUtils.getName(m_hitem.getFilename());
	}

	public String getDescription2() {
		// Positions are zero-based. With current 4 and overall 10 the text is "5/10 (50%)", and an
		// overall of 0 is raised to 1 so the divisor stays at least 1.
		int current1based = m_hitem.getCurrentPos() + 1;
		int max = Math.max(1, m_hitem.getOverallPos());
		int percent = Math.round(current1based * 1f / max * 100);
		return String.format("%d/%d (%d%%)", current1based, max, percent);
	}

	public int getOverallPos() {
		return Math.max(1, m_hitem.getOverallPos());
	}

	public int getCurrentPos() {
		return m_hitem.getCurrentPos();
	}

	public String getTitle() {
		return m_title;
	}
}
