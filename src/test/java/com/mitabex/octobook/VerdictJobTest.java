/*
 * Walks one full paid path under Robolectric, with PaidStore shadowing the store. Three chapters
 * are bought in turn from their buy panels. Then the last chapter's verdict is opened through its
 * cover in the reader, its music and audio-focus handling is checked, its two last-page buttons
 * are pressed, and the tree is checked once more. Each step continues from the activity the step
 * before left, so the steps cannot be reordered. Each purchase is checked both on the node and in
 * the iab.cfg shared preferences.
 */
package com.mitabex.octobook;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.TreeBookView;
import com.mitabex.ebookengine.treebook.ui.VerdictCoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A verdict follows leaf ch8, reached through ch2 and ch4, which the store stand-in never sells: only
 * this test pays, through the test-side paid store. One test, as the app keeps its store manager in a
 * static singleton that Robolectric does not reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PaidStore.class)
public class VerdictJobTest {
    private final Screens screens = new Screens(false);

    @Test
    public void paidChapterOpensAndLeadsToItsVerdictWithMusicAndSharing() {
        // A phone with room for the verdict's cover (Robolectric's default 16 MB takes the low-memory path).
        shadowOf((ActivityManager) Screens.context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        // ch2, its first answer ch4, and ch4's first answer, leaf ch8: each opens under the buy panel and is bought there.
        TreeReader chapter = null;
        // The names are checked in order. The first reader is the locked chapter reached after the
        // tree walk; each later reader is answer 0 of the chapter before it.
        for (String name : new String[] {"Склады у воды", "Сундук", "Тетрадь"}) {
            TreeReader reader = chapter == null ? BuySteps.lockedChapter(screens, TreeSteps.run(screens, screens.startApp()))
                    : BuySteps.answer(screens, chapter, 0);
            TreeNode node = BuySteps.node(reader);
            assertEquals(name, node.getName());
            TreeSteps.click(TreeSteps.button(reader, R.string.button_text_buy));
            // Waits up to 3 for the buy panel to go, since it does not hide at once after the
            // click.
            Screens.waitFor(() -> !BuySteps.panelShown(reader), 3);
            assertFalse(BuySteps.panelShown(reader));
            assertTrue(node.isBought());
            // The purchase is stored under BOUGHT_NODES_ followed by the node's SKU, so it
            // outlives the store manager's memory.
            assertTrue(Screens.context().getSharedPreferences("iab.cfg", Context.MODE_PRIVATE).getBoolean("BOUGHT_NODES_" + node.getSku(), false));
            chapter = reader;
        }
        // A tap 95% across and 10% down the page turns the chapter to page 1.
        BuySteps.tap(chapter, 0.95f, 0.1f);
        assertEquals(1, BuySteps.page(chapter));

        // Night mode is switched on before the verdict opens, so the checks below show that the
        // verdict turns it off and uses a white background.
        new BookViewSettings().setNightMode(true);
        Activity[] opened = VerdictSteps.open(screens, chapter);
        assertTrue(opened[0] instanceof VerdictCoverActivity);
        TreeReader verdict = (TreeReader) opened[1];
        TreeBookView view = (TreeBookView) verdict.getReaderView();
        assertTrue(view.isVerdictFile());
        assertFalse(verdict.getNightMode());
        assertEquals(Color.WHITE, ((ColorDrawable) verdict.findViewById(R.id.covering_view).getBackground()).getColor());

        // The player is read from a private field and kept in a local, so its state can still be
        // checked after the field is cleared.
        MediaPlayer music = ReflectionHelpers.getField(verdict, "mVerdictMusicPlayer");
        ShadowAudioManager audio = shadowOf((AudioManager) verdict.getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        assertTrue(music.isPlaying());
        // The focus listener is called directly to play other apps taking and returning focus: a
        // transient loss pauses the same player and a gain resumes it.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(music.isPlaying());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(music.isPlaying());
        // Another app takes the focus for good, which releases the music; focus coming back later finds none.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(ReflectionHelpers.getField(verdict, "mVerdictMusicPlayer"));

        BuySteps.lastPageButton(screens, verdict, 0);
        // A condition that is never true is used only to let time pass, so the chooser from the
        // share button can be started.
        Screens.waitFor(() -> false, 2);
        Intent chooser = shadowOf(verdict).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must begin with the verdict's heading, contain a line of its text, and
        // end with a link on its own line.
        assertTrue(text, text.startsWith("Вердикт") && text.contains("хранитель семейной памяти.")
                && text.endsWith("\nhttp://books.example/verdict1"));

        // Button 1 on the last page buys every chapter: the unbought count falls from above zero
        // to zero and the verdict finishes.
        assertTrue(IABManager.getInstance().getUnboughtChaptersCount() > 0);
        BuySteps.lastPageButton(screens, verdict, 1);
        Screens.waitFor(() -> false, 1);
        assertEquals(0, IABManager.getInstance().getUnboughtChaptersCount());
        assertTrue(verdict.isFinishing());
        Screens.close(verdict);
        // Closing the verdict releases its player, whose shadow reaches END, and clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertNull(ReflectionHelpers.getField(verdict, "mVerdictMusicPlayer"));

        Activity tree = screens.startApp();
        Screens.waitFor(() -> false, 4);
        // The node four first-children down from the root is ch8. It is bought now, so touching it
        // goes straight to the verdict's cover.
        TreeSteps.touch(tree, Tree.getInstance().getNode(0).getNode(0).getNode(0).getNode(0));
        assertNotNull(screens.follow(tree, VerdictCoverActivity.class));
    }
}
