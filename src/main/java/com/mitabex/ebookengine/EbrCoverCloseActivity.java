/*
 * Activity that plays a cover-close animation every time it starts. The static under-cover bitmap
 * and next file are set with static setters before the activity starts. When the animation
 * finishes, the bitmap is detached and recycled, and the next file is launched once. The start and
 * end runnables, and the under-cover ImageView, belong to each instance and should be set before
 * onStart runs.
 */
package com.mitabex.ebookengine;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.ui.animation.CoverCloseAnimation;
import com.mitabex.ebookengine.utils.MiscDraw;

/**
 * activity with cover-close animation on start activity
 */
public class EbrCoverCloseActivity extends EbrActivity {

    /**
     * Static, so the value is shared by all instances. This class owns the bitmap: it is recycled
     * when replaced or when the animation ends.
     */
    private static Bitmap sBitmapUnderCover = null;
    private static String sNextFile = null;

    private ImageView    mUnderCover = null;
    private Runnable     mOnStartAnimation = null;
    private Runnable     mOnEndAnimation = null;

    private static void recycleBitmapUnderCover() {
        if (sBitmapUnderCover != null) {
            if (!sBitmapUnderCover.isRecycled()) {
                MiscDraw.recycleBitmap(sBitmapUnderCover);
            }
            sBitmapUnderCover = null;
        }
    }


    /**
     * The previous bitmap is recycled first, so callers must stop using it once they hand over a
     * new one.
     */
    public static void setBitmapUnderCover(Bitmap bitmap) {
        recycleBitmapUnderCover();
        sBitmapUnderCover = bitmap;
    }

    protected void setUnderCoverView(ImageView view) {
        mUnderCover = view;
    }

    public static void setNextFile(String next) {
        sNextFile = next;
    }

    public void runOnStartAnimation(Runnable onStartAnimation) {
        mOnStartAnimation = onStartAnimation;
    }

    public void runOnEndAnimation(Runnable onEndAnimation) {
        mOnEndAnimation = onEndAnimation;
    }

    @Override
    protected void onStart() {
        // The bitmap is shown only when both the view and the bitmap are set.
        if (mUnderCover != null && sBitmapUnderCover != null) {
            mUnderCover.setScaleType(ImageView.ScaleType.FIT_XY);
            mUnderCover.setImageBitmap(sBitmapUnderCover);
        }
        View v = getMainView();
        TheApp.setCurrentView(v);
        CoverCloseAnimation.startAnimation(v,
                mOnStartAnimation, new Runnable() {
                    @Override
                    public void run() {

                        // The bitmap is detached from the ImageView before being recycled, so the
                        // view does not try to draw a recycled bitmap.
                        if (mUnderCover != null)  mUnderCover.setImageBitmap(null);
                        recycleBitmapUnderCover();
                        // The next file is launched once and then cleared, so a later start does
                        // not launch it again.
                        if (sNextFile != null) {
                            EntityMan.launch(EbrCoverCloseActivity.this, sNextFile);
                            sNextFile = null;
                        }
                        if (mOnEndAnimation != null) {
                            mOnEndAnimation.run();
                            // The end runnable runs once per registration. The start runnable is
                            // kept and is passed again on every start.
                            mOnEndAnimation = null;
                        }
                    }
                });


        super.onStart();

    }

}
