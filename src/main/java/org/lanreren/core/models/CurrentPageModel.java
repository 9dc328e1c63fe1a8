/*
 * Holds the index of the shown page. It starts at -1, so the first setting of any valid index
 * notifies. An unchanged index reaches no listener; otherwise every listener is called in turn, in
 * the order it was added.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.CurrentPageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The index of the shown page; listeners hear of each change.
 */
public class CurrentPageModel
{
	private int currentPageIndex = -1;
	private final List<CurrentPageListener> listeners = new ArrayList<CurrentPageListener>();

	public void addEventListener(CurrentPageListener listener)
	{
		listeners.add(listener);
	}

	public void setCurrentPageIndex(int currentPageIndex)
	{
		if (this.currentPageIndex != currentPageIndex)
		{
			this.currentPageIndex = currentPageIndex;
			for (CurrentPageListener listener : listeners)
			{
				listener.currentPageChanged(currentPageIndex);
			}
		}
	}
}
