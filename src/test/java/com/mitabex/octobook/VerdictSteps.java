package com.mitabex.octobook;

import android.app.Activity;

import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.ui.VerdictCoverActivity;

/** The start's steps for the verdict with its music, and sharing it, as a user takes them. */
public class VerdictSteps {
    /** Returns the activity on top when done. */
    static Activity run(Screens screens, Activity top) {
        screens.say("a verdict follows each leaf's last page (ch8-ch15); the chapters below ch1 stay locked while the store"
                + " answers unpaid, so no path from the start reaches a verdict (VerdictJobTest reaches ch8's through ch2 and ch4"
                + " with a test-only paid store)");
        return top;
    }

    /** From a bought chapter ending in a verdict: its last page's button, the verdict's cover, then the verdict in the reader. */
    static Activity[] open(Screens screens, TreeReader chapter) {
        BuySteps.lastPageButton(screens, chapter, 0);
        Screens.waitFor(() -> false, 1);
        Screens.close(chapter);
        Activity cover = screens.follow(chapter, VerdictCoverActivity.class);
        screens.show(cover, "the verdict's cover");
        return new Activity[] {cover, BuySteps.opened(screens, cover)};
    }
}
