/*
 * Contract for format-specific extractors that return a book's metadata as an ItemData.
 */
package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

public interface IMetaExtractor {
	public ItemData	extract();
}
