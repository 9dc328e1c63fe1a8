/*
 * A LinearLayout that paints one drawable, fetched through TheApp.RM() when it is constructed, as
 * the largest centred square that fits the layout, underneath its child views.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mitabex.ebookengine.TheApp;

public class BackgroundImageView extends LinearLayout {
    private Drawable mDrawable;

    public BackgroundImageView(Context context) {
        super(context);
        init();
    }

    public BackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default, so without this flag the image would never be
        // painted.
        setWillNotDraw(false);
        mDrawable = getContext().getResources().getDrawable(TheApp.RM().treebook_get_drawable_octopus());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square's side is the shorter dimension: a 1000x600 layout gives side 600, left 200
        // and top 0, so the square spans x 200 to 800.
        int minWidth = Math.min(width, height);

        int left = (width - minWidth) / 2;
        int top = (height - minWidth) / 2;

        mDrawable.setBounds(left, top, left + minWidth, top + minWidth);
        mDrawable.draw(canvas);
    }
}
