/*
 * Wraps the platform Base64 codec with the URL-safe alphabet and no line wrapping. The rejection
 * of malformed input is turned into the checked Base64DecoderException.
 */
package com.mitabex.ebookengine.utils;

/**
 * Web-safe Base64 ('-' and '_', no line breaks) on top of android.util.Base64.
 */
public class Base64 {

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		// Without padding, one byte encodes to two characters instead of four ending in "==".
		if (!doPadding) flags |= android.util.Base64.NO_PADDING;
		return android.util.Base64.encodeToString(source, flags);
	}

	/**
	 * Padding is optional.
	 */
	public static byte[] decodeWebSafe(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// The platform's unchecked IllegalArgumentException becomes a checked exception,
			// keeping its message.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
