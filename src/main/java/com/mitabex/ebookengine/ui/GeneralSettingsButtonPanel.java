/*
 * Declares the general-settings button panel: a fixed table of seven buttons, four ints each (id,
 * drawable, label string, initial visibility), handed to the ButtonPanel constructors. Six buttons
 * start as View.VISIBLE and the account button starts as View.GONE. The class defines no click
 * mapping or enable helpers. Both constructors pass false as the last base-class argument, where
 * the file-operation panels pass true.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class GeneralSettingsButtonPanel extends ButtonPanel {

    private static final int[] BUTTON_INFO = {
            TheApp.RM().get_id_button_turnon_action(), TheApp.RM().get_drawable_gs_turnon_action(), TheApp.RM().get_string_btn_gs_turnon_action(), View.VISIBLE,
            TheApp.RM().get_id_button_autooff(), TheApp.RM().get_drawable_gs_autooff(), TheApp.RM().get_string_btn_gs_screenoff(), View.VISIBLE,
            TheApp.RM().get_id_button_lang(), TheApp.RM().get_drawable_gs_lang(), TheApp.RM().get_string_btn_gs_lang(), View.VISIBLE,
            TheApp.RM().get_id_button_update_only_wifi(), TheApp.RM().get_drawable_gs_wifi(), TheApp.RM().get_string_btn_gs_update_only_wifi(), View.VISIBLE,
            TheApp.RM().get_id_button_full_screen(), TheApp.RM().get_drawable_full_screen(), TheApp.RM().get_string_btn_gs_full_screen(), View.VISIBLE,
            TheApp.RM().get_id_button_history_max_count(), TheApp.RM().get_drawable_gs_history_max_count(), TheApp.RM().get_string_btn_gs_history_max_count(), View.VISIBLE,
            TheApp.RM().get_id_button_account(), TheApp.RM().get_drawable_gs_account(), TheApp.RM().get_string_btn_gs_account(), View.GONE,
    };

    public GeneralSettingsButtonPanel(Context context) {
        super(context, BUTTON_INFO, false);
    }

    public GeneralSettingsButtonPanel(Context context, AttributeSet attrs) {
        super(context, attrs, BUTTON_INFO, false);
    }

 }
