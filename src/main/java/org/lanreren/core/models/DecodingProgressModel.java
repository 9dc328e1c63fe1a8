/*
 * Keeps a running count of decodes in flight. increase and decrease each move it by one and pass
 * the new count to every listener at once. Each increase has to be matched by one decrease, or the
 * count never returns to 0.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.DecodingProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the pages being decoded and tells the listeners each time the count changes.
 */
public class DecodingProgressModel
{
	private int currentlyDecoding = 0;
	private final List<DecodingProgressListener> listeners = new ArrayList<DecodingProgressListener>();

	public void addEventListener(DecodingProgressListener listener)
	{
		listeners.add(listener);
	}

	public void increase()
	{
		currentlyDecoding++;
		dispatch();
	}

	public void decrease()
	{
		currentlyDecoding--;
		dispatch();
	}

	private void dispatch()
	{
		for (DecodingProgressListener listener : listeners)
		{
			listener.decodingProgressChanged(currentlyDecoding);
		}
	}
}
