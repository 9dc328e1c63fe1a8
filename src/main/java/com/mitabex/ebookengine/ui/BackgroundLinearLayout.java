/*
 * A LinearLayout that paints a resource background itself, either as a centered square or tiled,
 * as TheApp.RM().getBackgroundType() chooses. The drawable is loaded once and cached in
 * mMyBackground: draw loads it if needed, then super.draw runs onDraw, which paints it under the
 * children. The public static draw and onDraw take the cached drawable and return it, so any view
 * can reuse this painting by storing the returned value and passing it back on the next call.
 */
package com.mitabex.ebookengine.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mitabex.ebookengine.IResourceManager;
import com.mitabex.ebookengine.TheApp;

public class BackgroundLinearLayout extends LinearLayout
{
	private static final String LOG_TAG = "BackgroundLinearLayout";

	public BackgroundLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without a background or divider LinearLayout skips onDraw, which paints the background.
		setWillNotDraw(false);
	}

	private Drawable mMyBackground = null;

	@SuppressLint("WrongCall")
	@Override
	    public void onDraw(Canvas canvas) {
		// Passing the returned drawable back in means the resource is loaded only on the first
		// frame.
		this.mMyBackground = BackgroundLinearLayout.onDraw(BackgroundLinearLayout.this, canvas, this.mMyBackground, TheApp.RM().get_drawable_home_background());
	}

	@Override
	    public void draw(Canvas canvas)
	{
		// The drawable is loaded before super.draw, which calls onDraw to paint it.
		this.mMyBackground = BackgroundLinearLayout.draw(BackgroundLinearLayout.this, canvas, this.mMyBackground, TheApp.RM().get_drawable_home_background());
		super.draw(canvas);
	}

    @SuppressLint("WrongCall")
	public static Drawable onDraw(View view, Canvas canvas, Drawable mMyBackground, int resourceID)
	{
		return BackgroundLinearLayout.onDraw(view, canvas, mMyBackground, null, resourceID);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Drawable onDraw(View view, Canvas canvas, Drawable mMyBackground, Drawable bg, int resourceID) {
            // An explicit bg takes precedence over resourceID. The public overload passes null, so
            // it always loads from resourceID.
            if (mMyBackground == null)
            {
				if (bg != null)
					mMyBackground = bg;
				else
					mMyBackground = view.getContext().getResources().getDrawable(resourceID);
            }

		if (mMyBackground != null)
        {
			// Background types other than CENTER and TILE paint nothing, but the drawable is still
			// returned and cached.
			if (TheApp.RM().getBackgroundType() == IResourceManager.BackgroundType.CENTER)
			{
				// Square of the longer side, centered on the view
				final int MAX_SIZE_PIXELS = 0;
				int srcWidth = view.getWidth() + MAX_SIZE_PIXELS;
				int srcHeight = view.getHeight() + MAX_SIZE_PIXELS;
				int dX = 0;
				int dY = 0;
				int dend1 = 0, dend2 = 0, dbegin1 = 0, dbegin2 = 0;

				float ratio = (float)srcWidth / (float)srcHeight;
				// The square's side equals the longer side of the view and is centered on the
				// shorter axis, so the overflow is cut evenly on both ends. For a landscape
				// 800x600 view, dY = -400 + 300 = -100, giving bounds (0, -100, 800, 700). For a
				// portrait 600x800 view, dX = -100, giving bounds (-100, 0, 700, 800).
				if (ratio > 1)
				{
					dX = (srcWidth - MAX_SIZE_PIXELS) / 2;
					dY = (0 - dX) + (srcHeight - MAX_SIZE_PIXELS)/2;
					dbegin1 = 0;
					dbegin2 = dY;
					dend1 = srcWidth - MAX_SIZE_PIXELS;
					dend2 = dend1 + dbegin2;
				}
				else
				{
					dY = (srcHeight - MAX_SIZE_PIXELS) / 2;
					dX = (0 - dY) + (srcWidth - MAX_SIZE_PIXELS)/2;
					dbegin1 = dX;
					dbegin2 = 0;
					dend2 = srcHeight - MAX_SIZE_PIXELS;
					dend1 = dend2 + dbegin1;
				}

				mMyBackground.setBounds(dbegin1, dbegin2, dend1, dend2);
				mMyBackground.draw(canvas);
			}
			else if (TheApp.RM().getBackgroundType() == IResourceManager.BackgroundType.TILE)
			{
				int dX = 0;
				int dY = 0;
				int srcWidth = view.getWidth();
				int srcHeight = view.getHeight();
				int drawableWidth = mMyBackground.getIntrinsicWidth();
				int drawableHeight = mMyBackground.getIntrinsicHeight();

				// Tiles start at the top-left corner at the drawable's intrinsic size, and the
				// last column and row may extend past the edge. For example, a width of 500 with
				// 200-px tiles draws columns at x = 0, 200 and 400.
				for(int i = dX; i < srcWidth; i += drawableWidth)
				{
					for(int k = dY; k < srcHeight; k += drawableHeight)
					{
						mMyBackground.setBounds(i, k, i + drawableWidth, k + drawableHeight);
						mMyBackground.draw(canvas);
					}
				}
			}
        }

		return mMyBackground;
	}

    public static Drawable draw(View view, Canvas canvas, Drawable mMyBackground, int resourceID)
    {
		return draw(view, canvas, mMyBackground, null, resourceID);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Drawable draw(View view, Canvas canvas, Drawable mMyBackground, Drawable background, int resourceID)
	{
			if (mMyBackground == null)
			{
				if (background != null)
					mMyBackground = background;
				else
					mMyBackground = view.getContext().getResources().getDrawable(resourceID);
			}

		return mMyBackground;
	}
}
