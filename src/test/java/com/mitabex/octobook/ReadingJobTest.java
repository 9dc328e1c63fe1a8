/*
 * Tests that drive the app from its launcher, as a user would, and check what the reader draws on
 * its pages. start() marks help as already shown, launches the app through Screens and consumes
 * the chapter a fresh launch opens by itself. Each test then opens its own reader through
 * ReadingSteps and keeps it in the field reader, so that close() can destroy it and reset the
 * store's singleton. The private helpers read the chapter's FB2 file to build the expected
 * paragraphs and picture, which the tests compare with the text and image decoded from the drawn
 * frames.
 */
package com.mitabex.octobook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.treebook.Prefs;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.TreeBookView;
import com.mitabex.stubs.ShadowGLUtils;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reading a chapter from the app's start: the tree opens it, its pages turn and show the
 * chapter's text, the status panel changes size and background, the last page's answers lead
 * on and a swipe leads back, the picture zooms, and a chapter reopens where it was left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGLUtils.class)
public class ReadingJobTest {
    /**
     * No printing: show() and say() do nothing, and no PNGs are written. JUnit makes a new
     * instance for each test, so the media host install and the 128 MB memory class are applied
     * again before every test.
     */
    private final Screens screens = new Screens(false);
    private Activity tree;
    private TreeNode ch1;
    /**
     * Every reader a test opens must be stored here, replacing the one it closed, or close()
     * cannot destroy it after the test.
     */
    private TreeReader reader;

    @Before
    public void start() {
        // This must run before startApp, because the launch reads the setting.
        new Prefs().setHelpShowed();  // not the first start, which opens help
        tree = screens.startApp();
        TreeSteps.autoOpened(tree);  // a fresh launch opens ch1 by itself; the tests open their chapters
        ch1 = Tree.getInstance().getNode(0);
    }

    /**
     * The reader left open goes, so its view leaves the app's event bus; the store's instance,
     * which keeps a purchase made here, goes too, so later tests find nothing bought.
     */
    @After
    public void close() {
        if (reader != null) Screens.close(reader);
        ReflectionHelpers.setStaticField(IABManager.class, "instance", null);
    }

    @Test
    public void chapterOpensAndItsPagesTurn() {
        // This uses touchBranch and start rather than open, so the loading text can be checked
        // before loaded() waits for parsing to finish.
        ReadingSteps.touchBranch(tree, ch1);
        reader = ReadingSteps.start(screens, tree);
        String loading = reader.getString(TheApp.RM().get_string_fmt_loading_book());
        assertTrue(Screens.texts(reader.getWindow().getDecorView()).contains(loading));
        ReadingSteps.loaded(reader);
        assertFalse(Screens.texts(reader.getWindow().getDecorView()).contains(loading));

        // Element 1 of page() is N in the status text "n/N", which is the chapter's page count.
        int pages = ReadingSteps.page(reader)[1];
        assertEquals("страница 1/" + pages, ReadingSteps.status(reader));
        String first = text(reader);
        // A drag from 98% to 10% of the width turns the page forward. The returned flag is whether
        // the page_flip sound was playing.
        assertTrue(ReadingSteps.drag(reader, 0.98f, 0.1f));  // page_flip played
        String second = text(reader);
        assertEquals("страница 2/" + pages, ReadingSteps.status(reader));
        // A tap at 5% of the width is in the left zone and turns back, so the first page shows
        // again. A tap at 95% then turns forward again.
        ReadingSteps.tap(reader, 0.05f, 0.5f);
        assertEquals(first, text(reader));
        ReadingSteps.tap(reader, 0.95f, 0.5f);
        assertEquals(second, text(reader));
        // A drag to the right, from 30% to 90% of the width, turns back to page 1.
        ReadingSteps.drag(reader, 0.3f, 0.9f);
        assertEquals("страница 1/" + pages, ReadingSteps.status(reader));
        // This goes to page 2 so that the drag from the left edge below has a page to turn back
        // from.
        ReadingSteps.tap(reader, 0.95f, 0.5f);
        ReadingSteps.drag(reader, 0.02f, 0.9f);  // from the left edge
        assertEquals("страница 1/" + pages, ReadingSteps.status(reader));

        // The text pages together hold the chapter's text, the last page its answers.
        StringBuilder all = new StringBuilder(first);
        // Page 1 is already held in first, so the loop taps through pages 2 to N-1. For example,
        // with pages = 5 it appends pages 2, 3 and 4. Page N holds the answers, not text.
        for (int page = 2; page < pages; page++) {
            ReadingSteps.tap(reader, 0.95f, 0.5f);
            all.append(' ').append(text(reader));
        }
        // Both sides are joined by single spaces, so where the layout breaks lines does not
        // matter.
        assertEquals(String.join(" ", paragraphs(ch1)), all.toString());
        ReadingSteps.tap(reader, 0.95f, 0.5f);
        assertEquals("страница " + pages + "/" + pages, ReadingSteps.status(reader));
    }

    @Test
    public void statusPanelSetsBackgroundAndFontSize() {
        reader = ReadingSteps.open(screens, tree, ch1);
        int pages = ReadingSteps.page(reader)[1];
        ReadingSteps.tap(reader, 0.95f, 0.5f);
        ReadingSteps.showPanel(reader);
        View panel = reader.findViewById(TheApp.RM().get_id_status_panel_bottom());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The starting colour is read from the frame. Three clicks cycle it through white and
        // black and back to this colour.
        String pink = ReadingSteps.background(reader);
        View background = reader.findViewById(TheApp.RM().treebook_get_id_status_bg());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String icon = ReadingSteps.icon(reader, background.getId());
            background.performClick();
            ReadingSteps.settle(reader);
            assertNotEquals(icon, ReadingSteps.icon(reader, background.getId()));
            shown.add(ReadingSteps.background(reader));
        }
        assertEquals("[#FFFFFF, #000000, " + pink + "]", shown.toString());

        // The font button opens the menu and, tapped again, closes it; the panel then hides as usual.
        View font = reader.findViewById(TheApp.RM().treebook_get_id_status_font());
        font.performClick();
        font.performClick();
        // This waits up to 8 seconds of real time for the panel to hide itself after the menu
        // closes.
        assertTrue(Screens.waitFor(() -> panel.getVisibility() != View.VISIBLE, 8));

        // This records the ch1 paragraph that holds the top line, at the old font size.
        String para = paragraphOf(ReadingSteps.lines(reader).get(0));
        font.performClick();
        assertEquals(View.VISIBLE, reader.findViewById(TheApp.RM().treebook_get_id_status_font_menu()).getVisibility());
        // Picking the fourth size finishes the reader. follow then starts the reader activity the
        // old one launched.
        reader.findViewById(TheApp.RM().treebook_get_id_status_font_menu_4()).performClick();
        assertTrue(reader.isFinishing());
        Screens.close(reader);
        reader = ReadingSteps.follow(screens, reader, "");
        // A larger font spreads the same text over more pages.
        assertTrue(ReadingSteps.page(reader)[1] > pages);
        boolean starts = false;
        // Empty lines are skipped because "" is a prefix of every string. A match means the new
        // page shows the start of the paragraph the old page was in.
        for (String line : ReadingSteps.lines(reader)) starts |= !line.isEmpty() && para.startsWith(line);
        assertTrue(ReadingSteps.lines(reader) + " " + para, starts);
    }

    @Test
    public void answerLeadsOnAndSwipeLeadsBack() {
        TreeNode ch2 = ch1.getNode(0);
        // This marks ch2's SKU as bought without going through the store. close() clears
        // IABManager's instance afterwards, so the purchase does not carry into other tests.
        IABManager.getInstance().setInitialyBought(ch2.getSku());  // as after a purchase
        reader = ReadingSteps.open(screens, tree, ch1);
        int pages = ReadingSteps.page(reader)[1];
        while (ReadingSteps.page(reader)[0] < pages) ReadingSteps.tap(reader, 0.95f, 0.5f);
        // Answer 0 is the centre of the reader view's mAnswerRect1.
        Point answer = ReadingSteps.answer(reader, 0);
        ReadingSteps.tapAt(reader, answer.x, answer.y);
        assertTrue(reader.isFinishing());
        Screens.close(reader);

        reader = ReadingSteps.follow(screens, reader, "");
        assertEquals(ch2, ((TreeBookView) reader.getReaderView()).getTreeNode());
        assertEquals(1, ReadingSteps.page(reader)[0]);
        // The first line of ch2's first page is its first paragraph, which is the title.
        assertEquals(paragraphs(ch2).get(0), ReadingSteps.lines(reader).get(0));
        assertEquals(View.GONE, reader.findViewById(TheApp.RM().treebook_get_id_buyPanel()).getVisibility());

        // A drag to the right on ch2's first page leads back to ch1. ch1 reopens at its last page,
        // which holds the answers.
        ReadingSteps.drag(reader, 0.1f, 0.9f);
        assertTrue(reader.isFinishing());
        Screens.close(reader);
        reader = ReadingSteps.follow(screens, reader, "");
        assertEquals("страница " + pages + "/" + pages, ReadingSteps.status(reader));
    }

    @Test
    public void pictureZoomsAndBackClosesIt() throws Exception {
        reader = ReadingSteps.open(screens, tree, ch1);
        // The picture is the drawn band whose height differs from a text line. The tap lands at
        // the middle of that band.
        Point at = ReadingSteps.picture(reader);
        ReadingSteps.tapAt(reader, at.x, at.y);
        View zoom = ReadingSteps.zoomViewer(reader);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) zoom.findViewById(TheApp.RM().get_id_imageview())).getDrawable()).getBitmap();
        // The expected bitmap is decoded from the FB2's first binary element.
        assertTrue(shown.sameAs(picture(ch1)));

        // Back closes only the zoom viewer; the reader stays open.
        reader.onBackPressed();
        Screens.idle(1);
        assertEquals(View.GONE, zoom.getVisibility());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void chapterReopensWhereItWasLeft() {
        reader = ReadingSteps.open(screens, tree, ch1);
        ReadingSteps.tap(reader, 0.95f, 0.5f);
        String left = ReadingSteps.status(reader);
        List<String> lines = ReadingSteps.lines(reader);
        // The status panel's back button finishes the reader. Reopening ch1 from the tree must
        // restore the same page and the same lines.
        reader.findViewById(TheApp.RM().treebook_get_id_status_back()).performClick();
        assertTrue(reader.isFinishing());
        Screens.close(reader);

        reader = ReadingSteps.open(screens, tree, ch1);
        assertEquals(left, ReadingSteps.status(reader));
        assertEquals(lines, ReadingSteps.lines(reader));
    }

    private static String text(TreeReader reader) {
        // trim drops the spaces that blank cells at the ends of lines produce.
        return String.join(" ", ReadingSteps.lines(reader)).trim();
    }

    private static String fb2(TreeNode node) throws Exception {
        try (InputStream in = FileFactory.create(node.getFile()).getAlias().getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    /** The chapter's paragraphs, its title first, as its FB2 holds them. */
    private static List<String> paragraphs(TreeNode node) {
        List<String> out = new ArrayList<>();
        try {
            // DOTALL lets a paragraph span several lines, and the non-greedy group stops at the
            // first closing tag. Runs of whitespace collapse to one space, so "a\n   b" becomes "a
            // b".
            Matcher m = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL).matcher(fb2(node));
            while (m.find()) out.add(m.group(1).replaceAll("\\s+", " ").trim());
        } catch (Exception e) {
            // Wrapping the checked exception means callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return out;
    }

    private String paragraphOf(String line) {
        // This returns the first paragraph that contains the line. If none does, it throws an
        // AssertionError that carries the line.
        for (String p : paragraphs(ch1)) if (p.contains(line)) return p;
        throw new AssertionError(line);
    }

    private static Bitmap picture(TreeNode node) throws Exception {
        Matcher m = Pattern.compile("<binary[^>]*>([^<]*)</binary>").matcher(fb2(node));
        // The test fails here if the FB2 holds no binary element.
        assertTrue(m.find());
        byte[] png = Base64.decode(m.group(1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
