/*
 * Registers a subscriber and posts a String from a separate thread, joined before checking. The
 * test checks that the subscriber heard the post once, on the main looper's thread. After
 * unregistering, a second post leaves the count at 1.
 */
package com.mitabex.ebookengine.eventbus;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Events posted off the main thread reach subscribers on the main thread; unregistered ones hear nothing. */
@RunWith(RobolectricTestRunner.class)
public class BusProviderTest {
    public static class Subscriber {
        final List<Thread> heard = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            heard.add(Thread.currentThread());
        }
    }

    @Test
    public void aBackgroundPostArrivesOnTheMainThreadUntilUnregistered() throws Exception {
        Subscriber subscriber = new Subscriber();
        BusProvider.register(subscriber);
        Thread poster = new Thread(() -> BusProvider.post("event"));
        poster.start();
        poster.join();
        // Runs the main looper's queued work. Without it, a delivery handed to the main thread
        // would not have run by the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, subscriber.heard.size());
        assertSame(Looper.getMainLooper().getThread(), subscriber.heard.get(0));

        BusProvider.unregister(subscriber);
        // Posted from the test thread this time; the unchanged count shows the unregistered
        // subscriber is skipped.
        BusProvider.post("event");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, subscriber.heard.size());
    }
}
