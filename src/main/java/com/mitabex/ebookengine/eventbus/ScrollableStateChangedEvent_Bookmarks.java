/*
 * Same fields as ScrollableStateChangedEvent; a separate class lets Otto deliver it only to
 * bookmarks subscribers.
 */
package com.mitabex.ebookengine.eventbus;

public class ScrollableStateChangedEvent_Bookmarks {
	public final int currentPos;
	public final int posCount;
	public final int visibleCount;
	public final int scrollableId;

	public ScrollableStateChangedEvent_Bookmarks(int currentPos, int posCount, int visibleCount, int scrollableId) {
		this.currentPos = currentPos;
		this.posCount = posCount;
		this.visibleCount = visibleCount;
		this.scrollableId = scrollableId;
	}

}
