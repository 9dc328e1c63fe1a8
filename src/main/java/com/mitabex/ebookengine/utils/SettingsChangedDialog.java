/*
 * Declares an empty class with no fields or methods.
 */
package com.mitabex.ebookengine.utils;

public class SettingsChangedDialog {
}
