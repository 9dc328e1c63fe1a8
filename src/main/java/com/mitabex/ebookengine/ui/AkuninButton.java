/*
 * A TextView styled as a button. init gives it a background drawable, centered bold text and
 * clickability, and takes its pixel text size from android:textSize or from a dimension default.
 * The text is gray while disabled and in the resource button color otherwise, and setEnabled keeps
 * that color in step with the state.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

public class AkuninButton extends TextView
{
    private int mNormalTextColor;

    public AkuninButton(Context context)
    {
        this(context, null);
        init(context, null);
    }

    public AkuninButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public AkuninButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        setBackgroundResource(TheApp.RM().get_drawable_akuninbutton_background());
        setGravity(Gravity.CENTER);
        setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
        setClickable(true);

        // The dimension resource is read in pixels and truncated to int, in the same way as the
        // attribute value below.
        int defaultTextSize = (int)getResources().getDimension(R.dimen.akuninbutton_text_size);

        int textSizePx = defaultTextSize;
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textSize});
            try
            {
                // getDimension returns the -1 default when textSize is absent from attrs, and a
                // failed read is also mapped to -1, so both cases fall back to defaultTextSize.
                textSizePx = (int)a.getDimension(0, -1);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                textSizePx = -1;
            }
            finally
            {
                a.recycle();
            }
            if (textSizePx == -1)
            {
                textSizePx = defaultTextSize;
            }
        }

        // The normal color is cached so that setEnabled can restore it after switching to
        // Color.GRAY.
        mNormalTextColor = getContext().getResources().getColor(TheApp.RM().get_color_button_color());
        if (!this.isEnabled())
            this.setTextColor(Color.GRAY);
        else
            this.setTextColor(mNormalTextColor);

        // The unit is raw pixels because textSizePx already holds a pixel value, so it is not
        // scaled by density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    public void setMultiLine(boolean multiline)
    {
        setSingleLine(!multiline);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (!enabled)
            this.setTextColor(Color.GRAY);
        else
            this.setTextColor(mNormalTextColor);
    }
}
