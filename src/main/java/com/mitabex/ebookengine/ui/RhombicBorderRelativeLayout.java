/*
 * Draws a border of rhombus tiles around a RelativeLayout and pads its children inside that
 * border. The constructors pick a grid of WIDTH_COUNT by HEIGHT_COUNT cells from the current
 * orientation. onLayout sizes the padding from that grid and drops the cached tile when the bounds
 * change. onDraw then rebuilds the tile at cell size if needed and stamps it along the four edges.
 * The grid counts and the scaled tile are static, so all instances of this class share them.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.MiscDraw;

public class RhombicBorderRelativeLayout extends RelativeLayout {

	private static final int WIDTH_COUNT_PORTRET = 42;
	private static final int HEIGHT_COUNT_PORTRET = 32;
	private static final int WIDTH_COUNT_LANDSCAPE = 42;
	private static final int HEIGHT_COUNT_LANDSCAPE = 20;
	/**
	 * Set by init from the orientation; being static, the last constructed instance decides them
	 * for every instance.
	 */
	private static int WIDTH_COUNT;
	private static int HEIGHT_COUNT;
	private Paint mPaint;
	/**
	 * Rhombus scaled to one grid cell, shared by all instances; null until the next onDraw builds
	 * it.
	 */
	private static Bitmap sRhombus;

	public RhombicBorderRelativeLayout(Context context) {
		this(context, null);
		init(context, null);
	}

	public RhombicBorderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (TheApp.isLandscapeOrientation()) {
			WIDTH_COUNT = WIDTH_COUNT_LANDSCAPE;
			HEIGHT_COUNT = HEIGHT_COUNT_LANDSCAPE;
		} else {
			WIDTH_COUNT = WIDTH_COUNT_PORTRET;
			HEIGHT_COUNT = HEIGHT_COUNT_PORTRET;
		}
		// ViewGroups skip onDraw by default; without this the border never paints.
		setWillNotDraw(false);
		mPaint = new Paint();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed) {

			// One and a half cells, so children clear the one-cell border; a 640 px tall portrait
			// view gives 640 / 32 * 1.5 = 30 px at the top and bottom.
			int lPadding = (int) ((float) getWidth() / WIDTH_COUNT * 1.5f);
			int tPadding = (int) ((float) getHeight() / HEIGHT_COUNT * 1.5f);
			setPadding(lPadding, tPadding, lPadding, tPadding); // l t r b

			// New bounds change the cell size, so the old tile is recycled and onDraw scales a
			// fresh one.
			if (sRhombus != null) {
				MiscDraw.recycleBitmap(sRhombus);
				sRhombus = null;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		float xStep = (float) getWidth() / WIDTH_COUNT;
		float yStep = (float) getHeight() / HEIGHT_COUNT;

		if (sRhombus == null) {
			Bitmap preScaledBitmap = BitmapFactory.decodeResource(
					TheApp.getContext().getResources(), TheApp.RM().get_drawable_rhombus());
			Matrix matrix = new Matrix();
			// Maps the source bitmap onto exactly one cell: an 840 px width with a 40 px source
			// gives 840 / 40 / 42 = 0.5.
			float scaleX = 1.0f * getWidth() / preScaledBitmap.getWidth()
					/ WIDTH_COUNT;
			float scaleY = 1.0f * getHeight() / preScaledBitmap.getHeight()
					/ HEIGHT_COUNT;
			matrix.postScale(scaleX, scaleY);
			sRhombus = Bitmap.createBitmap(preScaledBitmap, 0, 0,
					preScaledBitmap.getWidth(), preScaledBitmap.getHeight(),
					matrix, true);
			// createBitmap can hand back the source itself when no scaling is needed, so the
			// source is recycled only when a separate bitmap came back.
			if (!sRhombus.equals(preScaledBitmap)) {
				MiscDraw.recycleBitmap(preScaledBitmap);
			}
		}

		// Top and bottom rows cover every column, corners included.
		for (int i = 0; i < WIDTH_COUNT; i++) {
			canvas.drawBitmap(sRhombus, xStep * i, 0, mPaint);
			canvas.drawBitmap(sRhombus, xStep * i, getHeight() - yStep, mPaint);
		}
		// Side columns skip the first and last rows, which the top and bottom rows already fill;
		// in portrait, with 32 rows, this draws rows 1 to 30.
		for (int j = 1; j < HEIGHT_COUNT - 1; j++) {
			canvas.drawBitmap(sRhombus, 0, yStep * j, mPaint);
			canvas.drawBitmap(sRhombus, getWidth() - xStep, yStep * j, mPaint);
		}
	}
}
