/*
 * ImageView that draws a number over its image, adding an optional corner bitmap stretched over
 * the whole view. It keeps its shape at the aspect ratio of two dimension resources. The number
 * comes from the "number" layout attribute or from setNumber and increaseNumber, which trigger a
 * redraw. A value of zero or below draws nothing extra. The corner bitmap and text paint are
 * static and shared by every instance.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

public class NumButton extends ImageView {
    /**
     * Shown number. It stays 99 without attributes; with attributes it takes the layout's "number"
     * value, which defaults to 0 when absent.
     */
    private int num;

    private static Bitmap bmpCorner = null;
    private static Paint paint = new Paint();

    static{
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(TheApp.getContext().getResources().getColor(TheApp.RM().get_color_numbutton_text_color()));
        paint.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
    }

    public NumButton(Context context, AttributeSet attrs) {
        super( context, attrs );
        this.num = 99;
        init(context, attrs);
    }

    public NumButton(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        this.num = 99;
        init(context, attrs);
    }

    public NumButton(Context context) {
        this(context, (AttributeSet)null);
        init(context, (AttributeSet)null);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // The corner bitmap is decoded only when the resource id is not -1, and each init decodes
        // it again into the shared static field.
        if(TheApp.RM().get_drawable_corner() != -1)
            bmpCorner = BitmapFactory.decodeResource(getResources(), TheApp.RM().get_drawable_corner());

        setAdjustViewBounds(true);
        
        if(attrs!= null) {
            this.num = attrs.getAttributeIntValue("http://com.mitabex.ebookengine/schema", "number", 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // In landscape the measured height is kept and the width is derived; in portrait the width
        // is kept and the height is derived, both from the width/height dimension ratio. For
        // example, dimensions 60x80 and a portrait width of 120 give a height of 160.
        if(TheApp.isLandscapeOrientation()) {
            float constW = getResources().getDimension(TheApp.RM().get_dimen_numbutton_width());
            float constH = getResources().getDimension(TheApp.RM().get_dimen_numbutton_height());
            width = (int) (height * constW / constH);
        } else {
            float constW = getResources().getDimension(TheApp.RM().get_dimen_numbutton_width());
            float constH = getResources().getDimension(TheApp.RM().get_dimen_numbutton_height());
           height = (int) (width * constH / constW);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(num > 0) {
            // Scale of the actual width against the design width. The text position dimensions are
            // multiplied by it, so the number keeps its place as the button grows; e.g. a design
            // width of 60 and a view width of 120 give coeff 2.
            float dm = (int) getResources().getDimension(TheApp.RM().get_dimen_numbutton_width());
            float coeff;
            coeff = (float) getWidth() / dm;
            if(bmpCorner!=null) {
                // Mesh of one cell: the bitmap's four corners are mapped to the view's four
                // corners, stretching it over the whole view.
                float[] dst = {
                        0, 0,
                        getWidth(), 0,
                        0, getHeight(),
                        getWidth(), getHeight()
                };
                canvas.save();
                canvas.translate( -(getWidth()-dm*coeff)/2.0f, 0 );
                canvas.drawBitmapMesh(bmpCorner, 1, 1, dst, 0, null, 0, null);
                canvas.restore();
            }

            // Text size is 15% of the view height, so a view 160 px tall gets 24 px text. The
            // shared paint is centred, so the x coordinate is the middle of the number.
            paint.setTextSize(getHeight() * 0.15f);
            canvas.drawText(""+num, getTextX() * coeff, getTextY() * coeff, paint);
        }
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * Calls invalidate so the view redraws with the new value.
     */
    public void setNumber(int num) {
        this.num = num;
        invalidate();
    }

    public int getNumber() {
        return this.num;
    }

    public void increaseNumber(int inc) {
        setNumber(getNumber() + inc);
    }

    protected float getTextX() {
        return getResources().getDimension(TheApp.RM().get_dimen_numbutton_text_x());
    }

    protected float getTextY() {
        return getResources().getDimension(TheApp.RM().get_dimen_numbutton_text_y());
    }

}
