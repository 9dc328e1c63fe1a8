/*
 * Shows a dictionary entry in a popup over a parent view. create inflates the configured layout,
 * or returns null when none exists. The constructor looks up the child views and wires the close
 * button. showWord sizes and places the window only when it is not yet showing, then fills in the
 * cleaned word, the current dictionary name and the looked-up HTML. The description stays hidden
 * until 100 ms after loading starts.
 */
package com.mitabex.ebookengine.dictionary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.EbrScrollBar;

/** 
 *  Class for displaying dictionary as popup window. 
 */
public class DictWindow extends PopupWindow {


	/*---------------------------   Static members   ---------------------------*/
	
	private static final int DICT_WINDOW_MARGIN = 50;

	
	/* --------------------------   Private members   --------------------------*/
	
	final private GeneralSettings m_gs = new GeneralSettings();
	/**
	 * Anchor for showAtLocation and source of the sizes used for placement; it is invalidated on
	 * close so it redraws.
	 */
	private View m_parent;
	private EditText m_wordEdit;
	private WebView  m_wordDescr; // m_wordEdit + m_wordDescr => describe selected word
	private TextView m_dictName;
	private EbrScrollBar m_scrollBar;


	/* ------------------------------   Methods   ------------------------------*/


	public static DictWindow  create(View parent) {

		// -1 means no dictionary layout is configured, so no window can be built and callers get
		// null.
		if (TheApp.RM().get_layout_dict_view() == -1)
			return null;

		LayoutInflater inflater = (LayoutInflater) TheApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View main_view = inflater.inflate(TheApp.RM().get_layout_dict_view(), null);

		return new DictWindow(parent, main_view);
	}


	@TargetApi(11)
	private DictWindow(View parent, View view) {

		// 100x100 is only a starting size; showWord sets the real width and height before the
		// window is first shown.
		super(view, 100, 100);

		m_parent = parent;

		// Find & store views for later use
		m_wordEdit = (EditText) view.findViewById(TheApp.RM().get_id_word_edit());
		m_wordDescr = (WebView) view.findViewById(TheApp.RM().get_id_word_description());
		m_wordDescr.setBackgroundColor(0);
		// LAYER_TYPE_SOFTWARE exists only from API 11, hence the version check and @TargetApi(11).
		if ( TheApp.isHoneycombOrLater_11() )
			m_wordDescr.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		m_dictName = (TextView) view.findViewById(TheApp.RM().get_id_dict_name());
		m_scrollBar = (EbrScrollBar) view.findViewById(TheApp.RM().get_id_ebr_scrollbar());

		// Close button
		view.findViewById(TheApp.RM().get_id_button_close()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss(); m_parent.invalidate();
			}
		});

		setOutsideTouchable(true);
	}


	public void showWord(String word_to_show, Rect word_bbox, Rect area_bbox, boolean mark_on_double_tap, boolean same_line) {

		Rect bbox = null;

		// Geometry is computed only for the first show; while the window is visible, later calls
		// only replace its content.
		if (!isShowing()) {

			// area_bbox is used when given with a non-zero bottom, otherwise word_bbox; only its
			// bottom edge affects placement.
			bbox = (area_bbox != null && area_bbox.bottom != 0) ? area_bbox : word_bbox;
			{
				int x, y, w, h; // x,y - position; w,h - dimensions
				// Example with a 1000x800 parent and a margin of 50: a word whose bottom is at
				// 300, above the middle at 400, gives x=50, y=450, w=900 and h=300, which is a
				// strip across the lower half.
				if (mark_on_double_tap) {
					x = y = DICT_WINDOW_MARGIN;
					if (bbox.bottom < m_parent.getHeight() / 2) y += m_parent.getHeight() / 2; // Word is in the upper half, place window in the lower half
					w = m_parent.getWidth() - 2 * DICT_WINDOW_MARGIN;
					h = m_parent.getHeight() / 2 - 2 * DICT_WINDOW_MARGIN;
				} else {
					// Example with a 1000x800 parent: w=400 and h=700, a full-height column, with
					// x=50, or x=550 when same_line is true.
					x = DICT_WINDOW_MARGIN;
					y = DICT_WINDOW_MARGIN;
					if (same_line) x += m_parent.getWidth() / 2; // Place window in the right half
					w = m_parent.getWidth() / 2 - 2 * DICT_WINDOW_MARGIN;
					h = m_parent.getHeight() - 2 * DICT_WINDOW_MARGIN;
				}
				setWidth(w); setHeight(h);
				showAtLocation(m_parent, Gravity.NO_GRAVITY, x, y);
			}
		} // if (!isShowing())

		// Find word and its explanation
		// word_lookup => The word with punctuation characters removed (_, ), !, etc.
		String word_lookup = word_to_show.replaceAll("[\\-\\!\\.,\\?_\\%\\(\\)\\$\\\"\\“\\”\\\ufffd?\\’\\'\\;\\:]", "");
		m_dictName.setText(m_gs.getCurrentDictionary());
		m_wordEdit.setText(word_lookup);

		// The old description is hidden while the new HTML loads, and the delayed runnable below
		// makes it visible again.
		m_wordDescr.setVisibility(View.INVISIBLE);
		// lookupWord returns either an HTML fragment or a formatted not-found message, so both
		// cases are wrapped in a body the same way.
		m_wordDescr.loadDataWithBaseURL("not_needed", "<body>" + DictionaryFactory.getDictionary().lookupWord(word_lookup) + "</body>",
				"text/html","utf-8","not_needed");

		// new Handler() binds to the calling thread's Looper, so showWord must run on a thread
		// that has one, such as the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				m_wordDescr.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

}
