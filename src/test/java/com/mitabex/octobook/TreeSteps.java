package com.mitabex.octobook;

import android.app.Activity;
import android.view.View;

import com.mitabex.ebookengine.treebook.ui.HelpActivity;

/** The start's steps on the help pages and the chapter tree, as a user takes them. */
public class TreeSteps {
    /** Returns the activity on top when done. */
    static Activity run(Screens screens, Activity tree) {
        Activity help = screens.follow(tree, HelpActivity.class);
        if (help != null) {
            for (int page = 0; page < 4; page++) {
                screens.show(help, "help page " + (page + 1));
                ((HelpActivity) help).onFwd((View) null);
                Screens.idle(1);
            }
            screens.say("help closed: " + help.isFinishing());
            screens.show(tree, "the chapter tree after the help");
        }
        return tree;
    }
}
