/*
 * Holds the current zoom, starting at 1. On each real change it passes the new and old values to
 * every listener in the order they were added. Setting the same float value again notifies no one.
 */
package org.lanreren.core.models;

import org.lanreren.core.events.ZoomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The zoom of the shown page: 1 fits the page into the view.
 */
public class ZoomModel
{
	private float zoom = 1.0f;
	private final List<ZoomListener> listeners = new ArrayList<ZoomListener>();

	public void addEventListener(ZoomListener listener)
	{
		listeners.add(listener);
	}

	public float getZoom()
	{
		return zoom;
	}

	public void setZoom(float zoom)
	{
		if (this.zoom != zoom)
		{
			float oldZoom = this.zoom;
			this.zoom = zoom;
			for (ZoomListener listener : listeners)
			{
				listener.zoomChanged(zoom, oldZoom);
			}
		}
	}
}
