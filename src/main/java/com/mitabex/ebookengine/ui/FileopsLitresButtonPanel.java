/*
 * Holds a search-and-sort button panel whose button table comes whole from
 * TheApp.RM().getButtonsFor_FileopsLitresButtonPanel() rather than being written out here. No
 * click ever maps to a file operation. button2vop recognises only the search and sort ids, and the
 * setters pass those two ids to the base class.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FileOperation;
import com.mitabex.ebookengine.utils.ViewOperation;

public class FileopsLitresButtonPanel extends ButtonPanel {

    private static final int[] BUTTON_INFO = TheApp.RM().getButtonsFor_FileopsLitresButtonPanel();

    public FileopsLitresButtonPanel(Context context) {
        super(context, BUTTON_INFO, true);
    }

    public FileopsLitresButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, true);
    }

    /**
     * Returns FOP.NONE whatever view is passed in.
     */
    public FileOperation.FOP button2fop(View b) {
        FileOperation.FOP fop = FileOperation.FOP.NONE;

        return fop;
    }

    /**
     * Unlike FileopsButtonPanel, this panel does not map the showfilter id, so it yields VOP.NONE.
     */
    public ViewOperation.VOP button2vop(View b) {
        ViewOperation.VOP vop = ViewOperation.VOP.NONE;
        final int buid = b.getId();

        if (buid == TheApp.RM().get_id_button_search()) {
            vop = ViewOperation.VOP.SEARCH;
        } else if (buid == TheApp.RM().get_id_button_sort()) {
            vop = ViewOperation.VOP.SORT;
        }

        return vop;
    }

    public void enableSearch(boolean value) {
        enableButton(TheApp.RM().get_id_button_search(), value);
    }

    public void enableSort(boolean value) {
        enableButton(TheApp.RM().get_id_button_sort(), value);
    }

    public void setSortDescription(String des) {
        setDescription(TheApp.RM().get_id_button_sort(), des);
    }
}
