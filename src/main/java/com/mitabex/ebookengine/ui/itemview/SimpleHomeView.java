/*
 * Base for home-screen item views, with a static cover cache of at most four bitmaps shared by
 * every instance. The cache is keyed by int and evicts the oldest inserted key first. One
 * EntityInfoExtractor is reused per view and requests all info except thumbnails.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;

import java.util.LinkedList;
import java.util.Queue;

public abstract class SimpleHomeView extends ItemViewBase {

	protected static final int hashHomeCoverCapacity = 4;
	/**
	 * Keys in insertion order; the head is the oldest.
	 */
	protected static Queue<Integer> hashQueue = new LinkedList<Integer>();
	protected static SparseArray<Bitmap> hashHomeCover = new SparseArray<Bitmap>(hashHomeCoverCapacity) {
		@Override
		public void put(int key, Bitmap value) {
			// When full, the oldest key is polled, its bitmap recycled and the entry removed
			// before the new one is added.
			if (size() >= hashHomeCoverCapacity) {
				int removeKey = hashQueue.poll();
				Log_debug.e("SimpleHomeView", "recycling key=" + removeKey);
				MiscDraw.recycleBitmap(get(removeKey));
				remove(removeKey);
			}
			super.put(key, value);
			hashQueue.add(key);
		}
	};

	public SimpleHomeView(Context context, eFile file, int layoutResId) {
		super(context, file, layoutResId);
	}
	
	@Override
	protected EntityInfoExtractor createEntityInfoExtractor(eFile file) {
		// Reuses the existing extractor by updating it rather than creating a new one.
		if (mEntityInfoExtractor == null)
			mEntityInfoExtractor = new EntityInfoExtractor(file, EntityInfoExtractor.WhatInfo.ALL_NO_THUMBNAIL);
		else
			mEntityInfoExtractor.update(file, EntityInfoExtractor.WhatInfo.ALL_NO_THUMBNAIL);
		return mEntityInfoExtractor;
	}
	
	public abstract void recycle();
}
