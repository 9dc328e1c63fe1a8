/*
 * Declares the reader settings panel as a ButtonPanel with ten buttons (font, page properties,
 * hyphenation, bukvica, full image, tap turns page, animation, background in reader, curl sound
 * and two pages in landscape). One flat table describes all of them, and both constructors hand it
 * unchanged to the superclass.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class BookViewSettingsButtonPanel extends ButtonPanel {
	/**
	 * Each button takes four consecutive ints: view id, drawable, label string and initial
	 * visibility. The array length must stay a multiple of four, and all ten rows here start
	 * VISIBLE.
	 */
	private final static int BUTTON_INFO[] = {
		TheApp.RM().get_id_button_font(), TheApp.RM().get_drawable_bvs_font(), TheApp.RM().get_string_btn_bvs_font(), View.VISIBLE,
		TheApp.RM().get_id_button_page_props(), TheApp.RM().get_drawable_bvs_page_props(), TheApp.RM().get_string_btn_bvs_page_props(), View.VISIBLE,
		TheApp.RM().get_id_button_hyphen(), TheApp.RM().get_drawable_bvs_hyphen(), TheApp.RM().get_string_btn_bvs_hyphen(), View.VISIBLE,
        TheApp.RM().get_id_button_bukvica(), TheApp.RM().get_drawable_bvs_bukvica(), TheApp.RM().get_string_btn_bvs_bukvica(), View.VISIBLE,
		TheApp.RM().get_id_button_full_image(), TheApp.RM().get_drawable_bvs_full_image(), TheApp.RM().get_string_btn_bvs_full_image(), View.VISIBLE,
		TheApp.RM().get_id_button_tap_turns_page(), TheApp.RM().get_drawable_bvs_tap_turns_page(), TheApp.RM().get_string_btn_bvs_tap_turns_page(), View.VISIBLE,
		TheApp.RM().get_id_button_animation(), TheApp.RM().get_drawable_bvs_animation(), TheApp.RM().get_string_bvs_animation(), View.VISIBLE,
		TheApp.RM().get_id_button_background_in_reader(), TheApp.RM().get_drawable_bvs_background_on(), TheApp.RM().get_string_btn_background_in_reader(), View.VISIBLE,
		TheApp.RM().get_id_button_curlsound(), TheApp.RM().get_drawable_bvs_page_turn_sound(), TheApp.RM().get_string_btn_curl_sound(), View.VISIBLE,
		TheApp.RM().get_id_button_is_two_pages_in_landscape(), TheApp.RM().get_drawable_bvs_is_two_pages_in_landscape(), TheApp.RM().get_string_btn_is_two_pages_in_landscape(), View.VISIBLE
	};

	public BookViewSettingsButtonPanel(Context context) {
		// Both constructors pass false as the third superclass argument, where
		// BookmarkopsButtonPanel passes true.
		super(context, BUTTON_INFO, false);
	}

	public BookViewSettingsButtonPanel(Context context, AttributeSet attrs) {
		super(context, attrs, BUTTON_INFO, false);
	}
}
