package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

/**
 * For files of no known kind: no metadata.
 */
public class MetaExtractorEmpty implements IMetaExtractor {

	@Override
	public ItemData extract() {
		return new ItemData();
	}
}
