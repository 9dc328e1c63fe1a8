package com.mitabex.octobook;

import android.app.Activity;

/** The start's steps for buying a chapter or the whole book, which the store stand-in answers unpaid, as a user takes them. */
public class BuySteps {
    /** Returns the activity on top when done. */
    static Activity run(Screens screens, Activity top) {
        return top;
    }
}
