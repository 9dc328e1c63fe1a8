/*
 * Holds memory hooks, of which only gcAfterOOM acts, by calling System.gc, plus a lag timer:
 * LogLagStart stamps the time, and each LogLag logs the milliseconds since the last stamp and
 * restarts the stamp.
 */
package com.mitabex.ebookengine.utils;

public class MemoryUtils {
    public static void gc() {
    }

    public static void gcAfterOOM() {
        System.gc();
    }

    public static void gcOnClose() {
    }

    public static void start() {

    }

    private static long time;

    public static void LogLagStart(String s) {
        Log_debug.e("LogLag", "Start " + s);
        time = System.currentTimeMillis();
    }

    public static void LogLag(String s) {
        Log_debug.e("LogLag", s + " time=" + (System.currentTimeMillis() - time));
        time = System.currentTimeMillis();
    }
}
