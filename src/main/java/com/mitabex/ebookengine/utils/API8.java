/*
 * Provides array copy helpers that call java.util.Arrays on API 9 and later, and otherwise repeat
 * its copying with reflection and System.arraycopy; it also has a null-or-empty String test.
 */
package com.mitabex.ebookengine.utils;

import android.annotation.TargetApi;

import com.mitabex.ebookengine.TheApp;

import java.lang.reflect.Array;
import java.util.Arrays;

public class API8 {
	
	@TargetApi(9)
	@SuppressWarnings({ "unchecked", "rawtypes" }) /* To suppress warnings about casting to T[] below. */
    public static <T, U> T[] Arrays_copyOf(U[] original, int newLength, Class<? extends T[]> newType) {
		if(TheApp.isGingerbreadOrLater_9()) {			
        	return Arrays.copyOf(original, newLength, newType);
        }
		
        // A plain Object[] target is built directly; any other array type takes its component type
        // from newType through reflection. Only min(original.length, newLength) elements are
        // copied, so copying length 3 into 5 leaves the last two slots null, and copying 5 into 3
        // drops the tail.
        T[] copy = ((Object)newType == (Object)Object[].class)
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0,
                         Math.min(original.length, newLength));
        return copy;
    }
	
	@TargetApi(9)  
	public static <T> T[] Arrays_copyOf(T[] original, int newLength) {  
	    if(TheApp.isGingerbreadOrLater_9()) {			
	    	return Arrays.copyOf(original, newLength);
	    }
	    // The result keeps the runtime array type of original.
	    return (T[]) Arrays_copyOf(original, newLength, original.getClass());
	}
	
	@TargetApi(9)  
    public static <T> T[] Arrays_copyOfRange(T[] original, int from, int to) {  
        if(TheApp.isGingerbreadOrLater_9()) {			
        	return Arrays.copyOfRange(original, from, to);
        }
        return Arrays_copyOfRange(original, from, to, (Class<T[]>) original.getClass());
    }  
	
	@TargetApi(9)
	@SuppressWarnings({ "unchecked", "rawtypes" }) /* To suppress warnings about casting to T[] below. */
    public static <T, U> T[] Arrays_copyOfRange(U[] original, int from, int to, Class<? extends T[]> newType) {
		if(TheApp.isGingerbreadOrLater_9()) {			
        	return Arrays.copyOfRange(original, from, to, newType);
        }
		
        // Copying from 2 to 6 on a length-4 array gives a length-4 copy with two elements copied
        // and two null; a to below from throws IllegalArgumentException.
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        T[] copy = ((Object)newType == (Object)Object[].class)
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }
	
	@TargetApi(9)  
    public static byte[] Arrays_copyOfRange(byte[] original, int from, int to) {
		if(TheApp.isGingerbreadOrLater_9()) {			
        	return Arrays.copyOfRange(original, from, to);
        }
		
        // Follows the same range rule as the generic version, and slots past the end of original
        // stay zero.
        int newLength = to - from;
        if (newLength < 0)
            throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }  
	
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
