package org.lanreren.core.codec;

import android.graphics.Bitmap;

/**
 * An open document: its pages, their sizes, and the rendering of a page into a bitmap.
 */
public interface CodecDocument
{
	int getPageCount();

	int getPageWidth(int pageIndex);

	int getPageHeight(int pageIndex);

	Bitmap renderPage(int pageIndex, int width, int height);

	void recycle();
}
