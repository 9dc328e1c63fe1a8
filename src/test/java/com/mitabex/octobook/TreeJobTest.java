/*
 * Tests the tree side of the app under Robolectric, each test from a fresh start: the first
 * launch's help pages, how the chapter tree draws bought and unbought nodes, what touching a node
 * starts, and what the tree's buttons and about panel open. Each test drives the screens through
 * the TreeSteps helpers, which wait for the tree's node animation and for the chapter it opens by
 * itself before anything is touched. Results are read from the intents the tree started and from
 * canvas pixels drawn into a bitmap. Nodes are reached by child index from the Tree singleton, so
 * the tests depend on the book's fixed shape.
 */
package com.mitabex.octobook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.Prefs;
import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.HelpActivity;
import com.mitabex.ebookengine.treebook.ui.TreeCanvas;
import com.mitabex.ebookengine.treebook.ui.VerdictCoverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the help pages, the chapter tree and the about panel, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreeJobTest {
    private Screens screens;
    /**
     * Picked by child index, not by name: ch2 and ch3 are the root's first two children, ch4 is
     * ch2's first child and ch8 is ch4's first child.
     */
    private TreeNode ch1, ch2, ch3, ch4, ch8;

    /**
     * Runs before every test, so each test gets its own Screens and takes its nodes from the Tree
     * singleton's root.
     */
    @Before
    public void book() {
        screens = new Screens(false);
        ch1 = Tree.getInstance().getNode(0);
        ch2 = ch1.getNode(0);
        ch3 = ch1.getNode(1);
        ch4 = ch2.getNode(0);
        ch8 = ch4.getNode(0);
    }

    @Test
    public void firstStartShowsTheFourHelpPagesThenTheTreeAndASecondStartDoesNot() {
        Activity tree = screens.startApp();
        // Help is the activity the tree itself started; follow returns it so the pages can be
        // driven directly.
        HelpActivity help = (HelpActivity) screens.follow(tree, HelpActivity.class);
        ViewPager pager = help.findViewById(TheApp.RM().treebook_get_id_help_pager());
        // The current item is checked before each forward step, which proves pages 0, 1, 2 and 3
        // in that order; the step taken on page 3 leaves the last page and finishes help.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            help.onFwd(null);
            Screens.idle(1);
        }
        assertTrue(help.isFinishing());
        // The stored flag is what keeps a later launch from opening help again, as the last
        // assertion checks.
        assertTrue(new Prefs().isHelpShowed());
        // Where memory is low the tree closed when help opened, and help opens it anew.
        assertTrue(screens.follow(help, TreeActivity.class) != null || !tree.isFinishing());
        // A second launch, made after the flag is stored, starts no help activity.
        assertNull(screens.follow(screens.startApp(), HelpActivity.class));
    }

    @Test
    public void theTreeShowsBoughtAndUnboughtNodesAndMarksTheChapterRead() {
        // Marking help as shown makes the launch go straight to the tree.
        new Prefs().setHelpShowed();
        // ch3 is put into the reading history first, so it is the chapter the tree marks as read.
        new ReadingHistory().putToHistory(ch3.getFile().getAbsolutePath());
        ActivityController<TreeActivity> controller = TreeSteps.startTree();
        TreeCanvas canvas = controller.get().findViewById(TheApp.RM().treebook_get_id_canvas());
        // The canvas is drawn into an off-screen bitmap of its own size so its pixels can be
        // compared with the drawables.
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // The grey reference is the middle pixel of the disabled-node drawable. The assertions
        // below compare it with the colour drawn at each node's centre.
        int unbought = centre(TheApp.RM().treebook_get_drawable_node_disabled());
        // A fresh launch shows every node in colour; back from the chapter it opens, bought and unbought differ.
        canvas.draw(new Canvas(shown));
        assertEquals(centre(TheApp.RM().treebook_get_drawable_node()), pixel(shown, canvas, ch2, ch2));
        // Coming back from the auto-opened chapter regrows the tree. Turning to landscape redraws
        // it, and the bitmap is created again because the canvas's size may differ after the turn.
        TreeSteps.back(controller);
        TreeSteps.turn(controller, "land");
        shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));

        assertEquals(centre(TheApp.RM().treebook_get_drawable_node()), pixel(shown, canvas, ch1, ch1));
        // Guards the grey checks below: if the two drawables had the same centre colour, the
        // checks for ch2 and ch4 would prove nothing.
        assertNotEquals(centre(TheApp.RM().treebook_get_drawable_node()), unbought);
        // ch2 and ch4 are unbought, so each is drawn with the disabled drawable; ch1 keeps the
        // normal one.
        assertEquals(unbought, pixel(shown, canvas, ch2, ch2));
        assertEquals(unbought, pixel(shown, canvas, ch4, ch4));
        // The chapter read is marked halfway along the branch that leads to it.
        assertEquals(centre(TheApp.RM().treebook_get_drawable_bug()), pixel(shown, canvas, ch1, ch3));
    }

    /**
     * A grown tree starts ch1 by itself, and touching bought ch1 starts it again. ch4 is unbought
     * under unbought ch2, so touching it shows the click dialog instead. The dialog's back button
     * hides it and starts nothing, while its go button opens ch2.
     */
    @Test
    public void touchingANodeOpensItsChapterOrTheClickDialog() {
        new Prefs().setHelpShowed();
        Activity tree = TreeSteps.startTree().get();
        assertOpened(TreeSteps.autoOpened(tree), ch1);
        TreeSteps.touch(tree, ch1);
        assertOpened(tree, ch1);

        View dialog = tree.findViewById(TheApp.RM().treebook_get_id_clickDialog());
        TreeSteps.touch(tree, ch4);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        TreeSteps.click(tree, TheApp.RM().treebook_get_id_clickDialogTextBack());
        assertEquals(View.GONE, dialog.getVisibility());
        // An empty list shows that the dialog's back button started no activity at all.
        assertTrue(Screens.started(tree).isEmpty());

        TreeSteps.touch(tree, ch4);
        TreeSteps.click(tree, TheApp.RM().treebook_get_id_clickDialogTextGo());
        assertOpened(tree, ch2);

        // Test only: the store answers that leaf ch8 is paid, so its verdict opens (straight in the reader
        // where the screen is big for the memory, else under its cover).
        IABManager.getInstance().setInitialyBought(ch8.getSku());
        // ch8's SKU has just been marked as bought, so the touch opens it without the dialog.
        // Either the cover activity or a reader opening ch8's verdict file is accepted.
        TreeSteps.touch(tree, ch8);
        Intent verdict = Screens.started(tree).get(0);
        assertTrue(verdict.getComponent().getClassName().equals(VerdictCoverActivity.class.getName())
                || TreeSteps.opened(verdict).startsWith(ch8.getVerdictFile().getAbsolutePath()));
    }

    @Test
    public void theButtonsReachHelpAboutShareAndTheOtherApp() {
        new Prefs().setHelpShowed();
        ActivityController<TreeActivity> controller = TreeSteps.startTree();
        Activity tree = controller.get();
        TreeSteps.click(TreeSteps.button(tree, R.string.layout_btn_about));
        View panel = tree.findViewById(TheApp.RM().treebook_get_id_about_panel());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The about panel's texts must include the version string "1.0".
        assertTrue(Screens.texts(panel).contains("1.0"));

        TreeSteps.click(panel.findViewById(TheApp.RM().treebook_get_id_tvWeb()));
        // Each link starts an intent whose data is the URL that the resource manager supplies.
        assertEquals(Uri.parse(TheApp.RM().getWebUrl()), Screens.started(tree).get(0).getData());
        TreeSteps.click(panel.findViewById(TheApp.RM().treebook_get_id_tvEmail()));
        assertEquals(Uri.parse(TheApp.RM().getEmailUrl()), Screens.started(tree).get(0).getData());
        TreeSteps.click(TreeSteps.button(panel, R.string.layout_btn_share));
        // Share starts a chooser that wraps the SEND intent in EXTRA_INTENT, so the inner intent
        // is taken out to check its action.
        Intent share = Screens.started(tree).get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        TreeSteps.click(TreeSteps.button(panel, R.string.layout_btn_other_app));
        assertEquals("play.google.com", Screens.started(tree).get(0).getData().getHost());

        // After the turn, the portrait panel is gone and the landscape panel is shown in its
        // place, so an open about panel stays open across the rotation.
        TreeSteps.turn(controller, "land");
        View land = tree.findViewById(TheApp.RM().treebook_get_id_about_panel_land());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, land.getVisibility());
        TreeSteps.click(TreeSteps.button(land, R.string.click_dialog_button_close));
        assertEquals(View.GONE, land.getVisibility());

        TreeSteps.click(TreeSteps.button(tree, R.string.layout_btn_help));
        assertNotNull(screens.follow(tree, HelpActivity.class));
    }

    /**
     * Passes only if the tree started exactly one activity, a TreeReader whose history item opens
     * a file under the node's file path.
     */
    private static void assertOpened(Activity tree, TreeNode node) {
        assertOpened(Screens.started(tree), node);
    }

    private static void assertOpened(List<Intent> started, TreeNode node) {
        assertEquals(1, started.size());
        assertEquals(TreeReader.class.getName(), started.get(0).getComponent().getClassName());
        // startsWith, because the path that is opened may go on past the node's file path.
        assertTrue(TreeSteps.opened(started.get(0)).startsWith(node.getFile().getAbsolutePath()));
    }

    /** The colour at the middle of the drawable's picture. */
    private static int centre(int drawable) {
        // Decodes the drawable for the test device's resources; the middle pixel is taken as the
        // picture's colour, e.g. pixel (24, 24) of a 48×48 picture.
        Bitmap b = BitmapFactory.decodeResource(Screens.context().getResources(), drawable);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The colour the tree shows halfway between the two nodes (at the node when both are one). */
    private static int pixel(Bitmap shown, TreeCanvas canvas, TreeNode from, TreeNode to) {
        // Both points are in canvas coordinates, matching a bitmap drawn from the canvas at its
        // origin. Integer halving of nodes at (100, 40) and (60, 201) gives (80, 120); when from
        // and to are the same node, it is that node's own centre.
        Point a = TreeSteps.nodeAt(canvas, from), b = TreeSteps.nodeAt(canvas, to);
        return shown.getPixel((a.x + b.x) / 2, (a.y + b.y) / 2);
    }
}
