/*
 * Declares the in-book button panel for putting a bookmark, jumping to a page and quitting. It
 * passes a three-button table of four ints each (id, drawable, label, visibility) to ButtonPanel.
 * All three buttons start as View.GONE, and this class adds no click mapping of its own.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class GraphBookopsButtonPanel extends ButtonPanel {

    private static final int[] BUTTON_INFO = {
            TheApp.RM().get_id_button_put_bookmark(), TheApp.RM().get_drawable_inbookops_put_bookmark(), TheApp.RM().get_string_btn_inbookops_put_bookmark(), View.GONE,
            TheApp.RM().get_id_button_goto_page(), TheApp.RM().get_drawable_inbookops_goto_page(), TheApp.RM().get_string_btn_inbookops_goto_page(), View.GONE,
            TheApp.RM().get_id_button_quit(), TheApp.RM().get_drawable_back(), TheApp.RM().get_string_btn_quit(), View.GONE,
    };

    public GraphBookopsButtonPanel(Context context) {
        super(context, BUTTON_INFO, true);
    }

    public GraphBookopsButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, true);
    }
}
