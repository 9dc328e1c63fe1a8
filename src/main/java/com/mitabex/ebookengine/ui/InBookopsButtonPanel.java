/*
 * Defines the in-book operations panel: a fixed table of buttons handed to the ButtonPanel base
 * class, and a mapping from a tapped button back to an operation value. Two helpers rebuild the
 * descriptions shown for the font and page-properties buttons from current reader values. Callers
 * pass the view received in a click to button2op and switch on the result.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;

public class InBookopsButtonPanel extends ButtonPanel
{
	/**
	 * MUSIC_VOLUME has no button in BUTTON_INFO, so button2op never returns it. NONE is returned
	 * for views that are not panel buttons.
	 */
	public static enum InbookOperations
	{
		NONE,
		MUSIC_VOLUME,
		FONT_PROPS,
		PAGE_PROPS,
		TOC,
		PUT_BOOKMARK,
		GOTO_PAGE,
		DICTIONARY,
		SEARCH,
		QUIT,
		CURL_SOUND,
		BACKGROUND_IN_READER,
		NIGHT_MODE
	}
	
	/**
	 * Flat table of four ints per button: view id, drawable, label string, and a fourth value. The
	 * first five buttons use 0 and the last six use 8, and the base class interprets these values.
	 * The table holds eleven buttons in display order.
	 */
	private static final int[] BUTTON_INFO = new int[]{
        TheApp.RM().get_id_button_curlsound(),
        TheApp.RM().get_drawable_bvs_page_turn_sound(),
        TheApp.RM().get_string_btn_inbookops_curl_sound(),
        0,
        TheApp.RM().get_id_button_background_in_reader(),
        TheApp.RM().get_drawable_bvs_background_on(),
        TheApp.RM().get_string_btn_inbookops_background_in_reader(),
        0,
        TheApp.RM().get_id_button_night_mode(),
        TheApp.RM().get_drawable_bvs_night(),
        TheApp.RM().get_string_btn_inbookops_night_mode(),
        0,
        TheApp.RM().get_id_button_font(),
        TheApp.RM().get_drawable_inbookops_font(),
        TheApp.RM().get_string_btn_inbookops_font(),
        0,
        TheApp.RM().get_id_button_page_props(),
        TheApp.RM().get_drawable_inbookops_page_props(),
        TheApp.RM().get_string_btn_inbookops_page_props(),
        0,
        TheApp.RM().get_id_button_toc(),
        TheApp.RM().get_drawable_inbookops_toc(),
        TheApp.RM().get_string_btn_inbookops_toc(),
        8,
        TheApp.RM().get_id_button_put_bookmark(),
        TheApp.RM().get_drawable_inbookops_put_bookmark(),
        TheApp.RM().get_string_btn_inbookops_put_bookmark(),
        8,
        TheApp.RM().get_id_button_goto_page(),
        TheApp.RM().get_drawable_inbookops_goto_page(),
        TheApp.RM().get_string_btn_inbookops_goto_page(),
        8,
        TheApp.RM().get_id_button_dict(),
        TheApp.RM().get_drawable_inbookops_dict(),
        TheApp.RM().get_string_btn_inbookops_dict(),
        8,
        TheApp.RM().get_id_button_search(),
        TheApp.RM().get_drawable_inbookops_search(),
        TheApp.RM().get_string_btn_inbookops_search(),
        8,
        TheApp.RM().get_id_button_quit(),
        TheApp.RM().get_drawable_back(),
        TheApp.RM().get_string_btn_quit(),
        8
	};
	
	public InBookopsButtonPanel(Context ctx)
	{
		super(ctx, BUTTON_INFO, true);
	}
	
	public InBookopsButtonPanel(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs, BUTTON_INFO, true);
	}
	
	/**
	 * Compares the view's id against each button id in table order. The ids come from the same
	 * resource lookups as BUTTON_INFO, so the two lists must be kept in step when buttons are
	 * added.
	 */
	public InbookOperations button2op(View v)
	{
		int id = v.getId();
		if(id == TheApp.RM().get_id_button_curlsound())
		{
			return InbookOperations.CURL_SOUND;
		}
		if(id == TheApp.RM().get_id_button_background_in_reader())
		{
			return InbookOperations.BACKGROUND_IN_READER;
		}
		if(id == TheApp.RM().get_id_button_night_mode())
		{
			return InbookOperations.NIGHT_MODE;
		}
		if(id == TheApp.RM().get_id_button_font())
		{
			return InbookOperations.FONT_PROPS;
		}
		if(id == TheApp.RM().get_id_button_page_props())
		{
			return InbookOperations.PAGE_PROPS;
		}
		if(id == TheApp.RM().get_id_button_toc())
		{
			return InbookOperations.TOC;
		}
		if(id == TheApp.RM().get_id_button_put_bookmark())
		{
			return InbookOperations.PUT_BOOKMARK;
		}
		if(id == TheApp.RM().get_id_button_goto_page())
		{
			return InbookOperations.GOTO_PAGE;
		}
		if(id == TheApp.RM().get_id_button_dict())
		{
			return InbookOperations.DICTIONARY;
		}
		if(id == TheApp.RM().get_id_button_search())
		{
			return InbookOperations.SEARCH;
		}
		if(id == TheApp.RM().get_id_button_quit())
		{
			return InbookOperations.QUIT;
		}
		return InbookOperations.NONE;
	}

	/**
	 * The line spacing is passed in tenths. For example, 15 becomes 1.5f before it is formatted
	 * together with the current and total page numbers.
	 */
	public void setPagePropsDescription(int currentPage, int totalPages, int lineSpacingX10)
	{
		Resources r = getResources();
		String nd = r.getString(TheApp.RM().get_string_fmt_page_props(), currentPage, totalPages, ((float)lineSpacingX10) / 10.0f);
		setDescription(TheApp.RM().get_id_button_page_props(), nd);
	}
	
	public void setFontDescription(String fontName, int fontSize)
	{
		Resources r = getResources();
		// Unlike the page description, this formats through String.format, so it uses the default
		// locale.
		String nd = String.format(r.getString(TheApp.RM().get_string_fmt_font()), fontName, fontSize);
		setDescription(TheApp.RM().get_id_button_font(), nd);
	}
}
