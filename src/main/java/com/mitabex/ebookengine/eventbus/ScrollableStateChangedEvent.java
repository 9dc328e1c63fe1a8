/*
 * Scroll position snapshot: current position, total count, visible count and scrollable id.
 */
package com.mitabex.ebookengine.eventbus;

public class ScrollableStateChangedEvent {
	public final int currentPos;
	public final int posCount;
	public final int visibleCount;
	public final int scrollableId;

	public ScrollableStateChangedEvent(int currentPos, int posCount, int visibleCount, int scrollableId) {
		this.currentPos = currentPos;
		this.posCount = posCount;
		this.visibleCount = visibleCount;
		this.scrollableId = scrollableId;
	}

}
