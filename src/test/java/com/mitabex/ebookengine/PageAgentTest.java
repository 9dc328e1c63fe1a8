/*
 * Orders page 3 in prerender mode. orderPage returns null instead of a bitmap, and the page is
 * queued. getNextPendingPage hands out 3 once, then INVALID_PAGE_NUMBER, so a pending page is
 * taken only once.
 */
package com.mitabex.ebookengine;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The reader's page agent in prerender mode, where pages are ordered and rendered later. */
@RunWith(RobolectricTestRunner.class)
public class PageAgentTest {
    @Test
    public void anOrderedPageIsPendingUntilTaken() {
        PageAgent agent = new PageAgent(false);
        // The listener's callbacks do nothing; it is set only so the agent has one.
        agent.setPageReadyListener(new PageAgent.IOrderReadyListener() {
            public void onPageReady(int pageNumber, Bitmap pageBmp) {}
            public void onActiveAreaActionReady(ActiveAreaAction aaAction) {}
            public void showBusyDialog() {}
        }, null);
        assertNull(agent.orderPage(3));
        assertEquals(3, agent.getNextPendingPage());
        assertEquals(PageAgent.INVALID_PAGE_NUMBER, agent.getNextPendingPage());
    }
}
