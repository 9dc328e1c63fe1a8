/*
 * Receives the new index each time a page model reports a change.
 */
package org.lanreren.core.events;

public interface CurrentPageListener
{
	void currentPageChanged(int pageIndex);
}
