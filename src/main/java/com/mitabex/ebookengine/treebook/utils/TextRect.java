/*
 * Lays out a string as wrapped lines that fit a rectangle minus a border, then draws those lines
 * on a Canvas or renders them as a brace-delimited string. The constructor runs prepare, which
 * records each line's start and exclusive stop offsets in parallel arrays and moves the caller's
 * Rect bottom to match the laid-out height. After that, draw and drawToString only read those
 * arrays. Line breaks come from getLineEnd, which halves the candidate span until it fits the
 * width and then moves the break to a space. When lines overflow the height, the last line is
 * dropped, and wasCut makes the final kept line end in "...".
 */
package com.mitabex.ebookengine.treebook.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextRect {

    static private int MAX_LINES=256;

    private String mText;

    private Rect rect;
    private int mBorder;
    private Paint.Align mAlign;
    private int mMaxWidth;
    private int mMaxHeight;
    private Paint.FontMetricsInt metrics = null;
    private Paint paint = null;

    private String text;
    private int mLength;
    /**
     * For each line, starts holds the first index into mText and stops holds the exclusive end
     * index; both arrays are sized to MAX_LINES.
     */
    private int [] starts = new int[MAX_LINES];
    private int [] stops = new int[MAX_LINES];
    private int lines = 0;
    private Rect bounds = new Rect();
    private boolean wasCut = false;

    public Rect getRect() {
        return rect;
    }

    public TextRect(String text, Rect rect, int border, Paint paint) {
        this(text, rect, border, paint, Paint.Align.LEFT);
    }

    public TextRect(String text, Rect rect, int border, Paint paint, Paint.Align align) {

        this.metrics = paint.getFontMetricsInt();
        this.text = text;
        this.paint = paint;

        // The Rect is kept by reference, so the change prepare makes to its bottom is seen by the
        // caller.
        this.rect = rect;
        mBorder = border;
        mAlign = align;
        prepare();
    }

    public void setAlign(Paint.Align align) {
        mAlign = align;
    }

    private void prepare() {

        int iWidth = rect.width();
        int iHeight = rect.height();

        mText = text;
        // These three replacements turn literal backslash escape pairs in the input into real
        // newline, tab and carriage-return characters before layout.
        mText = mText.replaceAll("\\\\n", "\n");
        mText = mText.replaceAll("\\\\t", "\t");
        mText = mText.replaceAll("\\\\r", "\r");

        mLength = mText.length();

        mMaxWidth = iWidth - 2*mBorder;
        mMaxHeight = iHeight - 2*mBorder;

        // One line is ascent plus descent tall; leading is added only between lines, in the loop
        // below.
        int textHeight = -metrics.ascent + metrics.descent;

        int curHeight = 0;

        lines = 0;
        int start = 0;
        // Each pass lays out one line: it skips leading whitespace, finds the break, then skips
        // any newlines after it.
        while (curHeight <= mMaxHeight && start < mLength) {

            // skip leading whitespace
            while (start < mLength) {
                String str = mText.substring(start, start + 1);
                char c = str.charAt(0);
                if ('\n' == c || '\r' == c || '\t' == c || ' ' == c) {
                    start++;
                } else {
                    break;
                }
            }
            starts[lines] = start;

            int stop = prepareLine(start);
            // A negative stop ends layout at once, skipping the overflow check and the bottom
            // adjustment below.
            if (stop < 0) return;
            stops[lines] = stop;

            // the next line starts after any line breaks
            while (stop < mLength) {

                String str = mText.substring(stop, stop + 1);

                if (str.equals("\n")) {
                    stop++;

                } else {
                    break;
                }
            }
            start = stop;

            if (curHeight != 0) curHeight += metrics.leading;
            curHeight += textHeight;
            lines++;
        }

        // The loop exits only after the line that pushed the height past the limit, so that line
        // is removed. Example: a limit of 100, line height 30 and leading 5 give heights 30, 65,
        // 100 and 135, so the fourth line is dropped and the height is clamped to 100.
        if (curHeight > mMaxHeight) {
            wasCut = true;
            curHeight = mMaxHeight;
            lines--;
        }

        // bottom becomes top plus the laid-out height plus both borders, which shrinks or grows
        // the rect to fit the text.
        rect.bottom = rect.top + curHeight + 2*mBorder;
    }

    private int prepareLine(int start) {
        int newLineChar = getNewLineChar(start);
        return getLineEnd(start, newLineChar);
    }

    private int getLineEnd(int start, int newLineChar) {

        // While the span [start,end) is too wide, end moves to its midpoint; the loop stops once
        // the span fits or is empty.
        int end = newLineChar;
        while (true) {
            paint.getTextBounds(mText, start, end, bounds);
            int half = ((end - start) / 2) + start;
            if (bounds.width() > mMaxWidth && half != end) end = half;
            else break;
        }

        // If the whole span up to the newline or the end of the text fits, no word search is
        // needed.
        if (end == newLineChar) {
            return end;
        }

        // Otherwise the search moves forward from just before the fitting end and takes each later
        // space as the break, as long as the text up to it still fits and the space lies before
        // the newline.
        int newStart = end - 1;
        int oldStart = newStart;
        while (true) {

            int spaceIndex = mText.indexOf(' ', newStart + 1);
            if (spaceIndex == -1) break;
            if (spaceIndex > newLineChar) break;

            paint.getTextBounds(mText, start, spaceIndex, bounds);

            if (spaceIndex < newLineChar && bounds.width() <= mMaxWidth) {
                newStart = spaceIndex;
            } else break;
        }

        // Example: for "hello world foo" with about eight characters fitting, halving gives end 7
        // and the text up to the space at 11 is too wide, so the backward scan finds the space at
        // 5 and the line is "hello". If no space is found, the break falls one character before
        // the halved end, inside the word.
        if (oldStart == newStart ) {
            boolean space = false;
            for (; end >= start; --end) {
                String str = mText.substring(end, end+1);
                if (str.charAt(0) == ' ') {
                    space = true;
                    break;
                }
            }
            if (!space || end <= 0) end = newStart;
        } else {
            end = newStart;
        }

        return end;
    }

    private int getNewLineChar(int start) {
        int newLineIndex = mText.indexOf('\n', start);
        // With no newline ahead, the line may run to the end of the text.
        return (newLineIndex == -1) ? mLength : newLineIndex;
    }

    public String drawToString() {
        String result = "";

        String str;
        for (int i=0; i<lines; ++i) {

            // In a cut layout, the last line loses its final three characters to "..." when it has
            // more than three.
            if (wasCut && i==lines-1 && stops[i] - starts[i] > 3) {
                str = mText.substring(starts[i], stops[i] - 3).concat("...");
            } else {
                str = mText.substring(starts[i], stops[i]);
            }

            result += "{"+str+"}";
        }

        return result;
    }

    public void draw(Canvas canvas) {

        // Each baseline sits at the line's top plus the ascent; after drawing, descent plus
        // leading move y to the next line's top.
        int textHeight = -metrics.ascent;
        int leadingHeight = metrics.descent + metrics.leading;

        int y = rect.top + mBorder;

        String str;
        for (int i=0; i<=lines-1; ++i) {

            y += textHeight;

            // Handles a zero-length line, such as the one produced when only whitespace remains
            // after the previous line.
            if (starts[i] < stops[i]) {
                if (wasCut && i==lines-1 && stops[i] - starts[i] > 3) {
                    str = mText.substring(starts[i], stops[i] - 3).concat("...");
                } else {
                    str = mText.substring(starts[i], stops[i]);
                }
            } else {
                str = "";
            }

            // This sets the alignment on the shared Paint so the x anchor below matches it: the
            // middle of the inner width, the right inner edge, or the left inner edge.
            paint.setTextAlign(mAlign);
            if (mAlign == Paint.Align.CENTER) {
                canvas.drawText(str, rect.left + mBorder + mMaxWidth/2, y, paint);
            } else if (mAlign == Paint.Align.RIGHT) {
                canvas.drawText(str, rect.right - mBorder, y, paint);
            } else {
                canvas.drawText(str, rect.left + mBorder, y, paint);
            }

            y += leadingHeight;
        }
    }

    public final boolean wasCut() {
        return wasCut;
    }
}
