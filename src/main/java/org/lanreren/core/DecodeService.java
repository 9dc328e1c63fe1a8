package org.lanreren.core;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

/**
 * Opens a document and renders its pages off the main thread.
 */
public interface DecodeService
{
	void setContentResolver(ContentResolver contentResolver);

	/**
	 * The view whose thread receives the decoded pages.
	 */
	void setContainerView(View containerView);

	/**
	 * @throws RuntimeException if the document can not be opened.
	 */
	void open(Uri fileUri);

	int getPageCount();

	int getPageWidth(int pageIndex);

	int getPageHeight(int pageIndex);

	/**
	 * Renders a page in the background; the callback runs on the container view's thread.
	 */
	void decodePage(int pageIndex, int width, int height, DecodeCallback decodeCallback);

	void recycle();

	interface DecodeCallback
	{
		void decodeComplete(int pageIndex, Bitmap bitmap);
	}
}
