/*
 * An Animation that feeds TreeCanvas.animate a progress value running from 0 to 100 over 2000 ms.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

public class TreeAnimation extends Animation {
    private TreeCanvas mTreeCanvas;
    private int        mStart;
    private int        mEnd;

    public TreeAnimation(TreeCanvas treeCanvas) {
        mTreeCanvas = treeCanvas;
        mStart = 0;
        mEnd = 100;

        setInterpolator(new OvershootInterpolator());
        setDuration(2000);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // OvershootInterpolator runs past 1 before settling, so values briefly exceed 100. An
        // interpolated time of 1.1 gives 110, and the int cast drops any fraction.
        mTreeCanvas.animate((int) (mStart + (mEnd - mStart) * interpolatedTime));
    }
}
