/*
 * Swings a hidden cover view back into place like a closing book cover, turning it about its left
 * edge from -90 to 0 degrees around the Y axis over one second. startAnimation either calls the
 * caller's callbacks directly, with no animation, or posts the animation to the view, whose
 * listener relays start and end to onStart and onFinish.
 */
package com.mitabex.ebookengine.ui.animation;

import android.annotation.TargetApi;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mitabex.ebookengine.TheApp;

public class CoverCloseAnimation extends Animation {
    private static final String LOG_TAG = "CoverCloseAnimation";
    private static final long COVER_CLOSE_DURATION = 1000;
    private View view;

    // For usage in startAnimation() only
    private CoverCloseAnimation(View view) {
        this.view = view;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @TargetApi(12)
    @Override
    protected void applyTransformation(float interpolatedTime,  Transformation t) {
        // At the first frame the cover is made visible again, since CoverOpenAnimation leaves it
        // at alpha 0.
        if (interpolatedTime == 0)
            view.setAlpha(1);
        int height = view.getHeight();
        view.setPivotX(0);
        // Pivot on the left edge at mid-height so the view turns like a hinged cover; it is
        // recomputed each frame from the current height.
        view.setPivotY(height / 2);
        float scale = view.getContext().getResources().getDisplayMetrics().density;
        // Camera distance grows with screen density, e.g. 10000 at density 2.
        view.setCameraDistance(5000f * scale);
        // Rotation runs from -90 degrees at t=0 to 0 at t=1; at t=0.5 it is -45.
        view.setRotationY(-(1 - interpolatedTime) * 90f);
    }

    public static void startAnimation(View view, final Runnable onStart, final Runnable onFinish) {
        // When TheApp.isHoneycombOrLater_12() reports false, no animation runs: onStart and then
        // onFinish are called at once.
        if (!TheApp.isHoneycombOrLater_12()) {
            if (onStart != null)
                onStart.run();
            if (onFinish != null)
                onFinish.run();
        }
        else
            startAnimationInHoneycombOrLater(view, onStart, onFinish);
    }

    // Should be called only on Honeycomb or later!
    @TargetApi(11)
    private static void startAnimationInHoneycombOrLater(final View view, final Runnable onStart, final Runnable onFinish) {
        // Only a view at alpha 0 is animated; a null or already visible view just gets both
        // callbacks immediately, so callers still receive onFinish.
        if (view == null || view.getAlpha() != 0) {
            if (onStart != null)
                onStart.run();
            if (onFinish != null)
                onFinish.run();
            return;
        }

        // Creating and starting the animation is posted to the view's queue, so it runs on the UI
        // thread after work already queued there.
        view.post(new Runnable() {
            public void run() {
                CoverCloseAnimation cca = new CoverCloseAnimation(view);
                cca.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (onStart != null)
                            onStart.run();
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
                cca.setDuration(COVER_CLOSE_DURATION);
                view.startAnimation(cca);
                view.getParent().requestLayout(); // START ANIMATION
            }

        });
    }
}
