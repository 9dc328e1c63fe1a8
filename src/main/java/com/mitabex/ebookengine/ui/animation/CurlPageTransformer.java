/*
 * Gives a ViewPager a page-turn effect: the page leaving to the left rotates about its left edge
 * while staying in place, the page arriving from the right stays fixed beneath it, and pages a
 * full width or more away are hidden with their transforms reset. The pivot is set for every page,
 * but the camera distance only for the turning page.
 */
package com.mitabex.ebookengine.ui.animation;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

@TargetApi(12)
public class CurlPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();
        view.setPivotX(0);
        view.setPivotY(pageHeight/2);
        if (position <= -1.0f) {
            // [-Infinity,-1]
            // This page is way off-screen to the left.
            view.setAlpha(0);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setRotationY(0);
        }
        else if (position < 0) {
            // [-1,0]
            // Curl the page around its left edge
            float scale = view.getContext().getResources().getDisplayMetrics().density;
            view.setCameraDistance(5000f * scale);
            view.setAlpha(1);
            // Rotation follows the offset, e.g. position -0.5 gives -45 degrees and -1 gives -90;
            // the translation of pageWidth*(-position) cancels the pager's own shift so the page
            // turns in place.
            view.setRotationY(90f*position);
            view.setTranslationX(pageWidth*(-position));
        }
        else if (position < 1) {
            // [0 - 1]
            view.setAlpha(1);
            // Translating by -position*pageWidth holds the incoming page still under the turning
            // one, e.g. position 0.5 with width 800 gives -400.
            view.setTranslationX(pageWidth*(-position));
            view.setScaleX(1);
            view.setScaleY(1);
            view.setRotationY(0);
        }
        else {
            // [1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setRotationY(0);
        }
    }

}
