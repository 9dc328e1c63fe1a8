/*
 * Callback for scroll state; HistoryView hands its EbrScrollBar to the list as one.
 */
package com.mitabex.ebookengine.ui;

public interface IOnScrollableStateChangedListener {
    void onScrollableStateChanged(int curItem, int nitems, int showing);
}
