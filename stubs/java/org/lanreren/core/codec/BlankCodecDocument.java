// Stand-in for a document opened by a native decoder that is not available (DjVu, PDF): it has the
// page sizes read from the file, and every page renders blank (white).
package org.lanreren.core.codec;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

public class BlankCodecDocument implements CodecDocument
{
	private final List<int[]> pages;

	/** Each page as {width, height}. */
	public BlankCodecDocument(List<int[]> pages)
	{
		this.pages = pages;
	}

	@Override
	public int getPageCount()
	{
		return pages.size();
	}

	@Override
	public int getPageWidth(int pageIndex)
	{
		return pages.get(pageIndex)[0];
	}

	@Override
	public int getPageHeight(int pageIndex)
	{
		return pages.get(pageIndex)[1];
	}

	@Override
	public Bitmap renderPage(int pageIndex, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	@Override
	public void recycle()
	{
	}
}
