/*
 * Lays out text at size 20 under native graphics, so measuring uses real fonts, and reads
 * drawToString, which wraps each line in braces. In a 100-pixel-wide rect, a hyphenated word too
 * wide for one line is split across lines. All its characters stay in order, and wasCut stays
 * false because the 1000-pixel height fits everything. A 150×50 rect cannot hold the sentence, so
 * wasCut is true.
 */
package com.mitabex.ebookengine.treebook.utils;

import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How an answer button's text is laid out in its rect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRectTest {
    private final Paint paint = new Paint();

    @Test
    public void aWordWiderThanTheRectIsCutAcrossLines() {
        paint.setTextSize(20);
        String word = "переподготовка-переподготовка";
        TextRect rect = new TextRect("Да " + word, new Rect(0, 0, 100, 1000), 0, paint);
        String lines = rect.drawToString();
        assertFalse(rect.wasCut());
        assertTrue(lines, lines.startsWith("{Да}"));
        // Stripping braces and spaces must give back the input without its space, so the split
        // loses no character.
        assertEquals("Да" + word, lines.replaceAll("[{} ]", ""));
    }

    @Test
    public void textCutToTheRectEndsInAnEllipsis() {
        paint.setTextSize(20);
        TextRect rect = new TextRect("Анна открыла конверт и прочла письмо до конца при свече", new Rect(0, 0, 150, 50), 0, paint);
        assertTrue(rect.wasCut());
        assertTrue(rect.drawToString(), rect.drawToString().endsWith("...}"));
    }
}
