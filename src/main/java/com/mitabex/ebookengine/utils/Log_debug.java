/*
 * Thin wrappers over android.util.Log that log only when forceLog is set or TheApp.isTesting() is
 * true. forceLog starts true and nothing shown changes it. So every call logs, and the
 * short-circuit || means isTesting is never called.
 */
package com.mitabex.ebookengine.utils;

import android.util.Log;

import com.mitabex.ebookengine.TheApp;

public class Log_debug {
    private static boolean forceLog = true;

    public static void e(String tag, String msg) {
        if (forceLog || TheApp.isTesting()) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if (forceLog || TheApp.isTesting()) {
            Log.e(tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        if (forceLog || TheApp.isTesting()) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (forceLog || TheApp.isTesting()) {
            Log.w(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (forceLog || TheApp.isTesting()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Exception e) {
        if (forceLog || TheApp.isTesting()) {
            Log.d(tag, msg, e);
        }
    }
}
