/*
 * Helpers that drive the app's tree screens as a user would, used both by the printed walk in run
 * and by the job tests. A start goes through the launcher intent and then waits until the tree's
 * animation has shown every node. Touches are real down and up motion events placed where the
 * canvas draws the node, found by reading the canvas's private node list through reflection.
 * Buttons are found by their shown text rather than by id, so the same code serves portrait and
 * landscape. run takes the activity on top after a start and returns the tree it leaves on top,
 * which the later steps continue from.
 */
package com.mitabex.octobook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.Prefs;
import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.HelpActivity;
import com.mitabex.ebookengine.treebook.ui.TreeCanvas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The start's steps on the help pages, the chapter tree and the about panel, as a user takes them. */
public class TreeSteps {
    /** Returns the activity on top when done: the chapter tree. */
    static Activity run(Screens screens, Activity tree) {
        // On a first start the tree has opened help and the pages are walked. On a later start
        // follow finds no help and the whole block is skipped.
        Activity help = screens.follow(tree, HelpActivity.class);
        if (help != null) {
            // Four forward steps: the fourth one leaves the last page and closes help.
            for (int page = 0; page < 4; page++) {
                screens.show(help, "help page " + (page + 1));
                ((HelpActivity) help).onFwd((View) null);
                Screens.idle(1);
            }
            screens.say("help closed: " + help.isFinishing() + ", HELP_SHOWED " + new Prefs().isHelpShowed()
                    + ", the tree under it closed itself: " + tree.isFinishing());
            // Where memory is low the tree closes when help opens, and help opens the tree anew.
            Activity next = screens.follow(help, TreeActivity.class);
            // Keeps whichever tree is live, so later steps act on the one actually shown.
            if (next != null) tree = next;
            Screens.idle(3);
            screens.show(tree, "the chapter tree after the help");
        }

        // Quitting closes this tree, so the second launch builds a new one. Help no longer opens
        // then, because its flag is already stored.
        click(button(tree, R.string.btn_quit));
        screens.say("the quit button closes the tree: " + tree.isFinishing());
        screens.say("-> start TreeActivity (second start)");
        ActivityController<TreeActivity> second = startTree();
        tree = second.get();
        screens.say("second start opens help: " + (screens.follow(tree, HelpActivity.class) != null));
        Tree book = Tree.getInstance();
        screens.show(tree, "the chapter tree at the second start, after its cover opened and its animation popped all 15 nodes,"
                + " every node in colour");
        // Each auto-opened reader is reported by its class and by the folder of the book file it
        // opens.
        for (Intent i : autoOpened(tree)) screens.say("once the tree has grown, the second start opens by itself: "
                + i.getComponent().getShortClassName() + " " + new File(opened(i)).getParentFile().getName());
        screens.say("-> back from that chapter to the tree");
        // Pausing and resuming the controller plays the return from that chapter, after which the
        // tree grows again.
        back(second);
        screens.show(tree, "the chapter tree back from ch1: bought ch1 in colour, unbought ch2-ch15 grey,"
                + " the current chapter (ch1) marked on its trunk");

        // ch2 is ch1's first child, ch4 is ch2's first child and ch8 is ch4's first child.
        TreeNode ch1 = book.getNode(0), ch2 = ch1.getNode(0), ch4 = ch2.getNode(0), ch8 = ch4.getNode(0);
        touch(tree, ch4);
        screens.show(tree, "touched ch4 (unbought, under unbought ch2): the click dialog");
        click(tree, TheApp.RM().treebook_get_id_clickDialogTextBack());
        screens.show(tree, "the click dialog's back closed it");
        // ch4 is touched a second time because the first dialog was closed with back; this time go
        // is followed.
        touch(tree, ch4);
        click(tree, TheApp.RM().treebook_get_id_clickDialogTextGo());
        sayStarted(screens, tree, "the click dialog's go opens");
        touch(tree, ch8);
        screens.show(tree, "touched ch8 (unbought leaf with a verdict, under unbought ch4): the click dialog");
        click(tree, TheApp.RM().treebook_get_id_clickDialogTextBack());
        touch(tree, ch1);
        sayStarted(screens, tree, "touching bought ch1 opens");

        click(button(tree, R.string.layout_btn_about));
        screens.show(tree, "the about panel (portrait)");
        View panel = tree.findViewById(TheApp.RM().treebook_get_id_about_panel());
        // The portrait link ids are passed in; the landscape panel uses its own ids for the same
        // links.
        aboutLinks(screens, tree, panel, TheApp.RM().treebook_get_id_tvWeb(), TheApp.RM().treebook_get_id_tvEmail());
        click(button(panel, R.string.click_dialog_button_close));

        // After the turn the about panel is opened again, because landscape has a separate panel
        // whose link views have different ids.
        turn(second, "land");
        screens.show(tree, "the tree turned to landscape, drawn whole: bought ch1 in colour, unbought ch2-ch15 grey,"
                + " the chapter last opened (ch1) marked on its branch");
        click(button(tree, R.string.layout_btn_about));
        screens.show(tree, "the about panel (landscape)");
        panel = tree.findViewById(TheApp.RM().treebook_get_id_about_panel_land());
        aboutLinks(screens, tree, panel, TheApp.RM().treebook_get_id_tvWeb_land(), TheApp.RM().treebook_get_id_tvEmail_land());
        click(button(panel, R.string.click_dialog_button_close));
        turn(second, "port");

        // This time help is closed rather than paged through. The tree may have closed itself
        // meanwhile, so a tree that help starts anew replaces it.
        click(button(tree, R.string.layout_btn_help));
        help = screens.follow(tree, HelpActivity.class);
        screens.show(help, "the help button reopens help");
        ((HelpActivity) help).onClose(null);
        Screens.idle(1);
        screens.say("the help button's tree closed itself: " + tree.isFinishing());
        Activity next = screens.follow(help, TreeActivity.class);
        if (next != null) tree = next;
        Screens.idle(3);
        screens.show(tree, "the chapter tree after the help again");
        return tree;
    }

    /** Starts the app as its launcher does, keeping the controller to turn the device later. */
    static ActivityController<TreeActivity> startTree() {
        Context context = Screens.context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() creates, starts, resumes and shows the activity, so the tree is on screen before
        // the wait for its growth.
        ActivityController<TreeActivity> controller = Robolectric.buildActivity(TreeActivity.class, intent).setup();
        // Returns only after the animation has finished, so touches land on nodes that are drawn.
        grown(controller.get());
        return controller;
    }

    private static void grown(Activity tree) {
        // Lets queued main-thread work run first; only then can the animation counter on the
        // canvas be polled.
        Screens.idle(4);
        // The fruits pop on a background thread, 70 ms apart in real time.
        TreeCanvas canvas = tree.findViewById(TheApp.RM().treebook_get_id_canvas());
        // mAnimateNode counts the nodes shown so far; growth is done when it equals the size of
        // the node array, e.g. 15 for this book.
        Screens.waitFor(() -> (Integer) ReflectionHelpers.getField(canvas, "mAnimateNode") == Tree.getInstance().toNodesArray().size(), 5);
    }

    /** A fresh launch opens ch1 by itself once the tree has grown: waits for it and returns what was started. */
    static List<Intent> autoOpened(Activity tree) {
        // Peeks rather than takes, so the queued intent is left for started() to return.
        Screens.waitFor(() -> Shadows.shadowOf(tree).peekNextStartedActivity() != null, 5);
        return Screens.started(tree);
    }

    /** Back from a chapter: the tree resumes and grows again. */
    static void back(ActivityController<TreeActivity> controller) {
        // The resume restarts the tree's growth, so the wait for the animation is repeated.
        controller.pause().resume();
        grown(controller.get());
    }

    /** Turns the device to "land" or "port" and tells the activity as Android does; the app's language stays. */
    static void turn(ActivityController<? extends Activity> controller, String orientation) {
        // The first locale's tag keeps the app's language through the turn. A tag such as en-US
        // becomes the qualifier b+en+US-land, because the b+ form joins subtags with '+'.
        String language = controller.get().getResources().getConfiguration().getLocales().get(0).toLanguageTag();
        RuntimeEnvironment.setQualifiers("+b+" + language.replace('-', '+') + "-" + orientation);
        // configurationChange applies the new qualifiers to the activity as a device rotation
        // would.
        controller.configurationChange();
        Screens.idle(1);
    }

    /** Touches the node where the tree shows it: down and up on the screen, through the activity. */
    static void touch(Activity activity, TreeNode node) {
        View canvas = activity.findViewById(TheApp.RM().treebook_get_id_canvas());
        // The node point is in canvas coordinates; the canvas's offset in the window is added, so
        // a node at (50, 30) in a canvas placed at (0, 120) is touched at (50, 150).
        Point p = nodeAt((TreeCanvas) canvas, node);
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + p.x, at[1] + p.y, 0);
        // The up event comes 80 ms after the down at the same point: a short tap, well under the
        // long-press timeout.
        MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0] + p.x, at[1] + p.y, 0);
        // Dispatched through the activity so the events travel through the window's view hierarchy
        // as a real touch does.
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        Screens.idle(1.5);
    }

    /** Where the tree shows the node, in the canvas's own coordinates. */
    static Point nodeAt(TreeCanvas canvas, TreeNode node) {
        try {
            // mNodesOrdered is the canvas's private list of drawn entries; each entry holds its
            // TreeNode and its x and y fields.
            Field nodes = TreeCanvas.class.getDeclaredField("mNodesOrdered");
            nodes.setAccessible(true);
            for (Object n : (List<?>) nodes.get(canvas)) {
                // Compares by identity: the entry must hold the very TreeNode object that was
                // passed in.
                if (field(n, "treeNode") == node) return new Point((Integer) field(n, "x"), (Integer) field(n, "y"));
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure and a node missing from the canvas both end in
            // IllegalStateException, which fails the calling test.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no such node on the tree: " + node.getName());
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the entry's own class, so the fields must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Clicks the activity's view of that id as a tap does. */
    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        // performClick calls the view's click handling directly, without motion events. A null
        // view, as button returns when nothing matches, ends in NullPointerException here.
        view.performClick();
        Screens.idle(1);
    }

    /** The shown view under root whose text is the string. */
    static View button(Activity activity, int stringId) {
        // Searches the whole window, starting from its decor view.
        return button(activity.getWindow().getDecorView(), stringId);
    }

    static View button(View root, int stringId) {
        // A view that is not VISIBLE is skipped together with all its children, so a button with
        // the same text on a hidden panel is never found.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The whole text must equal the string resolved in the view's own context, so the current
        // locale decides the match.
        if (root instanceof TextView && root.getContext().getString(stringId).equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first search in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = button(group.getChildAt(i), stringId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the panel's four links in order and prints what each one started. The web and e-mail
     * ids are passed in because the portrait and landscape panels use different ids.
     */
    private static void aboutLinks(Screens screens, Activity tree, View panel, int web, int email) {
        click(panel.findViewById(web));
        sayStarted(screens, tree, "the web link opens");
        click(panel.findViewById(email));
        sayStarted(screens, tree, "the e-mail link opens");
        click(button(panel, R.string.layout_btn_share));
        sayStarted(screens, tree, "share sends");
        click(button(panel, R.string.layout_btn_other_app));
        sayStarted(screens, tree, "the other app's button opens");
    }

    /** The book file a reader intent opens. */
    static String opened(Intent intent) {
        // A reader intent carries its history items flattened into the history_item extra; the
        // first item's file name is the book it opens.
        return HistoryItem.unflatten(intent.getStringExtra("history_item"))[0].getFilename();
    }

    private static void sayStarted(Screens screens, Activity from, String what) {
        // Each started intent is printed in one of three ways. A chooser is shown by its wrapped
        // intent's action and text. An explicit intent is shown by its activity and book folder,
        // plus its search_toc_string extra when present. Any other intent is shown by its action
        // and data.
        for (Intent i : Screens.started(from)) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                screens.say(what + ": " + i.getAction() + " of " + inner.getAction() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"");
            } else if (i.getComponent() != null) {
                screens.say(what + ": " + i.getComponent().getShortClassName() + " " + new File(opened(i)).getParentFile().getName()
                        + (i.getStringExtra("search_toc_string") != null ? " " + i.getStringExtra("search_toc_string") : ""));
            } else {
                screens.say(what + ": " + i.getAction() + " " + i.getData());
            }
        }
    }
}
