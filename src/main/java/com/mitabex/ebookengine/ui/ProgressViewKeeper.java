package com.mitabex.ebookengine.ui;

import android.view.View;
import android.widget.TextView;

/**
 * Holds the views of one book row with a buy button and a download progress.
 */
public class ProgressViewKeeper {
	public View itemRow;
	public AkuninButton btn;
	public ProgressWidget progress;
	public TextView progrDescr;
	public View freebook;
}
