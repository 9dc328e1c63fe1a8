/*
 * Draws a decorative frame around a LinearLayout from eight drawables: four corners at a fixed
 * size and four edges tiled along the sides. onLayout fixes the border thickness WIDTH and pads
 * the content by it. init loads any drawable that is still null. onDraw scales the edge tiles to
 * WIDTH and fits a whole number of them between the corners. Subclasses change the look by
 * overriding init and getWIDTH.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mitabex.ebookengine.TheApp;

public class BorderPatternLinearLayout extends LinearLayout {


    /**
     * These are protected so a subclass's init can fill them; init only loads a slot that is still
     * null.
     */
    protected Drawable sPatternLT = null;
    protected Drawable sPatternRT = null;
    protected Drawable sPatternLB = null;
    protected Drawable sPatternRB = null;
    protected Drawable sPatternL = null;
    protected Drawable sPatternR = null;
    protected Drawable sPatternT = null;
    protected Drawable sPatternB = null;
    /**
     * Border thickness in pixels, refreshed on every layout and zero until the first onLayout.
     */
    private int WIDTH;
    /**
     * hL is the height of one left or right tile and wT the width of one top or bottom tile, both
     * after scaling to WIDTH.
     */
    private int hL;
    private int wT;

    public BorderPatternLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Goes through the two-argument constructor, which already ran init, so the second call finds
     * every drawable loaded.
     */
    public BorderPatternLinearLayout(Context context) {
        this(context, null);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        init();
        // LinearLayout otherwise skips onDraw, and the border would never be painted.
        setWillNotDraw(false);
    }

    public enum PatternType {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        LEFT_TOP_small,
        RIGHT_TOP_small,
        LEFT_BOTTOM_small,
        RIGHT_BOTTOM_small,
        LEFT_small,
        RIGHT_small,
        TOP_small,
        BOTTOM_small;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        WIDTH = getWIDTH();

        // Padding is reset only when the layout changed, which keeps children inside the border,
        // e.g. 20 px on each side when the smaller display width is 800.
        if (changed) {
            setPadding(WIDTH, WIDTH, WIDTH, WIDTH);
        }
    }

    /**
     * With an 800 px minimum display width this gives 800/40 = 20; integer division drops any
     * remainder.
     */
    protected int getWIDTH() {
        return TheApp.getDisplayMinWidth()/40;
    }

    protected void init() {
        if (sPatternLT == null) {
            sPatternLT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT_TOP));
        }
        if (sPatternRT == null) {
            sPatternRT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT_TOP));
        }
        if (sPatternLB == null) {
            sPatternLB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT_BOTTOM));
        }
        if (sPatternRB == null) {
            sPatternRB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT_BOTTOM));
        }
        if (sPatternL == null) {
            sPatternL = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT));
        }
        if (sPatternR == null) {
            sPatternR = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT));
        }
        if (sPatternT == null) {
            sPatternT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.TOP));
        }
        if (sPatternB == null) {
            sPatternB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.BOTTOM));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Loads only the drawables that are still null.
        init();

        // pattern tile sizes scaled to the border width
        hL = WIDTH*sPatternL.getIntrinsicHeight()/sPatternL.getIntrinsicWidth();
        // Integer math keeps each tile's aspect ratio: WIDTH 20 and a 30x10 top tile give wT =
        // 20*30/10 = 60.
        wT = WIDTH*sPatternT.getIntrinsicWidth()/sPatternT.getIntrinsicHeight();


        // draw 4 corners
        sPatternLT.setBounds(0, 0, WIDTH, WIDTH);
        sPatternLT.draw(canvas);

        sPatternRT.setBounds(w-WIDTH, 0, w, WIDTH);
        sPatternRT.draw(canvas);

        sPatternLB.setBounds(0, h-WIDTH, WIDTH, h);
        sPatternLB.draw(canvas);

        sPatternRB.setBounds(w-WIDTH, h-WIDTH, w, h);
        sPatternRB.draw(canvas);

        // tile counts rounded, tiles stretched to fill the edges exactly
        float lenT = (float)(w-2*WIDTH);
        // Rounds to the nearest count. With w 500, WIDTH 20 and wT 60, lenT is 460 and 460/60 =
        // 7.67, so 8 tiles are stretched to 57.5 px each. An edge shorter than half a tile gives a
        // count of 0, and no tiles are drawn on it.
        int countT = (int)(lenT/wT + 0.5f);
        float WF_T = lenT/countT;
        float lenL = (float)(h-2*WIDTH);
        int countL = (int)(lenL/hL + 0.5f);
        float HF_L = lenL/countL;

        // draw top and bottom
        for (int i = 0; i < countT; i++) {
            // Each x is computed from i in float and then truncated, so rounding errors do not
            // pile up along the edge.
            int x = (int)(WIDTH + i*WF_T);
            sPatternT.setBounds(x, 0, (int)(x + WF_T), WIDTH);
            sPatternT.draw(canvas);
            sPatternB.setBounds(x, h-WIDTH, (int)(x + WF_T), h);
            sPatternB.draw(canvas);
        }

        // draw left and right
        for (int i = 0; i < countL; i++) {
            // The left and right edges share the same y runs, placed at x 0 and at w-WIDTH.
            int y = (int)(WIDTH + i*HF_L);
            sPatternL.setBounds(0, y, WIDTH, (int)(y + HF_L));
            sPatternL.draw(canvas);
            sPatternR.setBounds(w-WIDTH, y, w, (int)(y + HF_L));
            sPatternR.draw(canvas);
        }
    }
}
