/*
 * Provides the two-button bookmark operations panel (delete, rename). It translates a clicked
 * button back into a BookmarkOperations value, so click handlers can switch on the enum rather
 * than on view ids.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class BookmarkopsButtonPanel extends ButtonPanel {

	public enum BookmarkOperations {
		NONE,
		DELETE,
		RENAME;
	}
	/**
	 * Same four-int layout as the other ButtonPanel tables; both buttons start GONE.
	 */
	private final static int BUTTON_INFO[] = {
		TheApp.RM().get_id_button_delete(), TheApp.RM().get_drawable_bookmarkops_delete(), TheApp.RM().get_string_btn_bookmarkops_delete(), View.GONE,
		TheApp.RM().get_id_button_rename(), TheApp.RM().get_drawable_bookmarkops_rename(), TheApp.RM().get_string_btn_bookmarkops_rename(), View.GONE,
	};

	public BookmarkopsButtonPanel(Context context) {
		super(context, BUTTON_INFO, true);
	}

	public BookmarkopsButtonPanel(Context context, AttributeSet attrs) {
		super(context, attrs, BUTTON_INFO, true);
	}

	/**
	 * Both enable methods look the id up through TheApp.RM() again, so they match the ids in
	 * BUTTON_INFO.
	 */
	public void enableDelete(boolean enable) {
		enableButton(TheApp.RM().get_id_button_delete(), enable);
	}

	public void enableRename(boolean enable) {
		enableButton(TheApp.RM().get_id_button_rename(), enable);
	}

	/**
	 * Compares the view's id against the two button ids; any other view yields NONE.
	 */
	public BookmarkOperations button2op(View v) {
		int vid = v.getId();
		if (vid == TheApp.RM().get_id_button_delete()) {
			return BookmarkOperations.DELETE;
		} else if (vid == TheApp.RM().get_id_button_rename()) {
			return BookmarkOperations.RENAME;
		}
		return BookmarkOperations.NONE;
	}
}
