package com.mitabex.octobook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.ui.TreeCanvas;
import com.mitabex.stubs.ShadowSurfaceView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start's steps for reading a chapter page by page, answering, going back and zooming a picture, as a user takes them. */
public class ReadingSteps {
    /**
     * Returns the activity on top when done: the reader showing ch2, the first answer of ch1,
     * at its first page under the buy panel, for ch2 is not bought.
     */
    static Activity run(Screens screens, Activity top) {
        TreeNode ch1 = Tree.getInstance().getNode(0);
        TreeReader reader;
        if (top instanceof TreeReader) {
            reader = (TreeReader) top;  // the tree opened ch1 by itself
            loaded(reader);
        } else {
            reader = open(screens, top, ch1);
        }
        Activity tree = top instanceof TreeReader ? tree() : top;
        showPanel(reader);
        screens.show(reader, "ch1's first page and the status panel: " + shown(reader));

        boolean flip = drag(reader, 0.98f, 0.1f);
        screens.show(reader, "a drag from the right edge turned the page (page_flip played: " + flip + "): " + shown(reader));
        flip = tap(reader, 0.05f, 0.5f);
        screens.show(reader, "a tap in the left zone turned back (page_flip played: " + flip + "): " + shown(reader));
        flip = tap(reader, 0.95f, 0.5f);
        screens.show(reader, "a tap in the right zone turned forward (page_flip played: " + flip + "): " + shown(reader));
        flip = drag(reader, 0.3f, 0.9f);
        screens.show(reader, "a drag to the right turned back (page_flip played: " + flip + "): " + shown(reader));

        Point picture = picture(reader);
        tapAt(reader, picture.x, picture.y);
        View zoom = zoomViewer(reader);
        screens.show(reader, "a tap on the picture at " + picture.x + "," + picture.y + " opened the zoom viewer: " + describe(zoom));
        reader.onBackPressed();
        Screens.idle(1);
        screens.show(reader, "back closed the zoom viewer: " + describe(zoom));

        showPanel(reader);
        screens.show(reader, "a tap in the middle showed the status panel; the background button shows " + icon(reader, TheApp.RM().treebook_get_id_status_bg())
                + ", the music button is " + (reader.findViewById(TheApp.RM().treebook_get_id_status_music()).getVisibility() == View.VISIBLE ? "shown" : "hidden in a chapter"));
        for (int i = 0; i < 3; i++) {
            reader.findViewById(TheApp.RM().treebook_get_id_status_bg()).performClick();
            Screens.idle(0.5);
            screens.show(reader, "the background button: the page is " + background(reader) + ", the button now shows " + icon(reader, TheApp.RM().treebook_get_id_status_bg()));
        }
        tap(reader, 0.95f, 0.5f);
        showPanel(reader);
        String before = shown(reader);
        reader.findViewById(TheApp.RM().treebook_get_id_status_font()).performClick();
        Screens.idle(0.5);
        screens.show(reader, "the font button opened the menu of 4 sizes");
        reader.findViewById(TheApp.RM().treebook_get_id_status_font_menu_4()).performClick();
        Screens.idle(0.5);
        Screens.close(reader);
        reader = follow(screens, reader, "the largest size reopens the chapter: its splash");
        screens.show(reader, "the chapter at the largest size, opened at the paragraph it was in (was " + before + "): " + shown(reader));

        tap(reader, 0.95f, 0.5f);
        String left = shown(reader);
        reader.findViewById(TheApp.RM().treebook_get_id_status_back()).performClick();
        Screens.idle(0.5);
        Screens.close(reader);
        screens.show(tree, "the status panel's back left the chapter at " + left);
        reader = open(screens, tree, ch1);
        screens.show(reader, "ch1 reopened where it was left: " + shown(reader));

        while (page(reader)[0] < page(reader)[1]) tap(reader, 0.95f, 0.5f);
        screens.show(reader, "the last page shows ch1's answers \"" + ch1.getAnswer(0).getText() + "\" and \"" + ch1.getAnswer(1).getText() + "\": " + status(reader));
        Point answer = answer(reader, 0);
        tapAt(reader, answer.x, answer.y);
        Screens.close(reader);
        reader = follow(screens, reader, "the first answer opens ch2: its splash");
        Screens.idle(1);
        screens.show(reader, "ch2 at its first page, under the buy panel (not bought): " + shown(reader));
        screens.say("(the buy panel holds the page, so a swipe back to ch1 needs ch2 bought: ReadingJobTest does that)");
        return reader;
    }

    /** The chapter tree on the screen, under the reader. */
    static Activity tree() {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (a instanceof TreeActivity && !a.isFinishing()) return a;
        }
        throw new IllegalStateException("no chapter tree");
    }

    /** Opens the chapter as a user does on the tree, by touching the branch that leads to its node; returns the reader once the chapter shows. */
    static TreeReader open(Screens screens, Activity tree, TreeNode node) {
        touchBranch(tree, node);
        return follow(screens, tree, node.getName() + ": its splash");
    }

    /** Touches the middle of the branch that leads to the node on the tree. */
    static void touchBranch(Activity tree, TreeNode node) {
        TreeCanvas canvas = (TreeCanvas) tree.findViewById(TheApp.RM().treebook_get_id_canvas());
        Point to = TreeSteps.nodeAt(canvas, node);
        Point from = node.getParentNode() == null ? new Point(to.x, canvas.getHeight()) : TreeSteps.nodeAt(canvas, node.getParentNode());
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        touch(tree, at[0] + (from.x + to.x) / 2f, at[1] + (from.y + to.y) / 2f, at[0] + (from.x + to.x) / 2f);
        Screens.idle(0.5);
    }

    /** Starts the reader that from started last, shows its splash, and waits until its page shows. */
    static TreeReader follow(Screens screens, Activity from, String what) {
        TreeReader reader = start(screens, from);
        screens.show(reader, what);
        loaded(reader);
        return reader;
    }

    /** Starts the reader that from started last, as Android does, while its splash shows. */
    static TreeReader start(Screens screens, Activity from) {
        for (Intent intent : Screens.started(from)) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(TreeReader.class.getName())) {
                screens.say("-> start TreeReader");
                return Robolectric.buildActivity(TreeReader.class, intent).setup().get();
            }
        }
        throw new IllegalStateException("no reader started");
    }

    /** Waits until the chapter's pages are laid out and its splash is gone. */
    static void loaded(TreeReader reader) {
        Screens.waitFor(() -> reader.getReaderView() != null && reader.getReaderView().parsingIsComplete(), 30);
        Screens.idle(1);
    }

    /** Shows the status panel, if hidden, by a tap in the middle of the page. */
    static void showPanel(TreeReader reader) {
        if (reader.findViewById(TheApp.RM().get_id_status_panel_bottom()).getVisibility() != View.VISIBLE) tap(reader, 0.5f, 0.5f);
    }

    /** The status panel's page text, as "page n/N". */
    static String status(TreeReader reader) {
        return ((TextView) reader.findViewById(TheApp.RM().treebook_get_id_status_text2())).getText().toString();
    }

    /** The shown page's number and the chapter's page count, from the status panel. */
    static int[] page(TreeReader reader) {
        Matcher m = Pattern.compile("(\\d+)/(\\d+)").matcher(status(reader));
        return m.find() ? new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) } : null;
    }

    static String shown(TreeReader reader) {
        List<String> lines = lines(reader);
        return status(reader) + (lines.isEmpty() ? "" : ", \"" + lines.get(0) + "\" …");
    }

    /** A drag across the page at mid height, from and to a fraction of its width; whether page_flip played. */
    static boolean drag(TreeReader reader, float from, float to) {
        View page = reader.getRootView();
        float y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float x0 = page.getWidth() * from, x1 = page.getWidth() * to;
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        return settle(reader);
    }

    /** A tap at fractions of the page's width and height; whether page_flip played. */
    static boolean tap(TreeReader reader, float x, float y) {
        View page = reader.getRootView();
        return tapAt(reader, page.getWidth() * x, page.getHeight() * y);
    }

    static boolean tapAt(TreeReader reader, float x, float y) {
        touch(reader, x, y, x);
        return settle(reader);
    }

    private static void touch(Activity activity, float x, float y, float upX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, upX, y, 0));
    }

    /** Lets a page turn's animation run to its end; whether the page turn's sound was playing. */
    static boolean settle(TreeReader reader) {
        View view = (View) reader.getReaderView();
        MediaPlayer flip = ReflectionHelpers.getField(view, "page_flipper");
        boolean played = flip != null && flip.isPlaying();
        Screens.waitFor(() -> !ReflectionHelpers.<Boolean>getField(view, "mAnimate"), 5);
        Screens.idle(0.5);
        return played;
    }

    /** The frame the reader's display shows. */
    static Bitmap frame(TreeReader reader) {
        ShadowSurfaceView display = Shadow.extract(reader.getReaderView());
        return display.getPostedBitmap();
    }

    /** The page's colour, where nothing is drawn on it. */
    static String background(TreeReader reader) {
        return String.format("#%06X", frame(reader).getPixel(1, 1) & 0xFFFFFF);
    }

    /** The resource an image button shows. */
    static String icon(Activity activity, int id) {
        ImageView button = (ImageView) activity.findViewById(id);
        int res = Shadows.shadowOf(button.getDrawable()).getCreatedFromResId();
        return res == 0 ? "nothing" : activity.getResources().getResourceEntryName(res);
    }

    /** The zoom viewer's overlay, or null while none was made. */
    static View zoomViewer(TreeReader reader) {
        View image = reader.getRootView().findViewById(TheApp.RM().get_id_imageview());
        return image == null ? null : (View) image.getParent();
    }

    static String describe(View zoom) {
        if (zoom == null || zoom.getVisibility() != View.VISIBLE) return "not shown";
        ImageView image = (ImageView) zoom.findViewById(TheApp.RM().get_id_imageview());
        Drawable d = image.getDrawable();
        return "shows a picture of " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }

    /** Where an answer's button lies on the last page. */
    static Point answer(TreeReader reader, int i) {
        Rect r = ReflectionHelpers.getField(reader.getReaderView(), i == 0 ? "mAnswerRect1" : "mAnswerRect2");
        return new Point(r.centerX(), r.centerY());
    }

    /** The middle of the picture the shown page holds: the drawn band that is not a text line. */
    static Point picture(TreeReader reader) {
        Bitmap page = frame(reader);
        List<int[]> bands = bands(page);
        int text = bands.get(0)[1] - bands.get(0)[0];
        for (int[] b : bands) {
            if (b[1] - b[0] != text) {
                int y = (b[0] + b[1]) / 2, bg = page.getPixel(0, 0), x0 = -1, x1 = -1;
                for (int x = 0; x < page.getWidth(); x++)
                    if (page.getPixel(x, y) != bg) {
                        if (x0 < 0) x0 = x;
                        x1 = x;
                    }
                return new Point((x0 + x1) / 2, y);
            }
        }
        return null;
    }

    /** The runs of rows, [first, end), where something is drawn on the page. */
    private static List<int[]> bands(Bitmap page) {
        List<int[]> out = new ArrayList<>();
        int bg = page.getPixel(0, 0), w = page.getWidth();
        int[] row = new int[w];
        int start = -1;
        for (int y = 0; y <= page.getHeight(); y++) {
            boolean drawn = false;
            if (y < page.getHeight()) {
                page.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w && !drawn; x++) drawn = row[x] != bg;
            }
            if (drawn && start < 0) start = y;
            if (!drawn && start >= 0) {
                out.add(new int[] { start, y });
                start = -1;
            }
        }
        return out;
    }

    /**
     * The text lines the shown page holds: the engine draws each character as a solid cell whose
     * RGB 5-6-5 bits hold its code, with one blank column after it; a blank cell is a space.
     */
    static List<String> lines(TreeReader reader) {
        List<String> out = new ArrayList<>();
        Bitmap page = frame(reader);
        if (page == null) return out;
        List<int[]> bands = bands(page);
        if (bands.isEmpty()) return out;
        int bg = page.getPixel(0, 0), height = bands.get(0)[1] - bands.get(0)[0];
        int y = (bands.get(0)[0] + bands.get(0)[1]) / 2, left = 0, run;
        while (page.getPixel(left, y) == bg) left++;
        for (run = left; page.getPixel(run, y) != bg; run++) ;
        int cell = run - left + 1;
        for (int[] b : bands) {
            if (b[1] - b[0] != height) continue;
            y = (b[0] + b[1]) / 2;
            StringBuilder line = new StringBuilder();
            for (int x = left; x + cell - 1 <= page.getWidth(); x += cell) {
                int c = page.getPixel(x, y);
                line.append(c == bg ? ' ' : (char) ((Color.red(c) >> 3) << 11 | (Color.green(c) >> 2) << 5 | Color.blue(c) >> 3));
            }
            out.add(line.toString().trim());
        }
        return out;
    }
}
