/*
 * Wraps the shared Otto bus with a remembered set of subscribers. paused() unregisters them all
 * but keeps the set, and resumed() registers them again. While inactive, register() only records
 * the object.
 */
package com.mitabex.ebookengine.eventbus;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScopedBus {
	protected final Bus bus = BusProvider.getInstance();
	protected final Set<Object> objects = new HashSet<Object>();
	protected boolean active = false;

	public ScopedBus() {
	}

	/**
	 * Runtime exceptions from Otto are printed and swallowed here and in the other methods.
	 */
	public synchronized void register(Object object) {
		objects.add(object);
		if (active) {
			try {
				bus.register(object);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void unregister(Object object) {
		if (objects.remove(object)) {
			if (active) {
				try {
					bus.unregister(object);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isRegister(Object object) {
		return objects.contains(object);
	}

	public void post(Object event) {
		bus.post(event);
	}

	/**
	 * Keeps every object in the set, so resumed() can register them all again.
	 */
	public void paused() {
		active = false;
		Iterator<Object> i = objects.iterator();
		while (i.hasNext()) {
			try {
				bus.unregister(i.next());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void resumed() {
		active = true;
		Iterator<Object> i = objects.iterator();
		while (i.hasNext()) {
			try {
				bus.register(i.next());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

}
