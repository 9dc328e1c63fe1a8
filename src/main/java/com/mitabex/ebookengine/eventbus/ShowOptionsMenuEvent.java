package com.mitabex.ebookengine.eventbus;

/**
 * Event with the item's view id. Goal to open the options menu for the selected item
 */
public class ShowOptionsMenuEvent {
	public final int mItemId;
	
	/**
	 * Stores the given id unchanged in mItemId.
	 */
	public ShowOptionsMenuEvent(int fileId) {
		mItemId = fileId;
	}
	
}
