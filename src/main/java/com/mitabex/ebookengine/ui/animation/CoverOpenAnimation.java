/*
 * Turns a cover view away about its left edge, from 0 to -90 degrees around the Y axis over one
 * second, and leaves it transparent; CoverCloseAnimation reverses this. startAnimation either runs
 * the animation and calls onFinish from its end listener, or calls onFinish at once when there is
 * no view or TheApp.isHoneycombOrLater_12() reports false.
 */
package com.mitabex.ebookengine.ui.animation;

import android.annotation.TargetApi;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mitabex.ebookengine.TheApp;

public class CoverOpenAnimation extends Animation {
    private static final String LOG_TAG = "CoverOpenAnimation";
    private static final long COVER_OPEN_DURATION = 1000;
    private View view;
    private CoverOpenAnimation(View view) {
        this.view = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
    @TargetApi(12)
    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation t) {
        int height = view.getHeight();
        view.setPivotX(0);
        // Pivot on the left edge at mid-height so the cover swings like a hinge.
        view.setPivotY(height / 2);
        float scale = view.getContext().getResources().getDisplayMetrics().density;
        view.setCameraDistance(5000f * scale);
        // Rotation follows the interpolated time: 0 degrees at the start, -45 at t=0.5 and -90 at
        // the end, when the cover stands edge-on.
        view.setRotationY(-interpolatedTime * 90f);
        // On the last frame the view is made transparent, which is the state CoverCloseAnimation
        // requires before it will animate.
        if (interpolatedTime == 1)
            view.setAlpha(0);
    }

    public static void startAnimation(View view, final Runnable onFinish) {
        if (view == null || !TheApp.isHoneycombOrLater_12()) {
            if (onFinish != null)
                onFinish.run();
        }
        else {
                    // Unlike the close animation, this one starts directly rather than through
                    // view.post, and does not check the current alpha.
                    CoverOpenAnimation coa = new CoverOpenAnimation(view);
                    coa.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (onFinish != null)
                                onFinish.run();
                        }
                    });
                    coa.setDuration(COVER_OPEN_DURATION);
                    view.startAnimation(coa);
                }
    }
}
