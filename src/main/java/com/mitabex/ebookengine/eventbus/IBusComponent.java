/*
 * Components that register and unregister themselves on a given ScopedBus.
 */
package com.mitabex.ebookengine.eventbus;

public interface IBusComponent {
	public void registerOnBus(ScopedBus scopedBus);
	public void unregisterOnBus(ScopedBus scopedBus);	
}
