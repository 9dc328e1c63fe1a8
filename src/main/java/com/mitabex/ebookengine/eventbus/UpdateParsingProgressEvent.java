/*
 * Parsing progress as a percentage. It fills a ProgressWidget on a fixed 0..100 scale and supplies
 * a localized title and a "NN%" label.
 */
package com.mitabex.ebookengine.eventbus;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.ProgressWidget;

public class UpdateParsingProgressEvent {

	private int mPercent;

	public UpdateParsingProgressEvent(int percents) {
		mPercent = percents;
	}

	public void setupProgress(ProgressWidget progressWidget) {
		progressWidget.setMaxPosition(100);
		progressWidget.setPosition(mPercent);
		progressWidget.invalidate();
	}

	public String getDescription1() {
		return TheApp.getContext().getString(TheApp.RM().get_string_fmt_loading_book());
	}

	public String getDescription2() {
		// For example, 42 gives "42%".
		return String.format("%d%%", mPercent);
	}
}
