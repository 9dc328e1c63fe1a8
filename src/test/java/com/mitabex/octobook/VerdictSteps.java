package com.mitabex.octobook;

import android.app.Activity;

/** The start's steps for the verdict with its music, and sharing it, as a user takes them. */
public class VerdictSteps {
    /** Returns the activity on top when done. */
    static Activity run(Screens screens, Activity top) {
        return top;
    }
}
