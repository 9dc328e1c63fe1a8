package com.mitabex.octobook;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.TreeBookView;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start's steps for buying a chapter or the whole book, which the store stand-in answers unpaid, as a user takes them. */
public class BuySteps {
    /** Returns the activity on top when done: ch1, where back from the buy panel leads. */
    static Activity run(Screens screens, Activity top) {
        TreeNode ch1 = Tree.getInstance().getNode(0), ch2 = ch1.getNode(0);
        screens.say("purchases restored on start, nothing owned: bought " + bought());
        TreeReader reader = lockedChapter(screens, top);
        screens.show(reader, "ch2, unbought under bought ch1, opens under the buy panel: the chapter or the whole book, no prices from the store");
        int page = page(reader);
        tap(reader, 0.95f, 0.5f);
        screens.say("a tap on the page's turning edge is held by the panel: page " + page + " -> " + page(reader));

        TreeSteps.click(TreeSteps.button(reader, R.string.button_text_buy));
        screens.show(reader, "buying the chapter: the store stand-in answers unpaid");
        screens.say("message: " + ShadowToast.getTextOfLatestToast() + "; ch2 bought: " + ch2.isBought());
        TreeSteps.click(reader, R.id.radioBuyBook);
        TreeSteps.click(TreeSteps.button(reader, R.string.button_text_buy));
        screens.show(reader, "buying the whole book: the store stand-in answers unpaid");
        screens.say("message: " + ShadowToast.getTextOfLatestToast() + "; bought " + bought());

        reader.onBackPressed();
        Activity previous = opened(screens, reader);
        screens.say("back closes ch2's reader: " + reader.isFinishing() + ", and opens " + node(previous).getName());
        screens.show(previous, "back leaves the buy panel for the previous chapter, ch1");
        return previous;
    }

    /** The chapters bought, by name. */
    static String bought() {
        StringBuilder names = new StringBuilder();
        for (TreeNode node : Tree.getInstance().toNodesArray()) if (node.isBought()) names.append(names.length() > 0 ? ", " : "").append(node.getName());
        return names.toString();
    }

    /**
     * Opens ch2 under its buy panel as a user does from what is on top: ch1's first answer, on
     * ch1's last page; from anywhere else the app's start, where a touch on ch1 opens it there.
     */
    static TreeReader lockedChapter(Screens screens, Activity top) {
        TreeNode ch1 = Tree.getInstance().getNode(0);
        if (top instanceof TreeReader && ch1.getNode(0).equals(node(top))) return (TreeReader) top;
        if (!(top instanceof TreeReader && ch1.equals(node(top)))) {
            Activity tree = top instanceof TreeActivity ? top : screens.startApp();
            TreeSteps.touch(tree, ch1);
            top = opened(screens, tree);
        }
        return answer(screens, (TreeReader) top, 0);
    }

    /** Turns to the chapter's last page, touches the answer and returns the chapter it opens. */
    static TreeReader answer(Screens screens, TreeReader reader, int which) {
        lastPageButton(screens, reader, which);
        return (TreeReader) opened(screens, reader);
    }

    /** Turns to the chapter's last page as a finger does and touches its first or second button there. */
    static void lastPageButton(Screens screens, TreeReader reader, int which) {
        TreeBookView view = (TreeBookView) reader.getReaderView();
        int last = (Integer) ReflectionHelpers.callInstanceMethod(view, "getPagesCount") - 1;
        while (page(reader) < last) {
            int page = page(reader);
            tap(reader, 0.95f, 0.1f);
            Screens.waitFor(() -> page(reader) != page, 5);
        }
        String field = which == 0 ? "mAnswerRect1" : "mAnswerRect2";
        Screens.waitFor(() -> ReflectionHelpers.getField(view, field) != null, 5);
        screens.show(reader, node(reader) == null ? "the verdict's last page" : node(reader).getName() + ": its last page");
        Rect button = ReflectionHelpers.getField(view, field);
        tapAt(reader, button.centerX(), button.centerY());
    }

    /** The reader the activity started last, once its book is laid out and its panels have settled. */
    static Activity opened(Screens screens, Activity from) {
        Screens.waitFor(() -> false, 1);
        if (from.isFinishing()) Screens.close(from);
        TreeReader reader = (TreeReader) screens.follow(from, TreeReader.class);
        Screens.waitFor(() -> reader.getReaderView() != null && ((TreeBookView) reader.getReaderView()).parsingIsComplete(), 10);
        Screens.waitFor(() -> false, 1.5);
        return reader;
    }

    static TreeNode node(Activity reader) {
        return ((TreeBookView) ((TreeReader) reader).getReaderView()).getTreeNode();
    }

    static int page(Activity reader) {
        return ((TreeBookView) ((TreeReader) reader).getReaderView()).getCurrentIndex();
    }

    static boolean panelShown(Activity reader) {
        return reader.findViewById(R.id.buyPanel).getVisibility() == View.VISIBLE;
    }

    /** A finger's tap on the screen at that share of the reader's width and height. */
    static void tap(Activity reader, float x, float y) {
        View view = (View) ((TreeReader) reader).getReaderView();
        tapAt(reader, (int) (view.getWidth() * x), (int) (view.getHeight() * y));
    }

    /** A finger's tap at that point of the reader's page. */
    static void tapAt(Activity reader, int x, int y) {
        int[] at = new int[2];
        ((View) ((TreeReader) reader).getReaderView()).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        Screens.waitFor(() -> false, 1);
    }
}
