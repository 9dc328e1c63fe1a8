package com.mitabex.octobook;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity as Android
 * does, lets its start-up work finish, and goes through the app's jobs as a user does, printing
 * the texts each screen shows and saving a PNG of it under target/.
 * Run: mvn test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() {
        Screens screens = new Screens(true);
        Activity tree = screens.startApp();
        screens.show(tree, "the chapter tree at first start");
        Activity top = TreeSteps.run(screens, tree);
        top = ReadingSteps.run(screens, top);
        top = BuySteps.run(screens, top);
        VerdictSteps.run(screens, top);
    }
}
