package com.mitabex.ebookengine.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Contents of one sheet: a bitmap and a colour for each of its two sides. The
 * page owns the bitmaps it is given; CurlMesh uploads them as textures on the
 * GL thread and keeps them for a new upload after the GL context is lost.
 */
public class CurlPage {
	static final int SIDE_FRONT = 1;
	static final int SIDE_BACK = 2;

	private Bitmap mTextureFront;
	private Bitmap mTextureBack;
	private int mColorFront = Color.WHITE;
	private int mColorBack = Color.WHITE;
	/**
	 * Page index of the front side, -1 until a front texture is set.
	 */
	private int mPageNum = -1;
	private boolean mTexturesChanged = false;

	/**
	 * Sets the bitmap of one side. The previous bitmap of that side is
	 * recycled.
	 * 
	 * @param side
	 *            1 for the front, 2 for the back.
	 * @param pageIndex
	 *            index of the page the bitmap shows; kept for the front side.
	 */
	public synchronized void setTexture(Bitmap texture, int side, int pageIndex) {
		if (side == SIDE_FRONT) {
			if (mTextureFront != null && mTextureFront != texture)
				mTextureFront.recycle();
			mTextureFront = texture;
			mPageNum = pageIndex;
		} else if (side == SIDE_BACK) {
			if (mTextureBack != null && mTextureBack != texture)
				mTextureBack.recycle();
			mTextureBack = texture;
		}
		mTexturesChanged = true;
	}

	public synchronized int getPageNum() {
		return mPageNum;
	}

	/**
	 * Sets the colour of one side: it tints the side's texture, or fills the
	 * side when it has none.
	 * 
	 * @param side
	 *            1 for the front, 2 for the back.
	 */
	public synchronized void setColor(int color, int side) {
		if (side == SIDE_FRONT)
			mColorFront = color;
		else if (side == SIDE_BACK)
			mColorBack = color;
	}

	synchronized int getColor(int side) {
		return side == SIDE_FRONT ? mColorFront : mColorBack;
	}

	/**
	 * @return the bitmap of the side, or null when the side has none.
	 */
	synchronized Bitmap getTexture(int side) {
		Bitmap texture = side == SIDE_FRONT ? mTextureFront : mTextureBack;
		return texture == null || texture.isRecycled() ? null : texture;
	}

	synchronized boolean getTexturesChanged() {
		return mTexturesChanged;
	}

	synchronized void setTexturesChanged(boolean changed) {
		mTexturesChanged = changed;
	}

	synchronized void recycle() {
		if (mTextureFront != null)
			mTextureFront.recycle();
		if (mTextureBack != null)
			mTextureBack.recycle();
		mTextureFront = null;
		mTextureBack = null;
		mTexturesChanged = true;
	}
}
