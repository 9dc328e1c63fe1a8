/*
 * Adds isYourChild, which ScopedBusHomeScreen uses to skip the component's own objects.
 */
package com.mitabex.ebookengine.eventbus;

public interface IBusComponentHomeScreen extends IBusComponent {
	public boolean isYourChild(Object object);	
}
