/*
 * Picks the Dictionary implementation from TheApp.DEVICE_TYPE and returns a new instance on every
 * call.
 */
package com.mitabex.ebookengine.dictionary;

import com.mitabex.ebookengine.TheApp;

public class DictionaryFactory {

	private DictionaryFactory() {}

	static public Dictionary getDictionary() {
		switch ( TheApp.DEVICE_TYPE ) {
			case devices:
				return new DictionaryRO();
			default:
				return new DictionaryAssets();
		}
	}


}
