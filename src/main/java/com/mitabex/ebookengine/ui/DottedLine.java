/*
 * Draws a dashed line, horizontal or vertical, in the app's main colour. The orientation comes
 * from an optional custom XML attribute read in init. onMeasure then forces the thin side to 4
 * pixels, and onDraw fills 4-pixel dashes every 8 pixels along the long side.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class DottedLine extends View {

    private Paint paint = null;
    /**
     * Horizontal is the default. Once the attribute is present, only the exact value "horizontal"
     * keeps it; any other value makes the line vertical.
     */
    private boolean isHor = true;

    public DottedLine (Context context) {
        this(context, null);
        init(context, null);
    }

    public DottedLine (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DottedLine (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init (Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(getContext().getResources().getColor(TheApp.RM().get_color_main_color()));
        if (attrs == null) return;
        String orientation = attrs.getAttributeValue("http://com.mitabex.ebookengine/schema", "lineorientation");
        if (orientation != null) isHor = orientation.equals("horizontal");
    }

    @Override protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // In the layout editor the view keeps the size from super.onMeasure instead of being
        // forced thin.
        if(isInEditMode()) return;

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        if( isHor ) {
            // The 4-pixel thickness matches the dash length used in onDraw.
            this.setMeasuredDimension(width, 4);
        } else {
            this.setMeasuredDimension(4, height);
        }
    }

    @Override public void onDraw (final Canvas canvas) {
        final int w = this.getWidth();
        final int h = this.getHeight();
        if (isHor) {
            // Each dash covers i to i+4 and is followed by a 4-pixel gap. For example, a width of
            // 20 gives dashes at 0, 8 and 16. The i<10000 bound caps the loop at 1250 dashes.
            for (int i=0; i<w && i<10000; i=i+8) {
                canvas.drawRect(i, 0, i+4, h, paint);
            }
        } else {
            for (int i=0; i<h && i<10000; i=i+8) {
                canvas.drawRect(0, i, w, i+4, paint);
            }

        }
    }
}
