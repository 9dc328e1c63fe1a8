/*
 * Logs messages through Log_debug under the tag "ShareLog", at info level for plain messages and
 * at error level with the exception attached.
 */
package com.mitabex.ebookengine.utils;

public class ShareLog {
	private static final String TAG = "ShareLog";

	public static void LOG(String msg) {
		Log_debug.i(TAG, msg);
	}

	public static void LOG(String msg, Exception e) {
		Log_debug.e(TAG, msg, e);
	}
}
