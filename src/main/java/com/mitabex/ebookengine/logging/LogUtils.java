/*
 * Thin static wrappers that forward a tag and message, optionally with a Throwable, to
 * android.util.Log at the matching level, plus a helper that returns a Throwable's stack trace as
 * a string.
 */
package com.mitabex.ebookengine.logging;

import android.util.Log;

public class LogUtils
{
    public static void e(String TAG, String loremIpsum) {
        Log.e(TAG,loremIpsum);
    }

    public static void w(String TAG, String loremIpsum) {
        Log.w(TAG,loremIpsum);
    }

    public static void i(String TAG, String loremIpsum) {
        Log.i(TAG,loremIpsum);
    }

    public static void d(String TAG, String loremIpsum) {
        Log.d(TAG,loremIpsum);
    }

    public static void v(String TAG, String loremIpsum) {
        Log.v(TAG,loremIpsum);
    }

    public static String getStackTraceString(Throwable e) {
        return Log.getStackTraceString(e);
    }
    public static void e(String TAG, String hello, Throwable e) {
        Log.e(TAG,hello,e);
    }
}
