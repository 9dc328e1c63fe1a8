/*
 * Wraps a web-view entry as an online list item. The constructor hands its fields to the shared
 * base, with no sixth value, unread set and new cleared. The item reports the FACEBOOK feed type
 * and no image.
 */
package com.mitabex.ebookengine.online.webview;

import com.mitabex.ebookengine.online.DataKeeper;
import com.mitabex.ebookengine.online.FeedType;
import com.mitabex.ebookengine.online.OnlineListItemData;

public class WebViewListItemData extends OnlineListItemData {
	
	public WebViewListItemData(DataKeeper mDataKeeper, int index, String id,
			String title, String publishedDateFormated) {
		super(
				mDataKeeper, 
				index, 
				id, 
				title,
				publishedDateFormated,
				null, 
				true, 
				false);
	}

	@Override
	public FeedType getFeedType() {
		return FeedType.FACEBOOK;
	}
	
	@Override
	public String getImageSrcUrl() {
		return null;
	}
}
