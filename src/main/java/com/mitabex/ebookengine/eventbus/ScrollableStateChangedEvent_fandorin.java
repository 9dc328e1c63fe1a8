/*
 * Same fields as ScrollableStateChangedEvent; a separate class lets Otto deliver it to subscribers
 * of this type alone.
 */
package com.mitabex.ebookengine.eventbus;

public class ScrollableStateChangedEvent_fandorin {
  public final int currentPos;
  public final int posCount;
  public final int visibleCount;
  public final int scrollableId;

  public ScrollableStateChangedEvent_fandorin(int currentPos, int posCount, int visibleCount, int scrollableId) {
    this.currentPos = currentPos;
    this.posCount = posCount;
    this.visibleCount = visibleCount;
    this.scrollableId = scrollableId;
  }

}
