/*
 * Keeps the bookmark corner image in step with the page. The constructor attaches the caller's
 * click listener. setBookmarkState then either hides the corner or shows it with one of four
 * drawables, chosen by bookmarked or not and by the night or day set. The last drawable id set is
 * cached, so the image is only replaced when the choice changes.
 */
package com.mitabex.ebookengine.ui;

import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.Log_debug;

public class Bookmarker {
	private ImageView mBookmarkCorner;
	/**
	 * Starts at -1 so the first visible call sets an image unless a drawable id equals -1.
	 */
	private int mLastBookmarkCornerState = -1; // remember last value to update state when it really needs to be updated
	
	public Bookmarker(ImageView bookmarkCorner, View.OnClickListener bookmarkClickListener) {
		mBookmarkCorner = bookmarkCorner;
		if (mBookmarkCorner != null)
			mBookmarkCorner.setOnClickListener(bookmarkClickListener);
	}
	
	public void setBookmarkState(boolean canHideBookmarkSign, boolean isBookmarked, boolean bookmarkHover, boolean isInfiniteGraphicsList) {
		Log_debug.d("Bookmarker", "setBookmark " + isBookmarked + " mLastBookmarkCornerState=" + mLastBookmarkCornerState);
		
		// does not make sense to update state when ImageView for Bookmark is not initialized
		if (mBookmarkCorner == null)
			return;

		// Hiding leaves the cached id as it is, so showing the corner again in the same state does
		// not reload the image, which the ImageView still holds.
		if (canHideBookmarkSign) {
			if (mBookmarkCorner != null)
				mBookmarkCorner.setVisibility(View.GONE);
		} else {
			if (mBookmarkCorner != null && mBookmarkCorner.getVisibility() == View.GONE) {
				mBookmarkCorner.setVisibility(View.VISIBLE);
			}

			// Example: isInfiniteGraphicsList true and isBookmarked false picks the night "off"
			// sign.
			int bookmarkstate = isInfiniteGraphicsList ?
				(isBookmarked ? TheApp.RM().get_drawable_bookmark_sign_night() : TheApp.RM().get_drawable_bookmark_sign_night_off()) :
				(isBookmarked ? TheApp.RM().get_drawable_bookmark_sign() : TheApp.RM().get_drawable_bookmark_sign_off()); 

			if (mLastBookmarkCornerState != bookmarkstate) {
				Log_debug.e("Bookmarker", "set " + bookmarkstate);
				mBookmarkCorner.setImageResource(bookmarkstate);
				mLastBookmarkCornerState = bookmarkstate;
			}
		}
	}
}
