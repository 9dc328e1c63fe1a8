/*
 * Draws a horizontal progress bar inside the view's padding: a 1-pixel outline, a half-transparent
 * fill up to the current position, and an opaque 2-pixel tick at each mark. Each setter stores its
 * value and calls invalidate, so the next onDraw repaints with the new state. toX maps positions
 * on the 0..maxPosition scale to pixels.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat progress bar over positions 0..max, with marks (e.g. bookmarks) drawn as ticks at
 * positions on the same scale. Night mode draws it white.
 */
public class ProgressWidget extends View {

	private final Paint paint = new Paint();
	/**
	 * Marks keep their insertion order, and duplicates are kept and drawn over one another.
	 */
	private final List<Integer> marks = new ArrayList<Integer>();
	private int maxPosition = 0;
	private int position = 0;
	private boolean nightMode = false;

	public ProgressWidget(Context context) {
		super(context);
	}

	public ProgressWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxPosition(int max) {
		maxPosition = max;
		invalidate();
	}

	public void setPosition(int pos) {
		position = pos;
		invalidate();
	}

	public void addMark(int pos) {
		marks.add(pos);
		invalidate();
	}

	public void clearMarks() {
		marks.clear();
		invalidate();
	}

	public void setNightMode(boolean on) {
		nightMode = on;
		invalidate();
	}

	/**
	 * A max of 0 or less has the single position 0, so the bar is full.
	 */
	private float toX(int pos, int width) {
		if (maxPosition <= 0) return width;
		// Positions are clamped to 0..maxPosition before scaling. With max 200 and width 300,
		// position 50 gives 75, and position 250 gives 300.
		return width * (float) Math.max(0, Math.min(pos, maxPosition)) / maxPosition;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();
		final int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn when the padding leaves no room.
		if (w <= 0 || h <= 0) return;
		// In day mode the color comes from the app's resources through the resource manager.
		final int color = nightMode ? Color.WHITE : getResources().getColor(TheApp.RM().get_color_main_color());
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		// Drawing to w - 1 and h - 1 keeps the 1-pixel stroke inside the area.
		canvas.drawRect(0, 0, w - 1, h - 1, paint);

		paint.setStyle(Paint.Style.FILL);
		// setAlpha comes after setColor because setColor also replaces the alpha.
		paint.setAlpha(0x80);
		canvas.drawRect(0, 0, toX(position, w), h, paint);

		paint.setAlpha(0xff);
		for (int mark : marks) {
			// Capped at w - 2 so a tick at the end stays inside: with width 300, x 300 becomes 298
			// and the tick covers 298..300.
			final float x = Math.min(toX(mark, w), w - 2);
			canvas.drawRect(x, 0, x + 2, h, paint);
		}
		canvas.restore();
	}
}
