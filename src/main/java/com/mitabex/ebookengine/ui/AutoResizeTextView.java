package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.utils.Log_debug;

/**
 * An auto resizing TextView that shrinks its text size so the text fits
 * into the available area.
 */
public class AutoResizeTextView extends TextView 
{

	/**
	 * Default upper bound in pixels; the search sets the paint size directly.
	 */
	public static final float MAX_TEXT_SIZE = 50;

	private int mNormalTextColor;

	// Maximum text size the resizing starts from
	private float mMaxTextSize = MAX_TEXT_SIZE;

	// Interface for resize notifications
	public interface OnTextResizeListener {
		public void onTextResize(TextView textView, float oldSize, float newSize);
	}

	// Flag for text and/or size changes to force a resize
	private boolean mNeedsResize = false;

	// Text size that is set from code. This acts as a starting point for resizing
	private float mTextSize = getTextSize();

	// Specific spacing multiplier for the TextView instance
	private float mSpacingMult = 1.0f;

	// Specific spacing addition for the TextView instance
	private float mSpacingAdd = 0.0f;

	// Custom text resize listener. Used to notify when a resize occurs
	private OnTextResizeListener mTextResizeListener;

	protected boolean isSingleLine = false;

	protected int mMinTextSize = 12;

	// Initialize the AutoResizeTextView instance
	private void init(AttributeSet attrs) {
		// The resource value replaces the default of 12 as the lower bound for every search below.
		mMinTextSize = this.getContext().getResources().getInteger(R.integer.MIN_TEXT_SIZE);

		// Captured at construction so setEnabled can restore it after greying.
		mNormalTextColor = this.getCurrentTextColor();
		if (!this.isEnabled())
			this.setTextColor(Color.GRAY);
		else
			this.setTextColor(mNormalTextColor);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public void setMaxTextSize(float maxTextSize)
	{
		this.mMaxTextSize = maxTextSize;
	}

	public float getMaxTextSize()
	{
		return this.mMaxTextSize;
	}

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
								 final int before, final int after) {
		// Any text change schedules a resize on the next layout pass.
		mNeedsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	/**
	 * Register listener to receive resize notifications
	 */
	public void setOnResizeListener(OnTextResizeListener listener) {
		mTextResizeListener = listener;
	}

	/**
	 * Override the set line spacing to update our internal reference values
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		// Stored because getTextHeight builds its StaticLayout with these values, not the
		// TextView's own.
		super.setLineSpacing(add, mult);
		mSpacingMult = mult;
		mSpacingAdd = add;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		if (changed || mNeedsResize) {
			resizeText(right - left, bottom - top);
			// The paint already holds the resized value, and a setTextSize equal to the current size
			// has no effect; subtracting 0.001 px makes the call apply and rebuild the text layout.
			// This runs only after a resize, so the size drops by 0.001 px per resize.
			if (!mNeedsResize) {
				float ms = getTextSize() - 0.001F;
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, ms);
			}
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	public void forceAutoResize()
	{
		// Use when the size must be recomputed without a text or size change, for example after
		// setMaxTextSize.
		mNeedsResize = true;
		requestLayout();
	}

	/**
	 * Resize the text size with specified width and height
	 */
	private void resizeText(int width, int height) {
		// Two-step search on height: steps of 10 px down from mMaxTextSize until the text fits,
		// then back up 10 and down in steps of 2. With max 50 and min 12, if 30 is the first
		// coarse fit, the fine pass tries 38, 36, 34, 32, 30 and keeps the first that fits.
		CharSequence text = getText();
		// Do not resize if the view does not have dimensions or there is no
		// text
		if (text == null || text.length() == 0 || height <= 0 || width <= 0
				|| mTextSize == 0) {
			return;
		}

		// Get the text view's paint object
		TextPaint textPaint = getPaint();

		// Store the current text size
		float oldTextSize = textPaint.getTextSize();

		// Compound padding includes both padding and compound drawables, so only the text area is
		// measured.
		int textHeightFull = height - getCompoundPaddingBottom() - getCompoundPaddingTop();
		int textWidthFull = width - getCompoundPaddingLeft() - getCompoundPaddingRight();

		int iCounter = 0;
		float targetTextSizeFirst = mMaxTextSize;
		int textHeight = getTextHeight(text, textPaint, textWidthFull, targetTextSizeFirst);
		while (textHeight > textHeightFull && targetTextSizeFirst > mMinTextSize)
		{
			iCounter++;
			// Clamping lands the last step exactly on mMinTextSize; the loop stops there even if
			// the text still overflows.
			targetTextSizeFirst = Math.max(targetTextSizeFirst - 10, mMinTextSize);
			textHeight = getTextHeight(text, textPaint, textWidthFull, targetTextSizeFirst);
		}

		float targetTextSize = Math.min(targetTextSizeFirst + 10, mMaxTextSize + 2);
		// Until we either fit within our text view or we had reached our min
		// text size, incrementally try smaller sizes
		do
		{
			++iCounter;
			targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
			textHeight = getTextHeight(text, textPaint, textWidthFull,
					targetTextSize);
		}
		while (textHeight > textHeightFull && targetTextSize > mMinTextSize);
		Log_debug.d("resizeTextLoop", "Counting Height iterations=" + iCounter + " targetTextSize=" + targetTextSize + " text=" + text);

		// Single-line text must fit its whole width. Multi-line text only needs its longest word
		// to fit, since the height search already measured the wrapped lines.
		if (isSingleLine)
		{
			int iCounter2 = 0;
			float textWidthFirst = textPaint.measureText(text.toString());
			float targetTextSizeWITH = targetTextSize;
			while ((textWidthFirst > textWidthFull) && targetTextSizeWITH > mMinTextSize)
			{
				iCounter2++;
				targetTextSizeWITH = Math.max(targetTextSizeWITH - 10, mMinTextSize);
				textPaint.setTextSize(targetTextSizeWITH);
				textWidthFirst = textPaint.measureText(text.toString());
			}

			// Width searches can only lower the size found by the height search, never raise it.
			targetTextSize = Math.min(targetTextSize + 2, targetTextSizeWITH + 10);
			float textWidth = 0;
			do
			{
				++iCounter2;
				targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
				textPaint.setTextSize(targetTextSize);
				textWidth = textPaint.measureText(text.toString());
			}
			while ((textWidth > textWidthFull) && targetTextSize > mMinTextSize);

			Log_debug.d("resizeTextLoop", "Counting Width iterations=" + iCounter2 + " targetTextSize=" + targetTextSize + " text=" + text);
		}
		else
		{
			String textStr = text.toString();
			String textSt1 = findLongestWord(textStr);
			float textWidth = textPaint.measureText(textSt1);
			// The width search runs only when the longest word overflows at the height-derived
			// size.
			if (textWidth > textWidthFull)
			{
				// Until the longest word fits into the width,
				// iterate and lower text size
				int iCounterW = 0;
				float mmTextSize = targetTextSize;

				while (textWidth > textWidthFull && mmTextSize > mMinTextSize) {
					++iCounterW;
					mmTextSize = Math.max(mmTextSize - 10, mMinTextSize);

					textPaint.setTextSize(mmTextSize);
					textWidth = textPaint.measureText(textSt1);
				}

				targetTextSize = Math.min(targetTextSize, mmTextSize + 10);
				do {
					++iCounterW;
					targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);

					textPaint.setTextSize(targetTextSize);
					textWidth = textPaint.measureText(textSt1);
				}
				while (textWidth > textWidthFull && targetTextSize > mMinTextSize);

				Log_debug.d("resizeTextLoop", "Counting Width iterations=" + iCounterW + " targetTextSize=" + targetTextSize + " text=" + text);
			}
		}

		// Force the stored line spacing and apply the final text size
		setLineSpacing(mSpacingAdd, mSpacingMult);
		// Only the paint is updated here; onLayout then pushes the size through setTextSize.
		textPaint.setTextSize(targetTextSize);

		// Notify the listener if registered
		if (mTextResizeListener != null) {
			mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
		}

		// Reset force resize flag
		mNeedsResize = false;
	}

	/**
	 * Splits on single whitespace characters, so repeated spaces produce empty entries. Ties go to
	 * the later word because of <=; "ab cd e" gives "cd", and an empty phrase gives "".
	 */
	private String findLongestWord(String phrase)
	{
		String[] words = phrase.split("\\s");
		String longest = "";
		if (words.length > 0)
		{
			longest = words[0];
			for (int i = 0; i < words.length; i++)
			{
				if (longest.length() <= words[i].length())
				{
					longest = words[i];
				}
			}
		}
		return longest;
	}

	/**
	 * A non-positive width reports height 0, which always counts as fitting. The paint is left at
	 * textSize as a side effect.
	 */
	private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
		if (width <= 0)
			return 0;

		// Update the text paint object
		paint.setTextSize(textSize);

		StaticLayout staticLayout = new StaticLayout(
				source, paint, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult,
				mSpacingAdd, true);
		return staticLayout.getHeight();
	}

	/**
	 * Posted to the calling thread's Handler, so it runs after pending layout, once each view has
	 * resized. Every other view gets the smallest size in the group, and this view gets that size
	 * times corrector: sizes 30, 24, 28 with corrector 0.9 give 24 for the others and 21.6 here.
	 * Views are made visible afterwards, so callers can keep them hidden until sizes match.
	 */
	public void setMinTextSize(final AutoResizeTextView[] textviews, final float corrector)
	{
		Handler handler = new Handler();
		Runnable r = new Runnable()
		{
			public void run()
			{
				float mn = getTextSize();
				if (textviews != null)
				{
					for(AutoResizeTextView tv : textviews)
					{
						if (mn > tv.getTextSize())
							mn = tv.getTextSize();
					}

					for(AutoResizeTextView tv : textviews)
					{
						if (tv != AutoResizeTextView.this)
						{
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mn);
							tv.setLineSpacing(tv.mSpacingAdd, tv.mSpacingMult);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}

				AutoResizeTextView.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mn * corrector);
				AutoResizeTextView.this.setLineSpacing(mSpacingAdd, mSpacingMult);
				AutoResizeTextView.this.setVisibility(View.VISIBLE);
			}
		};
		handler.post(r);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (!enabled)
			this.setTextColor(Color.GRAY);
		else
			this.setTextColor(mNormalTextColor);
	}
}
