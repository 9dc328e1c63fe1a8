/*
 * Declares a file-operations button panel and turns clicked buttons back into operation values.
 * BUTTON_INFO is passed to the ButtonPanel constructors. button2fop and button2vop turn a clicked
 * view's id into a FileOperation.FOP or a ViewOperation.VOP. The enable and description setters
 * pass a fixed button id to the base class's enableButton and setDescription. Each mapper returns
 * NONE for the ids the other one handles, so one click can be checked against both.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FileOperation;
import com.mitabex.ebookengine.utils.ViewOperation;

public class FileopsButtonPanel extends ButtonPanel{

    /**
     * Flat table read in groups of four ints per button: id, drawable, label string and initial
     * visibility, giving nine buttons in 36 entries. Only sort and showfilter start as
     * View.VISIBLE; the other seven start as View.GONE. The array is built once, when the class is
     * initialized, so TheApp.RM() must already answer these getters by then. A new button must be
     * added as a full group of four in this order.
     */
    private static final int[] BUTTON_INFO = {
            TheApp.RM().get_id_button_copy(), TheApp.RM().get_drawable_fileop_copy(), TheApp.RM().get_string_btn_fileop_copy(), View.GONE,
            TheApp.RM().get_id_button_cut(), TheApp.RM().get_drawable_fileop_cut(), TheApp.RM().get_string_btn_fileop_cut(), View.GONE,
            TheApp.RM().get_id_button_paste(), TheApp.RM().get_drawable_fileop_paste(), TheApp.RM().get_string_btn_fileop_paste(), View.GONE,
            TheApp.RM().get_id_button_newfolder(), TheApp.RM().get_drawable_fileop_newfolder(), TheApp.RM().get_string_btn_fileop_newfolder(), View.GONE,
            TheApp.RM().get_id_button_rename(), TheApp.RM().get_drawable_fileop_rename(), TheApp.RM().get_string_btn_fileop_rename(), View.GONE,
            TheApp.RM().get_id_button_delete(), TheApp.RM().get_drawable_fileop_delete(), TheApp.RM().get_string_btn_fileop_delete(), View.GONE,
            TheApp.RM().get_id_button_search(), TheApp.RM().get_drawable_fileop_search(), TheApp.RM().get_string_btn_fileop_search(), View.GONE,
            TheApp.RM().get_id_button_sort(), TheApp.RM().get_drawable_fileop_sort(), TheApp.RM().get_string_btn_fileop_sort(), View.VISIBLE,
            TheApp.RM().get_id_button_showfilter(), TheApp.RM().get_drawable_fileop_showfilter(), TheApp.RM().get_string_btn_fileop_showfilter(), View.VISIBLE,
    };

    public FileopsButtonPanel(Context context) {
        super(context, BUTTON_INFO, true);
    }

    public FileopsButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, true);
    }

    /**
     * Uses an if/else chain because the ids come from method calls, not compile-time constants, so
     * a switch cannot be used. Six of the nine buttons map to an FOP. Search, sort, showfilter and
     * any view outside this panel fall through to FOP.NONE; for example, a click on sort gives
     * NONE here and VOP.SORT from button2vop.
     */
    public FileOperation.FOP button2fop(View b) {
        FileOperation.FOP fop = FileOperation.FOP.NONE;
        final int buid = b.getId();

        if (buid == TheApp.RM().get_id_button_copy()) {
            fop = FileOperation.FOP.COPY;
        }
        else if (buid == TheApp.RM().get_id_button_cut()) {
            fop = FileOperation.FOP.CUT;
        }
        else if (buid == TheApp.RM().get_id_button_rename()) {
            fop = FileOperation.FOP.RENAME;
        }
        else if (buid == TheApp.RM().get_id_button_delete()) {
            fop = FileOperation.FOP.DELETE;
        }
        else if (buid == TheApp.RM().get_id_button_paste()) {
            fop = FileOperation.FOP.PASTE;
        }
        else if (buid == TheApp.RM().get_id_button_newfolder()) {
            fop = FileOperation.FOP.MKDIR;
        }

        return fop;
    }

    /**
     * Covers the three view buttons that button2fop leaves out. Every other id, including the six
     * file-operation buttons, returns VOP.NONE.
     */
    public ViewOperation.VOP button2vop(View b) {
        ViewOperation.VOP vop = ViewOperation.VOP.NONE;
        final int buid = b.getId();

        if (buid == TheApp.RM().get_id_button_search()) {
            vop = ViewOperation.VOP.SEARCH;
        } else if (buid == TheApp.RM().get_id_button_sort()) {
            vop = ViewOperation.VOP.SORT;
        } else if (buid == TheApp.RM().get_id_button_showfilter()) {
            vop = ViewOperation.VOP.SHOWFILTER;
        }

        return vop;
    }

    /**
     * Each enable method passes the matching button id from TheApp.RM() to enableButton, together
     * with the given flag.
     */
    public void enableCopy(boolean value) {
        enableButton(TheApp.RM().get_id_button_copy(), value);
    }

    public void enableCut(boolean value) {
        enableButton(TheApp.RM().get_id_button_cut(), value);
    }

    public void enablePaste(boolean value) {
        enableButton(TheApp.RM().get_id_button_paste(), value);
    }

    public void enableRename(boolean value) {
        enableButton(TheApp.RM().get_id_button_rename(), value);
    }

    public void enableDelete(boolean value) {
        enableButton(TheApp.RM().get_id_button_delete(), value);
    }

    public void enableNewFolder(boolean value) {
        enableButton(TheApp.RM().get_id_button_newfolder(), value);
    }

    public void enableSearch(boolean value) {
        enableButton(TheApp.RM().get_id_button_search(), value);
    }

    public void enableShowFilter(boolean value) {
        enableButton(TheApp.RM().get_id_button_showfilter(), value);
    }

    /**
     * Showfilter and sort are the only buttons here with a description setter; each passes its own
     * id to setDescription.
     */
    public void setShowfilterDescription(String des) { setDescription(TheApp.RM().get_id_button_showfilter(), des); }

    public void enableSort(boolean value) {
        enableButton(TheApp.RM().get_id_button_sort(), value);
    }

    public void setSortDescription(String des) {
        setDescription(TheApp.RM().get_id_button_sort(), des);
    }
}
