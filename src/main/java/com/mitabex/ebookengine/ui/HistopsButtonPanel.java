/*
 * Declares the history button panel with two buttons, delete and delete all, both starting as
 * View.GONE. Callers switch the buttons through enableDelete and enableDeleteAll. button2hop turns
 * a clicked view into a HistOperations value.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class HistopsButtonPanel extends ButtonPanel {

    public enum HistOperations {
        NONE,
        DELETE,
        DELETE_ALL,
    }

    private static final int[] BUTTON_INFO = {
            TheApp.RM().get_id_button_delete(), TheApp.RM().get_drawable_histops_delete(), TheApp.RM().get_string_btn_histops_delete(), View.GONE,
            TheApp.RM().get_id_button_delete_all(), TheApp.RM().get_drawable_histops_delete_all(), TheApp.RM().get_string_btn_histops_delete_all(), View.GONE,
    };

    public HistopsButtonPanel(Context context) {
        super(context, BUTTON_INFO, true);
    }

    public HistopsButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, true);
    }

    public void enableDelete(boolean value) {
        enableButton(TheApp.RM().get_id_button_delete(), value);
    }

    public void enableDeleteAll(boolean value) {
        enableButton(TheApp.RM().get_id_button_delete_all(), value);
    }

    /**
     * The nested conditionals compare the view id with the delete id first, then the delete-all
     * id. Any other view, such as one from another panel, maps to NONE.
     */
    public HistOperations button2hop(View b) {
        final int buid = b.getId();
        return (buid == TheApp.RM().get_id_button_delete()) ? HistOperations.DELETE :
                (buid == TheApp.RM().get_id_button_delete_all()) ? HistOperations.DELETE_ALL :
                HistOperations.NONE;
    }
}
