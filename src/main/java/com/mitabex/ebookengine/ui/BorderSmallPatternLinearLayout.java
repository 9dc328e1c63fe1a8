/*
 * Smaller version of the pattern border: it loads the _small drawables and uses a thinner border,
 * a sixtieth of the smaller display width. All layout, padding and tiling are reused from
 * BorderPatternLinearLayout.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mitabex.ebookengine.TheApp;

public class BorderSmallPatternLinearLayout extends BorderPatternLinearLayout {

    /**
     * Only the inflation signature is declared, so code that builds it directly must pass an
     * AttributeSet or null.
     */
    public BorderSmallPatternLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The superclass constructor's init call reaches this override, so the small drawables fill
     * the null slots first and the default patterns are never loaded. The same dispatch applies to
     * the init call in onDraw.
     */
    @Override
    protected void init() {
        if (sPatternLT == null) {
            sPatternLT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT_TOP_small));
        }
        if (sPatternRT == null) {
            sPatternRT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT_TOP_small));
        }
        if (sPatternLB == null) {
            sPatternLB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT_BOTTOM_small));
        }
        if (sPatternRB == null) {
            sPatternRB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT_BOTTOM_small));
        }
        if (sPatternL == null) {
            sPatternL = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.LEFT_small));
        }
        if (sPatternR == null) {
            sPatternR = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.RIGHT_small));
        }
        if (sPatternT == null) {
            sPatternT = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.TOP_small));
        }
        if (sPatternB == null) {
            sPatternB = getResources().getDrawable(TheApp.RM().get_drawable_border_pattern(PatternType.BOTTOM_small));
        }
    }

    @Override
    protected int getWIDTH() {
        // With an 800 px minimum width this gives 800/60 = 13, against 20 for the base class.
        return TheApp.getDisplayMinWidth()/60;
    }
}
