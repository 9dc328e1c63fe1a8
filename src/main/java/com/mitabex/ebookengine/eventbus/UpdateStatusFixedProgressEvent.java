/*
 * Step progress such as "3 of 12" with an optional title. It fills a ProgressWidget and formats
 * the count and percentage text.
 */
package com.mitabex.ebookengine.eventbus;

import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.utils.API8;

public class UpdateStatusFixedProgressEvent {
	private String m_title;
	private int mCurrentPos;
	private int mOverallPos;

	public UpdateStatusFixedProgressEvent(String title, int currentPos, int overallPos) {
		m_title = title;
		mCurrentPos = currentPos;
		mOverallPos = overallPos;
	}

	public void setupProgress(ProgressWidget progressWidget) {
		// The maximum is the overall count minus one, so positions run from 0 to overall-1.
		progressWidget.setMaxPosition(mOverallPos-1);
		progressWidget.setPosition(mCurrentPos);
		progressWidget.invalidate();
	}

	public String getDescription1() {
		// A null or empty title yields an empty string.
		if (null != m_title && !API8.isEmpty(m_title)) {
			return m_title;
		}
		return "";
	}

	public String getDescription2() {
		// For example, current 3 and overall 12 give 3/12*100 = 25, so the text is "3/12 (25%)".
		int percent = Math.round((float) mCurrentPos * 1 / mOverallPos * 100);

		return String.format("%d/%d (%d%%)", mCurrentPos, mOverallPos, percent);
	}

	public int getOverallPos(){
		// Floored at 1; an overall of 0 returns 1.
		return Math.max(1, mOverallPos);
	}

	public int getCurrentPos(){
		return mCurrentPos;
	}

}
