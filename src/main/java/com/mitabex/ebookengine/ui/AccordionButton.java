/*
 * Radio button that keeps a fixed aspect ratio taken from the resource manager and can draw a
 * one-line separator. In portrait the height follows the measured width. In landscape the width
 * follows the measured height and is also applied to the parent through layout params. One Paint
 * and one LayoutParams are static and shared by all instances.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mitabex.ebookengine.TheApp;

public class AccordionButton extends RadioButton {

    private static final String LOG_TAG = "AccordionButton";

    /**
     * These sizes are read once, when the class is initialized, so TheApp.RM() must be usable by
     * then.
     */
    private static final int ACCORDION_BUTTON_WIDTH = TheApp.RM().getAccordionButtonWidth();
    private static final int ACCORDION_BUTTON_HEIGHT = TheApp.RM().getAccordionButtonHeight();

    private static final int ACCORDION_BUTTON_WIDTH_LANDSCAPE = TheApp.RM().getAccordionButtonWidthLandscape();
    private static final int ACCORDION_BUTTON_HEIGHT_LANDSCAPE = TheApp.RM().getAccordionButtonHeightLandscape();

    /**
     * One LayoutParams object is shared by every button; each landscape measure rewrites its width
     * and applies it to that button's parent.
     */
    private static RadioGroup.LayoutParams parentLayoutParams;
    static
    {
        parentLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
    }

    private static Paint paint = new Paint();
    static
    {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
    }

    public AccordionButton(Context context) {
        super(context);
    }

    public AccordionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccordionButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        if(TheApp.isLandscapeOrientation()) {
            // Example: landscape sizes of 120 by 60 and a measured height of 50 give a width of
            // 100. The multiplication comes before the division so integer math loses less.
            measuredWidth = measuredHeight * ACCORDION_BUTTON_WIDTH_LANDSCAPE / ACCORDION_BUTTON_HEIGHT_LANDSCAPE;
            parentLayoutParams.width = measuredWidth;
            ((View)getParent()).setLayoutParams(parentLayoutParams);
        } else {
            // Example: portrait sizes of 200 by 100 and a measured width of 300 give a height of
            // 150.
            measuredHeight = measuredWidth * ACCORDION_BUTTON_HEIGHT / ACCORDION_BUTTON_WIDTH;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(TheApp.RM().isHomeAccordionButtonsBordered()) {
            // bottom border in landscape, right border otherwise
            if (TheApp.isLandscapeOrientation()) {
                // The line is drawn one pixel inside the edge so it stays within the view's
                // bounds.
                float y = getHeight() - 1;
                canvas.drawLine(0, y, getWidth(), y, paint);
            } else {
                float x = getWidth() - 1;
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
        }
    }
}
