/*
 * Drives the buy flow end to end through Screens, TreeSteps and BuySteps, the way a user would.
 * Each test starts the app and reaches the second chapter with lockedChapter, where the buy panel
 * is shown. Every purchase is answered unpaid, so each attempt shows the failure toast and leaves
 * nodes unbought. The last test then presses back and checks that the reader for the first chapter
 * opens.
 */
package com.mitabex.octobook;

import android.app.Activity;

import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying a chapter or the whole book from the app's start, with the store stand-in answering unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuyJobTest {
    private final Screens screens = new Screens(false);

    @Test
    public void restoreOnStartFindsNothingOwned() {
        TreeSteps.run(screens, screens.startApp());
        // The restore on start is seen only as a log line beginning with restorePurchase under
        // this tag.
        assertTrue(ShadowLog.getLogsForTag("IABManager_Amazon: AIB").stream().anyMatch(l -> l.msg.startsWith("restorePurchase")));
        // bought joins the names of bought nodes with ", "; a single name means exactly one
        // chapter is owned.
        assertEquals("Письмо", BuySteps.bought());
    }

    @Test
    public void unboughtChapterOpensUnderTheBuyPanelThatHoldsTouches() {
        TreeReader ch2 = BuySteps.lockedChapter(screens, TreeSteps.run(screens, screens.startApp()));
        assertEquals("Склады у воды", BuySteps.node(ch2).getName());
        assertTrue(BuySteps.panelShown(ch2));
        assertEquals("Купить эту главу", ((android.widget.TextView) ch2.findViewById(R.id.radioBuyChapter)).getText().toString());
        assertEquals("Купить всю книгу", ((android.widget.TextView) ch2.findViewById(R.id.radioBuyBook)).getText().toString());
        // Taps at 95% of the width and mid-height, where a page would turn; the page stays 0
        // because the panel takes the touch.
        BuySteps.tap(ch2, 0.95f, 0.5f);
        assertEquals(0, BuySteps.page(ch2));
    }

    @Test
    public void buyingFailsAndBackLeavesForThePreviousChapter() {
        TreeReader ch2 = BuySteps.lockedChapter(screens, TreeSteps.run(screens, screens.startApp()));
        TreeNode node = BuySteps.node(ch2);
        TreeSteps.click(TreeSteps.button(ch2, R.string.button_text_buy));
        assertEquals("Покупка не состоялась. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
        assertFalse(node.isBought());
        // Cleared so the next check reads the whole-book attempt's toast, not the chapter's.
        ShadowToast.reset();
        TreeSteps.click(ch2, R.id.radioBuyBook);
        TreeSteps.click(TreeSteps.button(ch2, R.string.button_text_buy));
        assertEquals("Покупка не состоялась. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
        assertEquals(14, IABManager.getInstance().getUnboughtChaptersCount());
        assertTrue(BuySteps.panelShown(ch2));

        ch2.onBackPressed();
        // opened closes the finishing reader and waits for the next one to lay out its book.
        Activity previous = BuySteps.opened(screens, ch2);
        assertTrue(ch2.isFinishing());
        assertEquals(Tree.getInstance().getNode(0), BuySteps.node(previous));
    }
}
