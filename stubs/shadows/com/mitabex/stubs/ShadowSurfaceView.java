/*
 * Surface callbacks fire from setFrame, so lockCanvas gives null until the view is laid out with a
 * positive size; the drawing bitmap it creates is kept in shared state until unlockCanvasAndPost
 * publishes it for dispatchDraw.
 */
package com.mitabex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the display's part of a SurfaceView, which Robolectric gives no surface: when the
 * view is laid out it reports surfaceCreated and surfaceChanged with its size, lockCanvas hands out
 * a canvas over a bitmap of that size, and the view draws the last posted bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends ShadowView {

    @RealObject
    private SurfaceView realView;

    private final Holder holder = new Holder();
    private Bitmap posted;
    private Bitmap drawing;
    private boolean created;

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = reflector(SurfaceViewReflector.class, realView).setFrame(left, top, right, bottom);
        int w = right - left, h = bottom - top;
        if (w > 0 && h > 0 && (changed || !created)) {
            if (!created) {
                created = true;
                for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) c.surfaceCreated(holder);
            }
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) c.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
        return changed;
    }

    /** A SurfaceView will not draw itself, so its parent calls dispatchDraw only: the posted picture goes there. */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        reflector(SurfaceViewReflector.class, realView).dispatchDraw(canvas);
        if (posted != null) canvas.drawBitmap(posted, 0, 0, null);
    }

    /** The picture last posted by unlockCanvasAndPost, or null. */
    public Bitmap getPostedBitmap() {
        return posted;
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        @Direct
        void dispatchDraw(Canvas canvas);
    }

    private class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();

        @Override public void addCallback(Callback callback) { if (!callbacks.contains(callback)) callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        /**
         * Ignored here, unlike Android, where a fixed size sets the surface buffer size;
         * lockCanvas always uses the view's size.
         */
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Null in this stub, whereas Android's SurfaceView holder returns a Surface object.
         */
        @Override public Surface getSurface() { return null; }

        @Override
        public Canvas lockCanvas() {
            if (!created) return null;
            drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing;
            realView.postInvalidate();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
