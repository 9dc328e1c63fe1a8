/*
 * Button panel holding a single quit button. It passes its id, the back drawable, the quit label
 * and View.GONE, together with true, to ButtonPanel from both constructors. After inflation it
 * sets a bold font on the no-settings text when the layout contains it.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;

public class MinopsWithExitButtonPanel extends ButtonPanel {
    private final static int[] BUTTON_INFO =
            {
                    TheApp.RM().get_id_button_quit(),
                    TheApp.RM().get_drawable_back(),
                    TheApp.RM().get_string_btn_quit(),
                    View.GONE
            };

    public MinopsWithExitButtonPanel(Context context) {
        super(context, BUTTON_INFO, true);
    }

    public MinopsWithExitButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, true);
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate();

        TextView tv = (TextView)findViewById(TheApp.RM().get_id_tvNoSettings());
        if(tv != null) tv.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
    }
}
