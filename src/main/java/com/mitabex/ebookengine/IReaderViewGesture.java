/*
 * Combines the reader view contract with Android's gesture, double-tap and scale-gesture listener
 * callbacks.
 */
package com.mitabex.ebookengine;

import android.view.GestureDetector;
import android.view.ScaleGestureDetector;

public interface IReaderViewGesture extends IReaderView, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {
}
