/*
 * Callbacks through which a Litres catalog section reaches the list showing it, for context,
 * navigation and refresh.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.content.Context;

import com.mitabex.ebookengine.file.eFile;

public interface ILitresListView {
	Context getContext();
	void setLitresRootAsCurrent();
	void updateLitresData(LitresCatalit catalit);
	void toUpDir();
	void selectLitresCategory(eFile file, boolean animation);
}
