package com.mitabex.octobook;

import android.app.Activity;

/** The start's steps for reading a chapter page by page, answering, going back and zooming a picture, as a user takes them. */
public class ReadingSteps {
    /** Returns the activity on top when done. */
    static Activity run(Screens screens, Activity top) {
        return top;
    }
}
