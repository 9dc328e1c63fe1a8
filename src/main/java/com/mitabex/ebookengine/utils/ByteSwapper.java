/*
 * Reverses the byte order of shorts, ints, longs, floats and doubles, either one value at a time
 * or in place across an array; float and double values are swapped through their raw bit patterns.
 */
package com.mitabex.ebookengine.utils;

public class ByteSwapper {
	
	public static void swap(short [] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = swap(array[i]);
		}
	}
	
	public static float swap (float value) {
		// floatToIntBits maps every NaN to one canonical pattern, so NaN payload bits are not kept
		// by the swap.
		int intValue = Float.floatToIntBits(value);
		intValue = swap(intValue);
		return Float.intBitsToFloat(intValue);
	}
	
	public static double swap (double value) {
		long longValue = Double.doubleToLongBits(value);
		longValue = swap(longValue);
		return Double.longBitsToDouble(longValue);
	}
	
	public static void swap(int [] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = swap(array[i]);
		}
	}
	
	public static void swap(long [] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = swap(array[i]);
		}
	}
	
	public static void swap(float [] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = swap(array[i]);
		}
	}
	
	public static void swap(double [] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = swap(array[i]);
		}
	}

	public static int swap (int value)
	{
		// Each byte is shifted down and masked to 0-255, then shifted to the mirrored position, so
		// 0x11223344 becomes 0x44332211.
		int b1 = (value >>  0) & 0xff;
		int b2 = (value >>  8) & 0xff;
		int b3 = (value >> 16) & 0xff;
		int b4 = (value >> 24) & 0xff;

		return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
	}

	public static long swap (long value)
	{
		long b1 = (value >>  0) & 0xff;
		long b2 = (value >>  8) & 0xff;
		long b3 = (value >> 16) & 0xff;
		long b4 = (value >> 24) & 0xff;
		long b5 = (value >> 32) & 0xff;
		long b6 = (value >> 40) & 0xff;
		long b7 = (value >> 48) & 0xff;
		long b8 = (value >> 56) & 0xff;

		return b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32
			| b5 << 24 | b6 << 16 | b7 << 8 | b8 << 0;
	}

	public static short swap (short value)
	{
		// The mask drops the sign bits that >> spreads in from a negative short; 0x1234 becomes
		// 0x3412.
		int b1 = (value >> 0) & 0xff;
		int b2 = (value >> 8) & 0xff;

		return (short)(b1 << 8 | b2 << 0);
	}
}
