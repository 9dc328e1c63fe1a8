/*
 * Holds a row's metadata as a string-to-string map and exposes map operations over it. The map is
 * either filled by an EntityInfoExtractor from an eFile or passed in directly. The extracting
 * constructor attaches the listener to the extractor after the first extract call.
 */
package com.mitabex.ebookengine.ui.itemview2;

import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.OnInfoChangedListener;
import com.mitabex.ebookengine.file.eFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ItemData {
	/**
	 * Subclasses can override this to request different info. Because the constructor calls it, an
	 * override runs before the subclass's own fields are initialized.
	 */
	protected EntityInfoExtractor createEntityInfoExtractor(eFile ef) {
		return new EntityInfoExtractor(ef, EntityInfoExtractor.WhatInfo.ALL_NO_FULL_COVER);
	}

	public ItemData(eFile ef, OnInfoChangedListener listener) {
		final EntityInfoExtractor extractor = createEntityInfoExtractor(ef);
		mInfo = extractor.extract().mInfo;
		extractor.setOnInfoChagedListener(listener);
	}

	public void clear() { mInfo.clear(); }
	public String get(String key) { return mInfo.get(key); }
	public boolean containsKey(String key) { return mInfo.containsKey(key); }
	public String put(String key, String value) { return mInfo.put(key, value); }
	public void putAll(ItemData another) { mInfo.putAll(another.mInfo); }
	public Set<String> keySet() { return mInfo.keySet(); }

	/**
	 * Returns the live map, not a copy, so changes made through it show up in this object.
	 */
	public final HashMap<String,String> asMap() { return mInfo; }

	public ItemData() {
		mInfo = new HashMap<String, String>();
	}

	public ItemData(Map<String, String> info) {
		// The cast requires a HashMap, so any other Map implementation throws ClassCastException.
		// The given map is shared, not copied.
		mInfo = (HashMap<String, String>)info;
	}

	@Override
	public String toString() {
		// Example: a single entry title→X gives "ItemData{(title:X),};", keeping the trailing
		// comma.
		String ret = "ItemData{";
		for (Map.Entry<String, String> x : mInfo.entrySet()) {
			ret += "(" + x.getKey() + ":" + x.getValue() + "),";
		}
		return ret + "};";
	}

	private HashMap<String,String> mInfo;
}
