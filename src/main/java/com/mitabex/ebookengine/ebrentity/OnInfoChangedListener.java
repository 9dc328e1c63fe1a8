/*
 * Callback that receives the file name and its freshly extracted metadata.
 */
package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

public interface OnInfoChangedListener {
	public void onInfoChanged(String filename, ItemData extractedInfo);
}
