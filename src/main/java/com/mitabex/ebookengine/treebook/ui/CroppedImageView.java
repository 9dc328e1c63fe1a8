/*
 * An ImageView that draws its drawable across the whole view. When the image is proportionally
 * longer than the view along the view's longer axis, the bounds are pushed past the view's edges
 * on that axis, so the image keeps its proportions and the excess lies outside the view. Without a
 * drawable it falls back to normal ImageView drawing.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CroppedImageView extends ImageView {

    public CroppedImageView(Context context) {
        super(context);
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CroppedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            super.onDraw(canvas);
            return;
        }

        // The bounds start as the full view, and in every case not adjusted below the drawable is
        // stretched to exactly this rectangle.
        Rect rect = new Rect(0, 0, getWidth(), getHeight());

        if (getWidth() < getHeight()) {
            float ratioThis = (float) getWidth() / (float) getHeight();
            float ratioOrig = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            // The image is narrower than the view in proportion, so the bounds grow above and
            // below. A 600x1000 view with a 400x1000 image gives imgHeight 666 and rh 250, so the
            // bounds span -250 to 1250.
            if (ratioThis > ratioOrig) {
                int imgHeight = (int) ((float) drawable.getIntrinsicWidth() / ratioThis);
                int rh = (int) ((((float) (drawable.getIntrinsicHeight()) - (float) imgHeight) / 2) / (float) imgHeight
                                * getHeight());
                rect.top = -rh;
                rect.bottom = getHeight() + rh;
            }
        } else {
            float ratioThis = (float) getWidth() / (float) getHeight();
            float ratioOrig = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            // This mirrors the portrait case for wide and square views. An 800x400 view with a
            // 900x300 image gives ratioThis 2 and ratioOrig 3, so imgWidth is 600 and rw is 150 /
            // 600 * 800 = 200. The bounds then span -200 to 1000 across a height of 400.
            if (ratioThis < ratioOrig) {
                int imgWidth = (int) ((float) drawable.getIntrinsicHeight() * ratioThis);
                int rw = (int) ((((float) (drawable.getIntrinsicWidth()) - (float) imgWidth) / 2) / (float) imgWidth
                                * getWidth());
                rect.left = -rw;
                rect.right = getWidth() + rw;
            }
        }

        drawable.setBounds(rect);
        drawable.draw(canvas);
    }
}
