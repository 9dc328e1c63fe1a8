/*
 * A single-line AutoResizeTextView. Setting isSingleLine makes the parent's resize fit the
 * measured width of the whole text rather than the longest word, and setSingleLine keeps the text
 * on one line.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

public class AutoResizeTextViewSingleLine extends AutoResizeTextView
{
	public AutoResizeTextViewSingleLine(Context context) {
		this(context, null);
		init(null);
	}

	public AutoResizeTextViewSingleLine(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(attrs);
	}

	public AutoResizeTextViewSingleLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs)
	{
		//one line
        isSingleLine = true;
		this.setSingleLine();
	}
}
