/*
 * Home-screen scope that singles out a first-rendered component. When resumed() runs with that
 * component set, it registers all other objects and skips the component's children.
 * resumedFirstRenderedObject() then lets the component register its own children.
 */
package com.mitabex.ebookengine.eventbus;

import java.util.Iterator;

public class ScopedBusHomeScreen extends ScopedBus {
	private IBusComponentHomeScreen mFirstRendered = null;

	public void setFirstRenderedObject(IBusComponentHomeScreen firstRenderedObject) {
		mFirstRendered = firstRenderedObject;
	}

	public boolean isFirstRenderedObjectEmpty() {
		return mFirstRendered == null;
	}

	/**
	 * Has no effect while no first-rendered component is set.
	 */
	public synchronized void resumedFirstRenderedObject() {
		if (mFirstRendered != null) {
			active = true;
			mFirstRendered.registerOnBus(this);
		}
	}

	@Override
	public synchronized void register(Object object) {
		if (!objects.contains(object)) {
			objects.add(object);
		}

		if (active) {
			try {
				bus.register(object);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void resumed() {
		active = true;

		if (mFirstRendered == null) {
			super.resumed();
		}
		else {
			Iterator<Object> i = objects.iterator();
			while (i.hasNext()) {
				Object v = i.next();
				// Children are left for the component to register through
				// resumedFirstRenderedObject().
				if (!mFirstRendered.isYourChild(v)) {
					try {
						bus.register(v);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
