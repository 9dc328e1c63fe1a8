/*
 * Declares the one abstract source from which shared engine code gets every per-app value. Most
 * getters return ints named after drawable, string, layout, id, color, dimension, array, animation
 * and raw categories. Others return URLs, font names, asset filenames, directory names, feature
 * flags and one enum choice. The class has no fields, so every answer comes from a concrete
 * subclass or from the few defaults defined here. Those defaults size the message window from the
 * display size TheApp reports, send book IDs with a "bookshelf" prefix to BookShelfInfoStore, and
 * get an audio player from AudioPlayer. The remaining defaults return fixed values or do nothing.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.content.Intent;

import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.bookinfo.BookShelfInfoStore;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.ui.BorderPatternLinearLayout;

import java.util.LinkedList;

/**
 * Abstract class, not an interface, so a subclass can inherit the concrete defaults and override
 * only the ones it needs. An instance exists only once every abstract getter below is implemented,
 * so adding an abstract method forces a change in every subclass.
 */
public abstract class IResourceManager {

	/**
	 * Three background placement modes, supplied through getBackgroundType. Constant order fixes
	 * ordinal() and values() order (FILL 0, CENTER 1, TILE 2), so reordering or inserting
	 * constants changes any code that stores or compares ordinals.
	 */
	public static enum BackgroundType {
		FILL,
		CENTER,
		TILE
	}

	// Message window takes 8/9 of the display in each dimension
	public int 							getMessageHeight() { return TheApp.getDisplayHeight() * 8 / 9; }
	/**
	 * Nothing is cached, so each call recomputes from whatever TheApp reports at that moment.
	 * Multiplying before dividing keeps more precision under integer division: a width of 1001
	 * gives 8008 / 9 = 889, while dividing first would give 111 * 8 = 888.
	 */
	public int 							getMessageWidth() { return TheApp.getDisplayWidth() * 8 / 9; }
	/**
	 * Returns a class object, not an instance. The wildcard gives callers no compile-time type, so
	 * any use as a specific type needs a cast or reflection.
	 */
	abstract public Class<?>			getMessageClass();

	/**
	 * Unlike most getters here, these return plain String names rather than int identifiers. This
	 * class does not say how they are joined into paths.
	 */
	abstract public String 				getSubdirName();
	abstract public String 				getContentDirName();

	/**
	 * Width and height each have a separate landscape variant, so a subclass supplies four fixed
	 * ints. These are not derived from the display the way getMessageHeight and getMessageWidth
	 * are.
	 */
	abstract public int 				getAccordionButtonHeight();
	abstract public int 				getAccordionButtonHeightLandscape();
	abstract public int 				getAccordionButtonWidth();
	abstract public int 				getAccordionButtonWidthLandscape();
	/**
	 * Returns a String identifier rather than an int. It is one of the few purchase-related values
	 * that is not a resource-style int.
	 */
	abstract public String 				getBulkSku();
	/**
	 * Each returns a whole int array for one button panel, so the subclass decides both which
	 * entries appear and in what order. No length is required by this class.
	 */
	abstract public int[] 				getButtonsFor_FileopsLitresButtonPanel();
	abstract public int[] 				getButtonsFor_LiveJournalButtonPanel();

	// Fonts
	abstract public String 				getFontNormal();
	/**
	 * The four font getters cover normal, italic, bold and bold-italic and return Strings, so a
	 * subclass must supply a non-int value for each style.
	 */
	abstract public String 				getFontItalic();
	abstract public String 				getFontBold();
	abstract public String 				getFontBoldItalic();

	// URLs
	abstract public String 				getWebUrl();
	/**
	 * These URL-type getters return Strings directly, unlike the get_string_url... methods further
	 * down, which return ints.
	 */
	abstract public String 				getEmailUrl();
	abstract public String 				getTwitterUrl();
	abstract public String 				getDevicesHref();

	// Colors
	abstract public int 				get_color_main_color();
	/**
	 * Colors come back as plain ints. Nothing here says whether an int is a color value or an
	 * identifier to be looked up, so callers must follow the subclass's convention.
	 */
	abstract public int 				get_color_href_color();
	abstract public int 				get_color_button_color();

	// Arrays
	abstract public int 				get_array_fileman_litres_sort_modes();
	/**
	 * Array getters return a single int each, not an array. Only
	 * getButtonsFor_FileopsLitresButtonPanel and getButtonsFor_LiveJournalButtonPanel return
	 * actual int arrays.
	 */
	abstract public int 				get_array_fileman_sort_modes();
	abstract public int 				get_array_strCopyrights_actors();
	abstract public int 				get_array_strCopyrights_bookname();
	abstract public int 				get_array_strCopyrights_copyright();
	abstract public int 				get_array_strCopyrights_text();

	// Dimensions
	abstract public int 				get_dimen_fileman_description_text_size();
	/**
	 * Only two dimension getters sit in this block. Further dimension-style getters appear later
	 * under get_dimen_numbutton_*.
	 */
	abstract public int 				get_dimen_fileman_filename_text_size();

	// Icons
	abstract public int 				get_drawable_ic_launcher();
	/**
	 * Icons block: each getter returns one int for one image. Most take no argument, so a subclass
	 * must answer every one of them, even for screens it never shows.
	 */
	abstract public int 				get_drawable_home_background_statusbar_home();
	abstract public int 				get_drawable_icon_downloading();
	abstract public int 				get_drawable_ispaused();
	abstract public int 				get_drawable_isplaying();
	abstract public int 				get_drawable_icon_playing();
	abstract public int 				get_drawable_icon_playing_monochrome();
	abstract public int 				get_drawable_full_screen();
	abstract public int 				get_drawable_background_gradient();
	abstract public int 				get_drawable_background_gradient_white();
	abstract public int 				get_drawable_background_gradient_pink();
	abstract public int 				get_drawable_background_gradient_blue();
	abstract public int 				get_drawable_sd();
	abstract public int 				get_drawable_fileman_dir();
	abstract public int 				get_drawable_fileman_file();
	abstract public int 				get_drawable_fileman_arch();
	abstract public int 				get_drawable_fileman_book();
	abstract public int 				get_drawable_fileman_audio();
	abstract public int 				get_drawable_fileman_font();
	abstract public int 				get_drawable_fileman_image();
	abstract public int 				get_drawable_fileman_dict();
	abstract public int 				get_drawable_image_popup_border();
	abstract public int 				get_drawable_corner();
	abstract public int 				get_drawable_home_background();
	abstract public int 				get_drawable_current_book();
	abstract public int 				get_drawable_current_book_back();
	abstract public int 				get_drawable_current_audio_vinil();
	abstract public int 				get_drawable_home_history_book();
	abstract public int 				get_drawable_home_history_book_back();
	abstract public int 				get_drawable_home_history_vinil();
	/**
	 * Play and pause images are separate getters. Code that toggles playback state must ask for
	 * both rather than derive one from the other.
	 */
	abstract public int 				get_drawable_player_play();
	abstract public int 				get_drawable_player_pause();
	abstract public int 				get_drawable_background_gradient_reader();
	abstract public int 				get_drawable_roll_small();
	abstract public int 				get_drawable_roll_empty();
	abstract public int 				get_drawable_home_history_empty();
	abstract public int 				get_drawable_scroll_bar_background();
	/**
	 * Bookmark images come in four forms, on or off in day and night, so a caller picks by two
	 * conditions: set or not, and night mode or not.
	 */
	abstract public int 				get_drawable_bookmark_sign();
	abstract public int 				get_drawable_bookmark_sign_off();
	abstract public int 				get_drawable_bookmark_sign_night();
	abstract public int 				get_drawable_bookmark_sign_night_off();
	abstract public int 				get_drawable_fandorin_icon();
	abstract public int 				get_drawable_audio_books_vinil();
	abstract public int 				get_drawable_audio_books_icon();
	abstract public int 				get_drawable_fileop_litres_search();
	abstract public int 				get_drawable_fileop_search();
	abstract public int 				get_drawable_fileop_sort();
	abstract public int 				get_drawable_fileop_showfilter();
	abstract public int 				get_drawable_fileop_newfolder();
	abstract public int 				get_drawable_fileop_rename();
	abstract public int 				get_drawable_fileop_delete();
	abstract public int 				get_drawable_fileop_cut();
	abstract public int 				get_drawable_fileop_copy();
	abstract public int 				get_drawable_fileop_paste();
	/**
	 * Day and night variants are separate getters here too. Swapping modes means calling a
	 * different method, not passing a flag.
	 */
	abstract public int 				get_drawable_status_options();
	abstract public int 				get_drawable_status_options_night();
	abstract public int 				get_drawable_bookshelf_category_icon();
	/**
	 * One of the few getters that takes an argument. The subclass maps each
	 * BorderPatternLinearLayout.PatternType value to an int, so adding a PatternType constant
	 * means every subclass must handle it.
	 */
	abstract public int 				get_drawable_border_pattern(BorderPatternLinearLayout.PatternType type);
	abstract public int 				get_drawable_about_header();
	abstract public int 				get_drawable_lj();
	abstract public int 				get_drawable_lj_current_book();
	abstract public int 				get_drawable_top10x10_category_icon();
	abstract public int 				get_drawable_achievement_complete();
	abstract public int 				get_drawable_achievement_consumed();
	/**
	 * Ten category images numbered 0 to 9 plus an audio variant. There is no indexed getter, so
	 * code choosing by number needs its own mapping from index to method.
	 */
	abstract public int 				get_drawable_top10x10_cat0();
	abstract public int 				get_drawable_top10x10_cat1();
	abstract public int 				get_drawable_top10x10_cat2();
	abstract public int 				get_drawable_top10x10_cat3();
	abstract public int 				get_drawable_top10x10_cat4();
	abstract public int 				get_drawable_top10x10_cat5();
	abstract public int 				get_drawable_top10x10_cat6();
	abstract public int 				get_drawable_top10x10_cat7();
	abstract public int 				get_drawable_top10x10_cat8();
	abstract public int 				get_drawable_top10x10_cat9();
	abstract public int 				get_drawable_top10x10_audiocat();
	/**
	 * A second set of ten, cat0_icon to cat9_icon, parallel to the set above. A category number n
	 * selects the same position in both sets.
	 */
	abstract public int 				get_drawable_top10x10_cat0_icon();
	abstract public int 				get_drawable_top10x10_cat1_icon();
	abstract public int 				get_drawable_top10x10_cat2_icon();
	abstract public int 				get_drawable_top10x10_cat3_icon();
	abstract public int 				get_drawable_top10x10_cat4_icon();
	abstract public int 				get_drawable_top10x10_cat5_icon();
	abstract public int 				get_drawable_top10x10_cat6_icon();
	abstract public int 				get_drawable_top10x10_cat7_icon();
	abstract public int 				get_drawable_top10x10_cat8_icon();
	abstract public int 				get_drawable_top10x10_cat9_icon();
	/**
	 * Dialog icons: one getter per dialog type, each a separate int, so a new dialog kind needs a
	 * new abstract method and an implementation in every subclass.
	 */
	abstract public int 				get_drawable_autooff_dlg_icon();
	abstract public int 				get_drawable_copying_files_dlg_icon();
	abstract public int 				get_drawable_dictsel_dlg_icon();
	abstract public int 				get_drawable_deleting_files_dlg_icon();
	abstract public int 				get_drawable_font_dlg_icon();
	abstract public int 				get_drawable_goto_page_dlg_icon();
	abstract public int 				get_drawable_error_dlg_icon();
	abstract public int 				get_drawable_info_dlg_icon();
	abstract public int 				get_drawable_install_dlg_icon();
	abstract public int 				get_drawable_new_folder_dlg_icon();
	abstract public int 				get_drawable_page_settings_dlg_icon();
	abstract public int 				get_drawable_question_dlg_icon();
	abstract public int 				get_drawable_rename_dlg_icon();
	abstract public int 				get_drawable_rename_bookmark_dlg_icon();
	abstract public int 				get_drawable_search_dlg_icon();
	abstract public int 				get_drawable_sort_dlg_icon();
	abstract public int 				get_drawable_facebook();
	abstract public int 				get_drawable_youtube();
	abstract public int 				get_drawable_instagram();
	abstract public int 				get_drawable_vk();
	abstract public int 				get_drawable_rss();
	abstract public int 				get_drawable_mitabex();
	abstract public int 				get_drawable_sandglass();
	abstract public int 				get_drawable_sandglass_frame();
	abstract public int 				get_drawable_sandglass_night();
	abstract public int 				get_drawable_sandglass_night_frame();
	/**
	 * Icons for the in-book operation panel. Their text labels come from the matching
	 * get_string_btn_inbookops_* getters further down.
	 */
	abstract public int 				get_drawable_inbookops_toc();
	abstract public int 				get_drawable_inbookops_search();
	abstract public int 				get_drawable_inbookops_font();
	abstract public int 				get_drawable_inbookops_put_bookmark();
	abstract public int 				get_drawable_inbookops_dict();
	abstract public int 				get_drawable_inbookops_page_props();
	abstract public int 				get_drawable_inbookops_goto_page();
	abstract public int 				get_drawable_off();
	abstract public int 				get_drawable_on();
	/**
	 * Eight volume levels, 0 through 7, each with a separate night variant below: sixteen getters
	 * in all. A level index must stay within 0..7, and there is no indexed form to enforce that.
	 */
	abstract public int 				get_drawable_volume0();
	abstract public int 				get_drawable_volume1();
	abstract public int 				get_drawable_volume2();
	abstract public int 				get_drawable_volume3();
	abstract public int 				get_drawable_volume4();
	abstract public int 				get_drawable_volume5();
	abstract public int 				get_drawable_volume6();
	abstract public int 				get_drawable_volume7();
	abstract public int 				get_drawable_volume0_night();
	abstract public int 				get_drawable_volume1_night();
	abstract public int 				get_drawable_volume2_night();
	abstract public int 				get_drawable_volume3_night();
	abstract public int 				get_drawable_volume4_night();
	abstract public int 				get_drawable_volume5_night();
	abstract public int 				get_drawable_volume6_night();
	abstract public int 				get_drawable_volume7_night();
	/**
	 * Icons for the book-view settings panel. Several have matching get_string_btn_bvs_* labels
	 * and get_id_button_* ids further down.
	 */
	abstract public int 				get_drawable_bvs_animation();
	abstract public int 				get_drawable_bvs_background_on();
	abstract public int 				get_drawable_bvs_bukvica();
	abstract public int 				get_drawable_bvs_full_image();
	abstract public int 				get_drawable_bvs_hyphen();
	abstract public int 				get_drawable_bvs_tap_turns_page();
	abstract public int 				get_drawable_bvs_is_two_pages_in_landscape();
	abstract public int 				get_drawable_bvs_page_props();
	abstract public int 				get_drawable_bvs_page_turn_sound();
	abstract public int 				get_drawable_bvs_font();
	abstract public int 				get_drawable_bvs_night();
	abstract public int 				get_drawable_bookmarkops_delete();
	abstract public int 				get_drawable_bookmarkops_rename();
	abstract public int 				get_drawable_histops_delete();
	abstract public int 				get_drawable_histops_delete_all();
	/**
	 * Icons for the general settings panel, paired by name with get_string_btn_gs_* labels and
	 * get_id_button_* ids.
	 */
	abstract public int 				get_drawable_gs_account();
	abstract public int 				get_drawable_gs_autooff();
	abstract public int 				get_drawable_gs_wifi();
	abstract public int 				get_drawable_gs_lang();
	abstract public int 				get_drawable_gs_history_max_count();
	abstract public int 				get_drawable_gs_turnon_action();
	abstract public int 				get_drawable_refresh();
	abstract public int 				get_drawable_button_icon_yan();
	abstract public int 				get_drawable_back();
	abstract public int 				get_drawable_akuninbutton_background();
	abstract public int 				get_drawable_akuninbutton_background_audiodemo_notdownloaded();
	abstract public int 				get_drawable_default_audio_cover();
	/**
	 * Takes an index, so the subclass decides which indices are valid and what to return outside
	 * that range. This class sets no bounds.
	 */
	abstract public int 				get_drawable_home_history_book_border(int index);
	abstract public int 				get_drawable_litres_icon();
	abstract public int 				get_drawable_lj_book();
	abstract public int 				get_drawable_lj_home_history_book();
	abstract public int 				get_drawable_rhombus();
	abstract public int 				get_drawable_to_litres_button();
	abstract public int 				get_drawable_to_mem_button();
	/**
	 * These color and dimension getters sit among the drawables but follow the same int
	 * convention. The four numbutton dimensions size a button and position its text within it.
	 */
	abstract public int 				get_color_numbutton_text_color();
	abstract public int 				get_dimen_numbutton_width();
	abstract public int 				get_dimen_numbutton_height();
	abstract public int 				get_dimen_numbutton_text_x();
	abstract public int 				get_dimen_numbutton_text_y();

	/**
	 * Social links are returned as Strings. get_YouTubeUsername returns a user name rather than a
	 * URL, so callers must build any link themselves.
	 */
	abstract public String				get_urlFacebook();
	/**
	 * Not abstract: it returns null unless a subclass overrides it, so every caller must be ready
	 * for null.
	 */
	public String				get_urlFacebook_web(){return null;}
	abstract public String				get_urlInstagram();
	abstract public String				get_urlVK();
	abstract public String				get_urlLivejournal();
	abstract public String				get_urlRss();
	abstract public String				get_YouTubeUsername();

	/**
	 * Chooses one BackgroundType constant. isCenteredBackground is a separate default returning
	 * false, so returning CENTER here does not change that flag unless the subclass overrides it
	 * too.
	 */
	abstract public BackgroundType		getBackgroundType();

	/**
	 * Given a Context and an existing content Intent, returns the Intent to launch. The subclass
	 * decides whether it wraps, modifies or replaces the one passed in.
	 */
	abstract public Intent 				generateContentActivityIntent(final Context c, final Intent content_intent);

	/**
	 * Returns the analytics API key as a String. There is no default, so every subclass must
	 * supply one.
	 */
	abstract public String				getYandexAppMetrica_ApiKey();

	/**
	 * The get_string_* block returns ints except where noted. The ones named fmt_ presumably take
	 * format arguments, but that is up to the caller and the subclass's text.
	 */
	abstract public int 				get_string_app_name();
	abstract public int 				get_string_title_error();
	abstract public int 				get_string_title_wait();
	abstract public int 				get_string_title_dict_selection();
	abstract public int 				get_string_title_search_results();
	abstract public int					get_string_hdr_playlist();
	abstract public int 				get_string_book_delete_msg();
	abstract public int 				get_string_book_delete_title();
	abstract public int 				get_string_supportemail();
	abstract public int 				get_string_fmt_off();
	abstract public int 				get_string_fmt_on();
	abstract public int 				get_string_fmt_to_last_book();
	abstract public int 				get_string_fmt_to_home_screen();
	abstract public int 				get_string_free_space();
	abstract public int 				get_string_free_total_space();
	abstract public int 				get_string_btn_background_in_reader();
	abstract public int 				get_string_btn_curl_sound();
	abstract public int 				get_string_btn_is_two_pages_in_landscape();
	abstract public int 				get_string_btn_inbookops_background_in_reader();
	abstract public int 				get_string_btn_inbookops_curl_sound();
	abstract public int 				get_string_btn_inbookops_page_props();
	abstract public int 				get_string_btn_inbookops_night_mode();
	abstract public int 				get_string_btn_inbookops_toc();
	abstract public int 				get_string_btn_inbookops_search();
	abstract public int 				get_string_btn_inbookops_put_bookmark();
	abstract public int 				get_string_btn_inbookops_dict();
	abstract public int 				get_string_btn_inbookops_font();
	abstract public int 				get_string_btn_inbookops_goto_page();
	abstract public int 				get_string_btn_bvs_page_props();
	abstract public int 				get_string_btn_bvs_bukvica();
	abstract public int 				get_string_btn_bvs_bukvica_name();
	abstract public int 				get_string_btn_bvs_full_image();
	abstract public int 				get_string_btn_bvs_full_image_name();
	abstract public int 				get_string_btn_bvs_hyphen();
	abstract public int 				get_string_btn_bvs_hyphen_name();
	abstract public int 				get_string_btn_bvs_tap_turns_page();
	abstract public int 				get_string_bvs_animation();
	abstract public int 				get_string_btn_bvs_font();
	abstract public int 				get_string_btn_gs_full_screen();
	abstract public int 				get_string_btn_gs_screenoff();
	abstract public int 				get_string_btn_gs_lang();
	abstract public int 				get_string_btn_gs_account();
	abstract public int 				get_string_btn_gs_update_only_wifi();
	abstract public int 				get_string_btn_gs_turnon_action();
	abstract public int 				get_string_btn_gs_history_max_count();
	abstract public int 				get_string_btn_histops_delete();
	abstract public int 				get_string_btn_histops_delete_all();
	abstract public int 				get_string_btn_fileop_search();
	abstract public int 				get_string_btn_fileop_sort();
	abstract public int 				get_string_btn_fileop_showfilter();
	abstract public int 				get_string_btn_fileop_litres_search();
	abstract public int 				get_string_btn_fileop_newfolder();
	abstract public int 				get_string_btn_fileop_rename();
	abstract public int 				get_string_btn_fileop_delete();
	abstract public int 				get_string_btn_fileop_cut();
	abstract public int 				get_string_btn_fileop_copy();
	abstract public int 				get_string_btn_fileop_paste();
	abstract public int 				get_string_btn_bookmarkops_rename();
	abstract public int 				get_string_btn_bookmarkops_delete();
	abstract public int 				get_string_not_found();
	abstract public int 				get_string_play_as_audio();
	abstract public int 				get_string_btn_ok();
	abstract public int 				get_string_btn_select_font();
	abstract public int 				get_string_btn_delete_font();
	abstract public int 				get_string_btn_delete_dict();
	abstract public int 				get_string_fmt_default_image();
	abstract public int 				get_string_dlg_prompt_delete();
	abstract public int 				get_string_msg_fileop_ok();
	abstract public int 				get_string_msg_fileop_cancelled();
	abstract public int 				get_string_msg_fileop_failed();
	abstract public int 				get_string_dlg_prompt_install_font();
	abstract public int 				get_string_dlg_prompt_install_font_exists();
	abstract public int 				get_string_dlg_prompt_install_font_failure();
	abstract public int 				get_string_dlg_install_font();
	abstract public int 				get_string_msg_font_installation_completed();
	abstract public int 				get_string_msg_font_installation_fail();
	abstract public int 				get_string_msg_font_delete_completed();
	abstract public int 				get_string_msg_font_delete_confirm();
	abstract public int 				get_string_fmt_wallpaper();
	abstract public int 				get_string_msg_title_page_props();
	abstract public int 				get_string_lbl_font_size_name();
	abstract public int 				get_string_lbl_hor_padding_short_name();
	abstract public int 				get_string_lbl_vert_padding_short_name();
	abstract public int 				get_string_lbl_line_interval_short_name();
	abstract public int 				get_string_msg_title_goto_page();
	abstract public int 				get_string_dlg_button_goto();
	abstract public int 				get_string_dlg_button_new_folder();
	abstract public int 				get_string_dlg_button_rename();
	abstract public int 				get_string_msg_title_text_search();
	abstract public int 				get_string_dlg_title_search();
	abstract public int 				get_string_dlg_title_search_author();
	abstract public int 				get_string_dlg_title_delete();
	abstract public int 				get_string_dlg_button_search();
	abstract public int 				get_string_txt_aol_author();
	abstract public int 				get_string_dlg_title_sort();
	abstract public int 				get_string_dlg_title_mkdir();
	abstract public int 				get_string_dlg_button_confirm();
	abstract public int 				get_string_dlg_title_rename();
	abstract public int 				get_string_dlg_button_continue();
	abstract public int 				get_string_exceptionArchNF();
	abstract public int 				get_string_exceptionFNFArch();
	abstract public int 				get_string_exceptionMkdir();
	abstract public int 				get_string_exceptionFileNoInArch();
	abstract public int 				get_string_exceptionFailedRemove();
	abstract public int 				get_string_exceptionFailedRename();
	abstract public int 				get_string_msg_copying_files();
	abstract public int 				get_string_msg_deleting_files();
	abstract public int 				get_string_msg_operation_failed();
	abstract public int 				get_string_file_is_corrupted();
	abstract public int 				get_string_msg_dict_installation_completed();
	abstract public int 				get_string_msg_dict_installation_cancelled();
	abstract public int 				get_string_msg_dict_word_not_found();
	abstract public int 				get_string_msg_dict_delete_confirm();
	abstract public int 				get_string_msg_dict_delete_completed();
	abstract public int 				get_string_msg_dict_delete_fail();
	abstract public int 				get_string_dlg_install_dict();
	abstract public int 				get_string_dlg_prompt_install_dict();
	abstract public int 				get_string_dlg_prompt_install_dict_exists();
	abstract public int 				get_string_treebook_web();
	abstract public int 				get_string_crash_sender_msg();
	abstract public int 				get_string_crash_sender_send();
	abstract public int 				get_string_crash_sender_ignore();
	abstract public int 				get_string_crash_sender_title();
	abstract public int 				get_string_web();
	abstract public int 				get_string_notRegister();
	abstract public int 				get_string_btn_quit();
	/**
	 * The name spells "tilte", not "title". Callers must use this exact spelling.
	 */
	abstract public int 				get_string_dlg_tilte_pwd_recovery();
	abstract public int 				get_string_warningMsgNoLogin();
	abstract public int 				get_string_urlLitresRegistration();
	abstract public int 				get_string_urlLitresRecoverPwd();
	abstract public int 				get_string_urlLitresAuthorization();
	/**
	 * The shared get_string_ prefix does not fix the return type. These two firmware URL getters
	 * return int, while the six that follow return String.
	 */
	abstract public int 				get_string_urlFirmwareXmlFile();
	abstract public int 				get_string_urlFirmwareXmlFileTesting();
	/**
	 * URL and asset-filename getters from here on return Strings directly. The links URL, unlike
	 * the two JSON URLs below it, has a separate testing variant, so choosing the testing source
	 * means calling the other method.
	 */
	abstract public String 				get_string_urlLinksXmlFile();
	abstract public String 				get_string_urlLinksXmlFileTesting();
	/**
	 * Asset filenames paired with the JSON URLs below. Neither pair has a testing variant.
	 */
	abstract public String				get_string_BookShelfAssetFilename();
	abstract public String				get_string_Top10x10AssetFilename();
	abstract public String 				get_string_urlBookShelfJsonFile();
	abstract public String 				get_string_urlTop10x10JsonFile();
	abstract public int 				get_string_warningMsgNoPwd();
	abstract public int 				get_string_warningMsgRegistrationOk();
	abstract public int 				get_string_warningMsgEmailIncorrect();
	abstract public int 				get_string_warningMsgEmailBuzy();
	abstract public int 				get_string_warningMsgDifferentPasswords();
	abstract public int 				get_string_warningMsgIncorrectLogin();
	abstract public int 				get_string_warningMsgLoginBusy();
	abstract public int 				get_string_warningMsgInputError();
	abstract public int 				get_string_warningMsgAuthorizationFailed();
	abstract public int 				get_string_msgRecoverPwdSuccess();
	abstract public int 				get_string_warningMsgWifiDisabled();
	abstract public int 				get_string_warningMsgWifiDisabledGotoSetting();
	abstract public int 				get_string_warningMsgBookNotFound();
	abstract public int 				get_string_warningMsgAlreadyBought();
	abstract public int 				get_string_warningMsgFileNotFound();
	abstract public int 				get_string_warningMsgNetworkError();
	abstract public int 				get_string_warningMsgInternalServerError();
	abstract public int 				get_string_warningMsgLowMoney();
	abstract public int 				get_string_warningMsgPaycardProcessingFail();
	abstract public int 				get_string_warningMsgPhoneBuzy();
	abstract public int 				get_string_warningMsgInvalidPhone();
	abstract public int 				get_string_warningMsgInvalidPartnerID();
	abstract public int 				get_string_warningMsgMobilePaymentProcessingSuccess();
	abstract public int 				get_string_warningMsgPaymentProcessingFail();
	abstract public int 				get_string_warningMsgTooManyRegistrations();
	abstract public int 				get_string_warningMsgNotEnoughSpace();
	abstract public int 				get_string_warningMsgNotEnoughSpaceMsg();
	abstract public int 				get_string_warningMsgNotSale();
	abstract public int 				get_string_warningMsgUnknownError();
	abstract public int 				get_string_warningMsgUnknownAuthorizationError();
	abstract public int 				get_string_warningMsgUnknownErrorWhenBuying();
	abstract public int 				get_string_warningDownloadLimit();
	abstract public int 				get_string_warningDownloadError();
	abstract public int 				get_string_warningBookNotBought();
	abstract public int 				get_string_warningMsgPurchaseOk();

	abstract public int 				get_string_lbl_excerpt();

	abstract public int 				get_string_btn_buy();

	abstract public int 				get_string_facebook_webview_title();
	abstract public int 				get_string_lang_russian();
	abstract public int 				get_string_lang_english();
	abstract public int					get_string_need_space();
	abstract public int 				get_string_msg_title_bookmark_rename();
	abstract public int 				get_string_msg_bookmark_set();
	abstract public int 				get_string_fmt_bookmark_name();
	abstract public int 				get_string_fmt_applying_settings();
	abstract public int 				get_string_fmt_loading_book();
	abstract public int 				get_string_fmt_processing_page();
	abstract public int 				get_string_fmt_book_progress();
	abstract public int 				get_string_fmt_book_progress_condensed();
	abstract public int 				get_string_fmt_time_hours();
	abstract public int 				get_string_fmt_time_minutes();
	abstract public int 				get_string_fmt_time_hours_minutes();
	abstract public int 				get_string_fmt_audio_progress();
	abstract public int 				get_string_play_fragment_as_audio();
	abstract public int 				get_string_strNoBookmarks();
	abstract public int 				get_string_urlSite();
	abstract public int 				get_string_fmt_entries();
	abstract public int 				get_string_strReadingHistoryIsEmpty();
	abstract public int 				get_string_fmt_clear_screen();
	abstract public int 				get_string_sdcard_external();
	abstract public int 				get_string_sdcard();
	abstract public int 				get_string_storage_root();
	abstract public int 				get_string_fmt_font();
	abstract public int 				get_string_btn_buy_all();

	// Payment
	abstract public int 				get_string_hint_CardHolderName();
	abstract public int 				get_string_hint_CardNumber();
	abstract public int 				get_string_hint_CardExpiredDate();
	abstract public int 				get_string_hint_CardCvv();
	abstract public int 				get_string_hint_CardPaymentEmail();
	abstract public int 				get_string_hint_email();
	abstract public int 				get_string_hint_mobilephone();
	abstract public int 				get_string_hint_money();
	abstract public int 				get_string_hint_Country();
	abstract public int 				get_string_text_payment_qiwi();
	abstract public int 				get_string_text_payment_svyaznoy();
	abstract public int 				get_string_text_payment_mts();

	/**
	 * Bulk-purchase texts come in base, _1 and _234 variants. The subclass must supply all of them
	 * even if only some are shown.
	 */
	abstract public int 				get_string_bookinfo_bulk_purchase_text();
	abstract public int 				get_string_bookinfo_bulk_purchase_text_1();
	abstract public int 				get_string_bookinfo_bulk_purchase_text_234();
	abstract public int 				get_string_bookinfo_sub_purchase_text();
	/**
	 * Buy-all texts follow the same _1, _234 and _all split as the bulk-purchase texts above.
	 */
	abstract public int 				get_string_text_buy_all();
	abstract public int 				get_string_text_buy_all_1();
	abstract public int 				get_string_text_buy_all_234();
	abstract public int 				get_string_text_buy_all_all();
	abstract public int 				get_string_main_bulk_purchase_text();

	abstract public int 				get_string_aboutTwitter();
	abstract public int 				get_string_achievement_done();
	abstract public int 				get_string_btn_cancel();
	abstract public int 				get_string_empty_string();
	abstract public int 				get_string_fmt_page_props();
	abstract public int 				get_string_fmt_unbought_play_button();
	abstract public int 				get_string_litres_byauthors();
	abstract public int 				get_string_litres_bygenres();
	abstract public int 				get_string_litres_hot();
	abstract public int 				get_string_litres_mybooks();
	abstract public int 				get_string_litres_news();
	abstract public int 				get_string_litres_popular();
	abstract public int 				get_string_litres_root();
	abstract public int 				get_string_litres_search_title();
	abstract public int 				get_string_litres_similar_title();
	abstract public int 				get_string_msgTop10x10Comment();
	abstract public int 				get_string_msg_title_error();
	abstract public int 				get_string_msg_title_font();
	abstract public int 				get_string_msg_title_screenoff();
	abstract public int 				get_string_online_no_name();
	abstract public int 				get_string_settings_changed_tablehead_globalvalue();
	abstract public int 				get_string_settings_changed_tablehead_localvalue();
	abstract public int 				get_string_settings_changed_tablehead_name();
	abstract public int 				get_string_startNeedWifiBtn();
	abstract public int 				get_string_startNeedWifiCancelMsg();
	abstract public int 				get_string_strAudioAuthor();
	abstract public int 				get_string_strBasePrice();
	abstract public int 				get_string_strBookShelfUpdating();
	abstract public int 				get_string_strCurrency();
	abstract public int 				get_string_strDownload();
	abstract public int 				get_string_strDownloadAudioDemo();
	abstract public int 				get_string_strDownloadError();
	abstract public int 				get_string_strDownloadFandorin();
	abstract public int 				get_string_strFMDesc();
	abstract public int 				get_string_strIOError();
	abstract public int 				get_string_strMb();
	abstract public int 				get_string_strNotificationDesc();
	abstract public int 				get_string_strNotificationMain();
	abstract public int 				get_string_strNotificationPlay();
	abstract public int 				get_string_strPrice();
	abstract public int 				get_string_strSalePrice();
	abstract public int 				get_string_strTop10x10Updating();
	abstract public int 				get_string_strUpdating();
	abstract public int 				get_string_strUserCancel();
	abstract public int 				get_string_tab_book_view_settings();
	abstract public int 				get_string_tab_general_settings();
	abstract public int 				get_string_title_activity_home();
	abstract public int 				get_string_title_activity_litres_refill_card_getdata();
	abstract public int 				get_string_title_activity_litres_refill_select();
	abstract public int 				get_string_title_activity_logins();
	abstract public int 				get_string_txtAkuninOnlineFinish();
	abstract public int 				get_string_txtAkuninOnlinePercent();
	abstract public int 				get_string_txtBookShelfCategoryDesc();
	abstract public int 				get_string_txtBookShelfFinish();
	abstract public int 				get_string_txtBookShelfPercent();
	abstract public int 				get_string_txtCancel();
	abstract public int 				get_string_txtLJoff();
	abstract public int 				get_string_txtLitresEdit();
	abstract public int 				get_string_txtLitresLogout();
	abstract public int 				get_string_txtLitresMoneyRefreshFinish();
	abstract public int 				get_string_txtOk();
	abstract public int 				get_string_txtRecoverPwd();
	abstract public int 				get_string_txtReg();
	abstract public int 				get_string_txtTop10x10BtnCancel();
	abstract public int 				get_string_txtTop10x10BtnGoToWeb();
	abstract public int 				get_string_txtTop10x10BtnLoad();
	abstract public int 				get_string_txtTop10x10BtnUpdate();
	abstract public int 				get_string_txtTop10x10CategoryDesc();
	abstract public int 				get_string_txtTop10x10CategoryTitle();
	abstract public int 				get_string_txtTop10x10Finish();
	abstract public int 				get_string_txtTop10x10Percent();
	abstract public int 				get_string_txtUnknownWifi();
	abstract public int 				get_string_txtWaitNote();
	abstract public int 				get_string_txt_litres_refill_anothercard();
	abstract public int 				get_string_txt_litres_refill_btnOK();
	abstract public int 				get_string_txt_litres_refill_card();
	abstract public int 				get_string_txt_litres_refill_card_getdata_address();
	abstract public int 				get_string_txt_litres_refill_card_getdata_amount();
	abstract public int 				get_string_txt_litres_refill_card_getdata_btnOK();
	abstract public int 				get_string_txt_litres_refill_card_getdata_cardcvv();
	abstract public int 				get_string_txt_litres_refill_card_getdata_cardexpdate();
	abstract public int 				get_string_txt_litres_refill_card_getdata_cardholdername();
	abstract public int 				get_string_txt_litres_refill_card_getdata_cardnumber();
	abstract public int 				get_string_txt_litres_refill_card_getdata_city();
	abstract public int 				get_string_txt_litres_refill_card_getdata_country();
	abstract public int 				get_string_txt_litres_refill_card_getdata_currency();
	abstract public int 				get_string_txt_litres_refill_card_getdata_email();
	abstract public int 				get_string_txt_litres_refill_card_getdata_issuer();
	abstract public int 				get_string_txt_litres_refill_card_getdata_orderid();
	abstract public int 				get_string_txt_litres_refill_card_getdata_phone();
	abstract public int 				get_string_txt_litres_refill_card_getdata_rebillmsg();
	abstract public int 				get_string_txt_litres_refill_card_getdata_state();
	abstract public int 				get_string_txt_litres_refill_card_getdata_zip();
	abstract public int 				get_string_txt_litres_refill_card_payment_fail();
	abstract public int 				get_string_txt_litres_refill_card_payment_ok();
	abstract public int 				get_string_txt_litres_refill_card_payment_processing();
	abstract public int 				get_string_txt_litres_refill_card_rebill();
	abstract public int 				get_string_txt_litres_refill_card_remember();
	abstract public int 				get_string_txt_litres_refill_getnum();
	abstract public int 				get_string_txt_litres_refill_getsum();
	abstract public int 				get_string_txt_litres_refill_mobile();
	abstract public int 				get_string_txt_litres_refill_mobile_desc();
	/**
	 * Mobile payment errors are numbered 1 to 5 and general payment errors 1 to 4, each as its own
	 * getter. Code mapping an error number to text must cover each range by hand.
	 */
	abstract public int 				get_string_txt_litres_refill_mobile_payment_error_1();
	abstract public int 				get_string_txt_litres_refill_mobile_payment_error_2();
	abstract public int 				get_string_txt_litres_refill_mobile_payment_error_3();
	abstract public int 				get_string_txt_litres_refill_mobile_payment_error_4();
	abstract public int 				get_string_txt_litres_refill_mobile_payment_error_5();
	abstract public int 				get_string_txt_litres_refill_payment_error_1();
	abstract public int 				get_string_txt_litres_refill_payment_error_2();
	abstract public int 				get_string_txt_litres_refill_payment_error_3();
	abstract public int 				get_string_txt_litres_refill_payment_error_4();
	abstract public int 				get_string_txt_litres_refill_terminal();
	/**
	 * These get_string_url* getters return ints, unlike the String-returning URL getters above.
	 */
	abstract public int 				get_string_urlLitresBuyBook();
	abstract public int 				get_string_urlLitresContentPartnerID();
	abstract public int 				get_string_urlLitresDownloadFile();
	abstract public int 				get_string_urlLitresDownloadFiles();
	abstract public int 				get_string_urlLitresGenres();
	abstract public int 				get_string_urlLitresGetBookInfo();
	abstract public int 				get_string_urlLitresGetGenres();
	abstract public int 				get_string_urlLitresNotcontentPartnerID();
	abstract public int 				get_string_urlLitresgetAuthors();

	/**
	 * Two ids declared apart from the main id block below. They follow the same int convention.
	 */
	abstract public int 				get_id_freebook();
	abstract public int 				get_id_free_panel();

	//////////////////////////////////
	// layout
	abstract public int 				get_layout_dialog_recover_litres_pwd();
	/**
	 * Layout getters, one per screen or list row. Subclasses return ints, and callers use the
	 * matching get_id_* getters for views inside them.
	 */
	abstract public int 				get_layout_booklist_listrow_layout();
	abstract public int 				get_layout_activity_image_view();
	abstract public int 				get_layout_listview_item();
	abstract public int 				get_layout_listview_item_toc();
	abstract public int 				get_layout_empty_item_view();
	abstract public int 				get_layout_progress_view();
	abstract public int 				get_layout_common_dialog();
	abstract public int 				get_layout_font_selection();
	abstract public int 				get_layout_inbookops_button_panel() ;
	abstract public int 				get_layout_minops_with_exit_button_panel();
	abstract public int 				get_layout_minops_with_exit_and_wait_button_panel();
	abstract public int 				get_layout_gbookops_button_panel();
	abstract public int 				get_layout_bookmarkops_button_panel();
	abstract public int 				get_layout_histops_button_panel();
	abstract public int 				get_layout_fileops_button_panel();
	abstract public int 				get_layout_fileops_litres_button_panel();
	abstract public int 				get_layout_livejournal_button_panel();
	abstract public int 				get_layout_activity_top10x10();
	abstract public int 				get_layout_activity_top10x10cat();
	abstract public int 				get_layout_activity_achievement();
	abstract public int 				get_layout_top10x10_category_listrow_layout();
	abstract public int 				get_layout_achievement_grid_item();
	abstract public int 				get_layout_litres_category_listrow_layout() ;
	abstract public int 				get_layout_listview_livejournal_item();
	abstract public int 				get_layout_home_history_book_view();
	abstract public int 				get_layout_bookshelf_category_listrow_layout();
	abstract public int 				get_layout_dict_selection();
	abstract public int 				get_layout_dict_view();
	abstract public int 				get_layout_fileman_sort_modes();
	abstract public int 				get_layout_fileman_litres_sort_modes();
	abstract public int 				get_layout_activity_litres_registration();
	abstract public int 				get_layout_activity_litres_login();
	abstract public int 				get_layout_activity_litres_search_result();
	abstract public int 				get_layout_activity_copyright();
	abstract public int 				get_layout_about();
	abstract public int 				get_layout_activity_bookinfo();
	abstract public int 				get_layout_image_album_view();
	abstract public int 				get_layout_image_album_fragment();
	abstract public int 				get_layout_image_paragraph_view();
	abstract public int 				get_layout_activity_webview();
	abstract public int 				get_layout_page_props_selection();
	abstract public int 				get_layout_notification();
	abstract public int 				get_layout_treebook_view();
	abstract public int 				get_layout_gbook_view();
	abstract public int 				get_layout_ebook_view();
	abstract public int 				get_layout_content_books_view();
	abstract public int 				get_layout_octobook_books_grid_item();
	abstract public int 				get_layout_content_books_grid_item();
	abstract public int 				get_layout_content_octobooks_view();
	abstract public int 				get_layout_current_book_view();
	/**
	 * Splash layouts come in night, white and color forms (color appears further down). Choosing
	 * among them is left to callers.
	 */
	abstract public int 				get_layout_activity_splash_night();
	abstract public int 				get_layout_activity_splash_white();
	abstract public int 				get_layout_brightness_indicator();
	abstract public int 				get_layout_history_view();
	abstract public int 				get_layout_bnf_view();
	abstract public int 				get_layout_fanbook_grid_item();
	abstract public int 				get_layout_activity_lifejournal_reader();
	abstract public int 				get_layout_progress_layout();
	abstract public int 				get_layout_header_view();
	abstract public int 				get_layout_prompts();
	abstract public int 				get_layout_progress_dialog();
	abstract public int 				get_layout_autooff_period_picker();
	abstract public int 				get_layout_buy_dialog();
	abstract public int 				get_layout_home_view();
	abstract public int 				get_layout_activity_bookshelfcat();
	abstract public int 				get_layout_activity_bookshelf();
	abstract public int 				get_layout_content_audiobooks_view();
	abstract public int 				get_layout_status_panel();
	abstract public int 				get_layout_bookmarks_view();
	abstract public int 				get_layout_toc_activity();
	abstract public int 				get_layout_settings_view();
	abstract public int 				get_layout_text_search_activity();
	abstract public int 				get_layout_text_search_para_view();
	abstract public int 				get_layout_status_text_view();
	abstract public int 				get_layout_status_image_view();
	abstract public int 				get_layout_status_progress_view();
	abstract public int 				get_layout_playlist_activity();
	abstract public int 				get_layout_audio_player_activity();
	abstract public int 				get_layout_content_audiobooks_grid_item();
	abstract public int 				get_layout_audio_books_view();
	abstract public int 				get_layout_activity_start_need_litres_layout();
	abstract public int 				get_layout_activity_logins();
	/**
	 * Three list-row layouts for audio books, for download, unbought and bought states, so a
	 * caller picks by state.
	 */
	abstract public int 				get_layout_audio_books_list_view_item_download();
	abstract public int 				get_layout_audio_books_list_view_item_unbought();
	abstract public int 				get_layout_audio_books_list_view_item_bought();
	abstract public int 				get_layout_activity_message_yesnobuttons();
	abstract public int 				get_layout_activity_message_review_rate();
	abstract public int 				get_layout_activity_message_review_social();
	abstract public int 				get_layout_activity_message();
	abstract public int 				get_layout_video_player();
	abstract public int 				get_layout_image_viewer();
	abstract public int 				get_layout_tab_left_indicator();
	abstract public int 				get_layout_tab_right_indicator();
	abstract public int 				get_layout_dashed_line_vert();
	abstract public int 				get_layout_akunin_image_button_view();
	abstract public int 				get_layout_empty_list_item_view();
	abstract public int 				get_layout_activity_home();
	abstract public int 				get_layout_activity_loading_progress();
	abstract public int 				get_layout_activity_splash_color();
	abstract public int 				get_layout_listview_item_progress();

	//////////////////////////////////
	// id
	abstract public int 				get_id_main_layout();
	/**
	 * View id getters. A view found through one of these must exist in whatever layout the caller
	 * inflated.
	 */
	abstract public int 				get_id_header_icon();
	abstract public int 				get_id_header_text();
	abstract public int 				get_id_btnLitresRegister();
	abstract public int 				get_id_btnOk();
	abstract public int 				get_id_btnSubBuy();
	abstract public int 				get_id_btnSimilar();
	abstract public int 				get_id_logo();
	abstract public int 				get_id_description();
	abstract public int 				get_id_btnBuy();
	abstract public int 				get_id_btnBuyIAB();
	abstract public int 				get_id_btnTrial();
	abstract public int 				get_id_txtLitresMoney();
	abstract public int 				get_id_txtLitresLogin();
	abstract public int 				get_id_txtLitresLogout();
	abstract public int 				get_id_txtLitresEdit();
	abstract public int 				get_id_btnBuyLitres();
	abstract public int 				get_id_btnChangeStore();
	abstract public int 				get_id_layoutLitres();
	abstract public int 				get_id_txtCancel();
	abstract public int 				get_id_btnPositive();
	abstract public int 				get_id_btnNegative();
	abstract public int 				get_id_imgSmallIcon();
	abstract public int 				get_id_txtBIBookName();
	abstract public int 				get_id_txtBIAuthor();
	abstract public int 				get_id_txtBIPriceMin() ;
	abstract public int 				get_id_txtBIPrice();
	abstract public int 				get_id_imgBICover();
	abstract public int 				get_id_txtBIAnnotation();
	abstract public int 				get_id_txtReg();
	abstract public int 				get_id_txtRecoverPwd();
	abstract public int 				get_id_editSetLogin();
	abstract public int 				get_id_editSetPwd();
	abstract public int 				get_id_editSetPwd2();
	abstract public int 				get_id_layoutRoot();
	abstract public int 				get_id_btnBack();
	abstract public int 				get_id_editGetLogin();
	abstract public int 				get_id_editGetPwd();
	abstract public int 				get_id_layoutAnnotation();
	abstract public int 				get_id_sub_purchase_text();
	abstract public int 				get_id_bulk_purchase_text();
	abstract public int 				get_id_txtBytesNeed();
	abstract public int 				get_id_txtBytesAlailable();
	abstract public int 				get_id_txtCopyright();
	abstract public int 				get_id_rating();
	abstract public int 				get_id_date();
	/**
	 * Not abstract: it returns -1 unless a subclass overrides it. Callers must treat -1 as "no
	 * such id" rather than pass it on as a real one.
	 */
	public int get_id_webview(){return -1;}

	abstract public int 				get_id_liveJournalListView();
	abstract public int 				get_id_liveJournalWaitNote();
	abstract public int 				get_id_liveJournalWaitNoteText();
	abstract public int 				get_id_lvFanbooks();

	abstract public int 				get_id_tvFileSize();
	abstract public int 				get_id_txtHeader();
	abstract public int 				get_id_txtMsg();

	abstract public int 				get_id_divider();
	abstract public int 				get_id_tvAuthor();
	abstract public int 				get_id_tvDesc();
	abstract public int 				get_id_message();
	abstract public int 				get_id_content_frame();
	abstract public int 				get_id_book_view_frame();
	abstract public int 				get_id_dir_path();
	abstract public int 				get_id_progress_description();
	abstract public int 				get_id_progress_description1();
	abstract public int 				get_id_reader_view();
	abstract public int 				get_id_status_view();
	abstract public int 				get_id_status_options();
	abstract public int 				get_id_current_progress();
	abstract public int 				get_id_current_progress_description();
	abstract public int 				get_id_thumbnail();
	abstract public int 				get_id_filename();
	abstract public int 				get_id_filesize();
	abstract public int 				get_id_dots();
	abstract public int 				get_id_toc_list_view();
	abstract public int 				get_id_file_icon_button();
	abstract public int 				get_id_updir_panel();
	abstract public int 				get_id_updir();
	abstract public int 				get_id_caption();
	abstract public int 				get_id_fileman_view();
	abstract public int 				get_id_button_top_10x10();
	abstract public int 				get_id_button_about();
	abstract public int 				get_id_button_help();
	abstract public int 				get_id_button_quit();
	abstract public int 				get_id_bookmarks_list_view();
	abstract public int 				get_id_author();
	abstract public int 				get_id_bookmark();
	abstract public int 				get_id_btnBulkBuy();

	abstract public int 				get_id_litres_email();
	abstract public int 				get_id_litres_money();
	abstract public int 				get_id_litres_refill();
	abstract public int 				get_id_litres_label();
	abstract public int 				get_id_litres_money_refresh();
	abstract public int 				get_id_progress();
	abstract public int 				get_id_cover_group();
	abstract public int 				get_id_progress_description2();
	abstract public int 				get_id_play_pause();
	abstract public int 				get_id_image();
	abstract public int 				get_id_book_delete();
	abstract public int 				get_id_mainView();
	abstract public int 				get_id_book_layout();
	abstract public int 				get_id_status_view_frame();
	abstract public int 				get_id_shell_frame();
	abstract public int 				get_id_title();
	abstract public int 				get_id_percent();
	abstract public int 				get_id_ornament();
	abstract public int 				get_id_scrollBookShelfListView();
	abstract public int 				get_id_bookShelfListView();
	abstract public int 				get_id_sample_text();
	abstract public int 				get_id_progressDataUpdate();
	abstract public int 				get_id_prProgress();
	abstract public int 				get_id_CategoryTitle();
	abstract public int 				get_id_imgCategory();
	abstract public int 				get_id_CategoryCounter();
	abstract public int 				get_id_scrollTop10x10CategoriesListView();
	/**
	 * pattern1 and pattern2 are separate view ids, distinct from get_drawable_border_pattern,
	 * which selects an image by PatternType.
	 */
	abstract public int 				get_id_pattern1();
	abstract public int 				get_id_pattern2();
	abstract public int 				get_id_imgComment();
	abstract public int 				get_id_BookShelfheader();
	abstract public int 				get_id_tvWeb();
	abstract public int 				get_id_tvTwitter();
	abstract public int 				get_id_tvVersion();
	abstract public int 				get_id_home_layout();
	abstract public int 				get_id_accordion_home_button();
	abstract public int 				get_id_accordion_bookmarks_button();
	abstract public int 				get_id_accordion_bnf_button();
	abstract public int 				get_id_accordion_history_button();
	abstract public int 				get_id_accordion_settings_button();
	abstract public int 				get_id_grid();
	abstract public int 				get_id_octobook_tab();
	abstract public int 				get_id_tvNoSettings();
	abstract public int 				get_id_editTextDialogUserInput();
	abstract public int 				get_id_playlist_layout();
	abstract public int 				get_id_time_elapsed();
	abstract public int 				get_id_duration();
	abstract public int 				get_id_line_interval();
	abstract public int 				get_id_hor_padding();
	abstract public int 				get_id_vert_padding();
	abstract public int 				get_id_player_frame();
	abstract public int 				get_id_left_vinil();
	abstract public int 				get_id_right_vinil();
	abstract public int 				get_id_cover_layout();
	abstract public int 				get_id_button_layout();
	abstract public int 				get_id_grammo_frame();
	abstract public int 				get_id_cover_vinil();
	abstract public int 				get_id_cover_page_vinil();
	abstract public int 				get_id_cover_page_layout();
	abstract public int 				get_id_chapter();
	abstract public int 				get_id_cover_page();
	abstract public int 				get_id_selection_box();
	abstract public int 				get_id_playlist();
	abstract public int 				get_id_button_play();
	abstract public int 				get_id_button_secondary();
	abstract public int 				get_id_button_secondary_border();
	abstract public int 				get_id_line_interval_msg();
	abstract public int 				get_id_hor_padding_msg();
	abstract public int 				get_id_vert_padding_msg();
	abstract public int 				get_id_dict_list();
	abstract public int 				get_id_dict_name();
	abstract public int 				get_id_select_all();
	abstract public int 				get_id_word_edit();
	abstract public int 				get_id_account_description();
	abstract public int 				get_id_status_panel_bottom();
	abstract public int 				get_id_brightness_view();
	abstract public int 				get_id_facebook_completed();
	abstract public int 				get_id_youtube_view();
	abstract public int 				get_id_twitter_completed();
	abstract public int 				get_id_odnoklassniki_completed();
	abstract public int 				get_id_vk_completed();
	abstract public int 				get_id_achievement_complete();
	abstract public int 				get_id_text_search_list_view();
	abstract public int 				get_id_word_description();
	abstract public int 				get_id_lvAchievements();

	abstract public int 				get_id_tvSetLogin();
	abstract public int 				get_id_tvSetPwd() ;
	abstract public int 				get_id_tvGetLogin();
	abstract public int 				get_id_tvGetPwd();
	abstract public int 				get_id_tvBookName();
	abstract public int 				get_id_tvSetPwd2();
	abstract public int 				get_id_txtActors();
	abstract public int 				get_id_imageview();
	abstract public int 				get_id_top10x10header();
	abstract public int 				get_id_ContentCategoryTitle();
	abstract public int 				get_id_scrollBookShelfCategoriesListView();
	abstract public int 				get_id_scrollLiveJournalListView();
	/**
	 * Sort-mode ids for list ordering. They correspond to the sort modes described by
	 * get_array_fileman_sort_modes and get_array_fileman_litres_sort_modes.
	 */
	abstract public int 				get_id_by_pop();
	abstract public int 				get_id_by_name();
	abstract public int 				get_id_by_title_asc();
	abstract public int 				get_id_by_title_desc();
	abstract public int 				get_id_by_time();
	abstract public int 				get_id_by_ext();
	abstract public int 				get_id_by_size();
	abstract public int 				get_id_button_history_max_count();
	abstract public int 				get_id_loop();
	abstract public int 				get_id_button_delete_all();
	abstract public int 				get_id_button_account();
	abstract public int 				get_id_button_autooff();
	abstract public int 				get_id_button_update_only_wifi();
	abstract public int 				get_id_button_turnon_action();
	abstract public int 				get_id_button_tap_turns_page();
	abstract public int 				get_id_bookmark_corner();
	abstract public int 				get_id_bookmark_name();
	abstract public int 				get_id_divider_bottom();
	abstract public int 				get_id_dashline_vert();
	abstract public int 				get_id_dashline_hor();
	abstract public int 				get_id_para_text();
	abstract public int 				get_id_para_image();
	abstract public int 				get_id_para_title();
	abstract public int 				get_id_icon();
	abstract public int 				get_id_text();
	abstract public int 				get_id_audio_books_list_view();
	abstract public int 				get_id_button_showfilter();
	abstract public int 				get_id_button_sort();

	/**
	 * Overall playback ids parallel the per-track time_elapsed, duration and progress ids above,
	 * so a player screen can show both levels at once.
	 */
	abstract public int 				get_id_overall_time_elapsed();
	abstract public int 				get_id_overall_percent();
	abstract public int 				get_id_overall_progress();
	abstract public int 				get_id_overall_duration();

	abstract public int 				get_id_current_cover_page();

	abstract public int 				get_id_icon_frame();
	abstract public int 				get_id_imgBookIcon();

	abstract public int 				get_id_audio_books_ebr_scrollbar();
	/**
	 * Returns an array identifier despite sitting in the id block. Like the other get_array_*
	 * getters it returns a single int.
	 */
	abstract public int 				get_array_fileman_showfilter_modes();
	abstract public int 				get_id_status_panel();
	abstract public int 				get_id_shuffle();

	abstract public int 				get_id_mainLayout();

	abstract public int 				get_id_bitmap_under_cover();
	abstract public int 				get_id_body_layout();
	abstract public int 				get_id_bottom_pattern();
	abstract public int 				get_id_button_akunin_online();
	abstract public int 				get_id_button_animation();
	abstract public int 				get_id_button_back();
	abstract public int 				get_id_button_background_in_reader();
	abstract public int 				get_id_button_book_shelf();
	abstract public int 				get_id_button_bukvica();
	abstract public int 				get_id_button_buy();
	abstract public int 				get_id_button_close();
	abstract public int 				get_id_button_copy();
	abstract public int 				get_id_button_curlsound();
	abstract public int 				get_id_button_cut();
	abstract public int 				get_id_button_delete();
	abstract public int 				get_id_button_device();
	abstract public int 				get_id_button_dict();
	abstract public int 				get_id_button_fandorin_audio_books();
	abstract public int 				get_id_button_font();
	abstract public int 				get_id_button_full_image();
	abstract public int 				get_id_button_full_screen();
	abstract public int 				get_id_button_goback();
	abstract public int 				get_id_button_goto_page();
	abstract public int 				get_id_button_hyphen();
	abstract public int 				get_id_button_is_two_pages_in_landscape();
	abstract public int 				get_id_button_lang();
	abstract public int 				get_id_button_lj_on_off();
	abstract public int 				get_id_button_newfolder();
	abstract public int 				get_id_button_night_mode();
	abstract public int 				get_id_button_page_props();
	abstract public int 				get_id_button_panel();
	abstract public int 				get_id_button_paste();
	abstract public int 				get_id_button_positive();
	abstract public int 				get_id_button_put_bookmark();
	abstract public int 				get_id_button_rename();
	abstract public int 				get_id_button_search();
	abstract public int 				get_id_button_toc();
	abstract public int 				get_id_bvs_button_panel();
	abstract public int 				get_id_bvs_tab();
	abstract public int 				get_id_chkHidePwd();
	abstract public int 				get_id_connect_mail_ru_completed();
	abstract public int 				get_id_connect_send_main_counter();
	abstract public int 				get_id_covering_view();
	abstract public int 				get_id_current_author();
	abstract public int 				get_id_current_book_frame();
	abstract public int 				get_id_current_chapter();
	abstract public int 				get_id_current_filename();
	abstract public int 				get_id_current_title();
	abstract public int 				get_id_desc_layout();
	abstract public int 				get_id_description_onoff();
	abstract public int 				get_id_description_text();
	abstract public int 				get_id_ebr_scrollbar();
	abstract public int 				get_id_font_list();
	abstract public int 				get_id_font_size();
	abstract public int 				get_id_font_size_msg();
	abstract public int 				get_id_gs_button_panel();
	abstract public int 				get_id_gs_tab();
	abstract public int 				get_id_headerImageLeft();
	abstract public int 				get_id_headerImageMiddle();
	abstract public int 				get_id_headerImageRight();
	abstract public int 				get_id_headerLogins();
	abstract public int 				get_id_headerText();
	abstract public int 				get_id_headerTitle();
	abstract public int 				get_id_history_list_layout();
	abstract public int 				get_id_history_list_view();
	/**
	 * Three fixed history slot ids, hist1 to hist3, so the home view's history section has exactly
	 * three slots addressed by separate getters.
	 */
	abstract public int 				get_id_home_hist1();
	abstract public int 				get_id_home_hist2();
	abstract public int 				get_id_home_hist3();
	abstract public int 				get_id_imgBookCounter();
	abstract public int 				get_id_is_always_bold();
	abstract public int 				get_id_layout_clickable();
	abstract public int 				get_id_msgRoot();
	abstract public int 				get_id_next();
	abstract public int 				get_id_next_track();
	abstract public int 				get_id_okBtn_layout();
	abstract public int 				get_id_picture();
	abstract public int 				get_id_play();
	abstract public int 				get_id_prev_track();
	abstract public int 				get_id_previous();
	abstract public int 				get_id_progress_layout();
	abstract public int 				get_id_root();
	abstract public int 				get_id_status_installation();
	abstract public int 				get_id_status_network_indicator();
	abstract public int 				get_id_status_volume();
	abstract public int 				get_id_time_picker();
	abstract public int 				get_id_top10x10CategoryTitle();
	abstract public int 				get_id_top10x10ListView();
	abstract public int 				get_id_tvAudioBookPostfix();
	abstract public int 				get_id_tvHeader();

	/**
	 * Feature flags with no defaults. Each subclass must state every one explicitly.
	 */
	abstract public boolean		isNewImageViewerEnabled();
	abstract public boolean		isProgressBarOnBookOpen();
	abstract public boolean		isStartWithOpenStatusBar();

	/**
	 * Decides whether the home accordion buttons are drawn with borders. It has no default, unlike
	 * isCenteredBackground and isListViewVerticalScrollBarEnabled below.
	 */
	abstract public boolean		isHomeAccordionButtonsBordered();

	//////////////////////////////////
	// treebook
	abstract public int 				treebook_get_anim_hold();
	/**
	 * Treebook-specific values: animations, colors, drawables, ids, layouts, raw sounds and
	 * strings, all returned as ints.
	 */
	abstract public int 				treebook_get_anim_show_cover_activity();
	abstract public int 				treebook_get_color_dialog_button_text_color();
	abstract public int 				treebook_get_drawable_book_button();
	abstract public int 				treebook_get_drawable_bug();
	abstract public int 				treebook_get_drawable_canvas_background();
	abstract public int 				treebook_get_drawable_canvas_background_land();
	/**
	 * Canvas line images named row_position: row 1 has one, row 2 two, row 3 four and row 4 eight,
	 * so 15 images, each with a gray variant, for 30 getters in all.
	 */
	abstract public int 				treebook_get_drawable_canvas_line_1_1();
	abstract public int 				treebook_get_drawable_canvas_line_1_1_gray();
	abstract public int 				treebook_get_drawable_canvas_line_2_1();
	abstract public int 				treebook_get_drawable_canvas_line_2_1_gray();
	abstract public int 				treebook_get_drawable_canvas_line_2_2();
	abstract public int 				treebook_get_drawable_canvas_line_2_2_gray();
	abstract public int 				treebook_get_drawable_canvas_line_3_1();
	abstract public int 				treebook_get_drawable_canvas_line_3_1_gray();
	abstract public int 				treebook_get_drawable_canvas_line_3_2();
	abstract public int 				treebook_get_drawable_canvas_line_3_2_gray();
	abstract public int 				treebook_get_drawable_canvas_line_3_3();
	abstract public int 				treebook_get_drawable_canvas_line_3_3_gray();
	abstract public int 				treebook_get_drawable_canvas_line_3_4();
	abstract public int 				treebook_get_drawable_canvas_line_3_4_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_1();
	abstract public int 				treebook_get_drawable_canvas_line_4_1_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_2();
	abstract public int 				treebook_get_drawable_canvas_line_4_2_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_3();
	abstract public int 				treebook_get_drawable_canvas_line_4_3_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_4();
	abstract public int 				treebook_get_drawable_canvas_line_4_4_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_5();
	abstract public int 				treebook_get_drawable_canvas_line_4_5_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_6();
	abstract public int 				treebook_get_drawable_canvas_line_4_6_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_7();
	abstract public int 				treebook_get_drawable_canvas_line_4_7_gray();
	abstract public int 				treebook_get_drawable_canvas_line_4_8();
	abstract public int 				treebook_get_drawable_canvas_line_4_8_gray();
	abstract public int 				treebook_get_drawable_cover_thumbnail();
	abstract public int 				treebook_get_drawable_freud();
	abstract public int 				treebook_get_drawable_freud_thumbnail();
	/**
	 * Eight fruit images and, below, eight smoke images, each numbered 1 to 8 with no indexed
	 * getter.
	 */
	abstract public int 				treebook_get_drawable_fruit_1();
	abstract public int 				treebook_get_drawable_fruit_2();
	abstract public int 				treebook_get_drawable_fruit_3();
	abstract public int 				treebook_get_drawable_fruit_4();
	abstract public int 				treebook_get_drawable_fruit_5();
	abstract public int 				treebook_get_drawable_fruit_6();
	abstract public int 				treebook_get_drawable_fruit_7();
	abstract public int 				treebook_get_drawable_fruit_8();
	/**
	 * Four h images, 0 to 3, each with a small variant. They pair with the treebook_get_string_h0
	 * to h3 texts below.
	 */
	abstract public int 				treebook_get_drawable_h0();
	abstract public int 				treebook_get_drawable_h0_small();
	abstract public int 				treebook_get_drawable_h1();
	abstract public int 				treebook_get_drawable_h1_small();
	abstract public int 				treebook_get_drawable_h2();
	abstract public int 				treebook_get_drawable_h2_small();
	abstract public int 				treebook_get_drawable_h3();
	abstract public int 				treebook_get_drawable_h3_small();
	abstract public int 				treebook_get_drawable_menu_back();
	abstract public int 				treebook_get_drawable_menu_back_night();
	abstract public int 				treebook_get_drawable_menu_background_black();
	abstract public int 				treebook_get_drawable_menu_background_blue();
	abstract public int 				treebook_get_drawable_menu_background_pink();
	abstract public int 				treebook_get_drawable_menu_background_white();
	abstract public int 				treebook_get_drawable_menu_font();
	/**
	 * Four menu font options, each with a night variant, plus a base and a selected background.
	 */
	abstract public int 				treebook_get_drawable_menu_font_1();
	abstract public int 				treebook_get_drawable_menu_font_1_night();
	abstract public int 				treebook_get_drawable_menu_font_2();
	abstract public int 				treebook_get_drawable_menu_font_2_night();
	abstract public int 				treebook_get_drawable_menu_font_3();
	abstract public int 				treebook_get_drawable_menu_font_3_night();
	abstract public int 				treebook_get_drawable_menu_font_4();
	abstract public int 				treebook_get_drawable_menu_font_4_night();
	abstract public int 				treebook_get_drawable_menu_font_bg_selected();
	abstract public int 				treebook_get_drawable_menu_font_night();
	abstract public int 				treebook_get_drawable_menu_sound_off();
	abstract public int 				treebook_get_drawable_menu_sound_on();
	abstract public int 				treebook_get_drawable_node();
	abstract public int 				treebook_get_drawable_node_disabled();
	abstract public int 				treebook_get_drawable_octopus();
	abstract public int 				treebook_get_drawable_round_selected();
	abstract public int 				treebook_get_drawable_round_unselected();
	abstract public int 				treebook_get_drawable_smoke_1();
	abstract public int 				treebook_get_drawable_smoke_2();
	abstract public int 				treebook_get_drawable_smoke_3();
	abstract public int 				treebook_get_drawable_smoke_4();
	abstract public int 				treebook_get_drawable_smoke_5();
	abstract public int 				treebook_get_drawable_smoke_6();
	abstract public int 				treebook_get_drawable_smoke_7();
	abstract public int 				treebook_get_drawable_smoke_8();
	abstract public int 				treebook_get_drawable_stamp();
	abstract public int 				treebook_get_drawable_verdict_background();
	abstract public int 				treebook_get_id_about_panel();
	abstract public int 				treebook_get_id_about_panel_land();
	abstract public int 				treebook_get_id_back();
	abstract public int 				treebook_get_id_bitmap_under_cover();
	abstract public int 				treebook_get_id_buyPanel();
	abstract public int 				treebook_get_id_buyPanelAnimated();
	abstract public int 				treebook_get_id_canvas();
	abstract public int 				treebook_get_id_clickDialog();
	abstract public int 				treebook_get_id_clickDialogAnimated();
	abstract public int 				treebook_get_id_clickDialogText();
	abstract public int 				treebook_get_id_clickDialogTextBack();
	abstract public int 				treebook_get_id_clickDialogTextGo();
	abstract public int 				treebook_get_id_cover();
	abstract public int 				treebook_get_id_help_pager();
	abstract public int 				treebook_get_id_image();
	abstract public int 				treebook_get_id_radioBuyBook();
	abstract public int 				treebook_get_id_radioBuyChapter();
	abstract public int 				treebook_get_id_rootview();
	/**
	 * Four round indicator ids, 0 to 3, each addressed by its own getter.
	 */
	abstract public int 				treebook_get_id_round0();
	abstract public int 				treebook_get_id_round1();
	abstract public int 				treebook_get_id_round2();
	abstract public int 				treebook_get_id_round3();
	abstract public int 				treebook_get_id_second_splash();
	abstract public int 				treebook_get_id_status_back();
	abstract public int 				treebook_get_id_status_bg();
	abstract public int 				treebook_get_id_status_font();
	abstract public int 				treebook_get_id_status_font_menu();
	abstract public int 				treebook_get_id_status_font_menu_1();
	abstract public int 				treebook_get_id_status_font_menu_2();
	abstract public int 				treebook_get_id_status_font_menu_3();
	abstract public int 				treebook_get_id_status_font_menu_4();
	abstract public int 				treebook_get_id_status_music();
	abstract public int 				treebook_get_id_status_text1();
	abstract public int 				treebook_get_id_status_text2();
	abstract public int 				treebook_get_id_title();
	abstract public int 				treebook_get_id_treeCanvas();
	abstract public int 				treebook_get_id_tvEmail();
	abstract public int 				treebook_get_id_tvEmail_land();
	abstract public int 				treebook_get_id_tvVersion();
	abstract public int 				treebook_get_id_tvVersion_land();
	abstract public int 				treebook_get_id_tvWeb();
	abstract public int 				treebook_get_id_tvWeb_land();
	abstract public int 				treebook_get_layout_activity_cover();
	abstract public int 				treebook_get_layout_activity_help();
	abstract public int 				treebook_get_layout_activity_octobook_list();
	abstract public int 				treebook_get_layout_activity_tree();
	abstract public int 				treebook_get_layout_activity_verdict_cover();
	abstract public int 				treebook_get_layout_fragment_help();
	abstract public int 				treebook_get_layout_status_panel();
	/**
	 * Raw sound identifiers, returned as ints like the rest.
	 */
	abstract public int 				treebook_get_raw_bell();
	abstract public int 				treebook_get_raw_pop();
	abstract public int 				treebook_get_string_button_text_1();
	abstract public int 				treebook_get_string_button_text_2();
	abstract public int 				treebook_get_string_button_text_buy();
	abstract public int 				treebook_get_string_buy_book();
	abstract public int 				treebook_get_string_buy_book_by();
	abstract public int 				treebook_get_string_buy_chapter();
	abstract public int 				treebook_get_string_buy_chapter_by();
	abstract public int 				treebook_get_string_click_dialog_button_back_to_chapter();
	abstract public int 				treebook_get_string_click_dialog_button_close();
	abstract public int 				treebook_get_string_click_dialog_button_go_to_chapter();
	abstract public int 				treebook_get_string_click_dialog_text_chapter_node();
	abstract public int 				treebook_get_string_click_dialog_text_chapter_tablet();
	abstract public int 				treebook_get_string_click_dialog_text_verdict();
	abstract public int 				treebook_get_string_h0();
	abstract public int 				treebook_get_string_h1();
	abstract public int 				treebook_get_string_h2();
	abstract public int 				treebook_get_string_h3();
	abstract public int 				treebook_get_string_purchase_failed();
	abstract public int 				treebook_get_string_share_book_text();
	abstract public int 				treebook_get_string_share_http_title();
	abstract public int 				treebook_get_string_share_title();
	abstract public int 				treebook_get_string_share_verdict_button_text();
	abstract public int 				treebook_get_string_share_verdict_msg_text();
	abstract public int 				treebook_get_string_to_verdict_button_text();
	abstract public int 				treebook_get_string_to_verdict_msg_text();
	abstract public int 				treebook_get_string_treebook_aboutEmail();
	abstract public int 				treebook_get_string_verdict_buy_by_text();
	abstract public int 				treebook_get_string_verdict_buy_text();

	/**
	 * Default prefix with a trailing space, so appending a name gives "AudioBook " plus that name.
	 * Subclasses can override it, and anything matching names against this prefix depends on the
	 * exact text.
	 */
	public String 				getAudioBookFilePrefix(){ return "AudioBook "; }

	/**
	 * Passes the listener straight to AudioPlayer.getInstance and returns its result unchanged. A
	 * subclass can override this to supply a different AudioPlayer without changing callers.
	 */
	public AudioPlayer 			getAudioPlayerInstance(final AudioPlayer.OnPlayerReadyListener listener){ return AudioPlayer.getInstance(listener); }

	/**
	 * Defaults to false regardless of getBackgroundType, so a subclass must override it on its own
	 * to get true.
	 */
	public boolean				isCenteredBackground() { return false; }

	/**
	 * The prefix test is case-sensitive and covers only the start of the ID: "bookshelf_12"
	 * matches, while "Bookshelf12" and "my_bookshelf" get null. Both book_info and its ID must be
	 * non-null, or the calls throw NullPointerException.
	 */
	public BookInfoStore getMyStore(final BookInfo book_info) {
		if (book_info.getBookID().startsWith("bookshelf"))
			return BookShelfInfoStore.getInstance();
		// Any ID without the prefix has no store here. Callers must handle null, and a subclass
		// can override to add more stores.
		return null;
	}

	/**
	 * Defaults to the Auto store type. A subclass overrides this to start with a specific store.
	 */
	public IABManager.StoreType getStartingIABStoreType() {
		return IABManager.StoreType.Auto;
	}

	/**
	 * Defaults to false, so list views have no vertical scroll bar unless a subclass overrides
	 * this.
	 */
	public boolean isListViewVerticalScrollBarEnabled() { return false; }
	/**
	 * Default does nothing and ignores both db and list, so any seeding of an empty history
	 * happens only in a subclass override.
	 */
	public void addToHistoryIfEmpty(final ReadingHistory db, final LinkedList<String> list) { }
}
