/*
 * Receives the new and the previous zoom whenever a zoom model changes.
 */
package org.lanreren.core.events;

public interface ZoomListener
{
	void zoomChanged(float newZoom, float oldZoom);
}
