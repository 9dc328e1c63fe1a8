/*
 * Throws AssertionError with the given message when a condition is false, unless the public
 * ENABLED flag has been cleared.
 */
package com.mitabex.ebookengine.utils;

public class Assertion {

    public static boolean ENABLED = true;

    public static void check(boolean assertion, String message) {
        if (Assertion.ENABLED && !assertion) {
            throw new AssertionError(message);
        }
    }
}
