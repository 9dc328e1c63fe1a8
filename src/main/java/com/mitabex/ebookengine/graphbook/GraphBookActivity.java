/*
 * Base screen for graphic-book viewers. It loads the book's HistoryItem, sets up the shared
 * layout, status bar and bookmark corner, and provides the options menu, the go-to-page dialog and
 * bookmark adding. Subclasses supply goToPage, which takes zero-based page indexes, and
 * toggleBookmark. They must call super.onCreate first, because m_hitem, m_hitemFile,
 * mBookmarkCorner and mAdditionalBrightnessView are set there. Every page change and added
 * bookmark rewrites m_hitem to m_hitemFile.
 */
package com.mitabex.ebookengine.graphbook;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.ui.Bookmarker;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.GraphBookopsButtonPanel;
import com.mitabex.ebookengine.ui.InBookopsHistoryListView;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.OptionsDialog;

import java.io.File;

public abstract class GraphBookActivity extends EbrActivity {

	/**
	 * Bundle key holding the flattened m_hitem across activity recreation.
	 */
	private static final String SAVED_HITEM = "saved_hitem";

	protected File m_hitemFile;
	protected HistoryItem m_hitem;

	protected abstract void goToPage(int pageNum);
	protected abstract void toggleBookmark();

	/**
	 * Non-null only while an options dialog is open; it tracks which bus listeners that dialog
	 * registered.
	 */
	private Registered tmpRegistered = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the layout is built, so getHitem is usable by the time a subclass's onCreate
		// continues.
		prepareBookInfoHitem(savedInstanceState);

		View graphbookView = View.inflate(this, TheApp.RM().get_layout_gbook_view(), null);
		
		setupStatusBar(graphbookView);
		setContentView(graphbookView);

		mAdditionalBrightnessView = findViewById(TheApp.RM().get_id_brightness_view());

		mBookmarkCorner = new Bookmarker((ImageView) graphbookView.findViewById(TheApp.RM().get_id_bookmark_corner()), new View.OnClickListener() {
			@Override
			public void onClick(View v) { toggleBookmark(); }
		});
	}

	protected Bookmarker mBookmarkCorner;
	protected View mAdditionalBrightnessView;

	protected HistoryItem getHitem() {
		return m_hitem;
	}

	/**
	 * Rewrites the whole stored item on every page change, so the saved position always follows
	 * the last page shown.
	 */
	protected void saveCurrentPage(int newPage) {
		m_hitem.setCurrentPos(newPage);
		m_hitem.store(m_hitemFile);
	}

	private void processOption(final int viewId) {
		// An if-chain is used because the ids come from runtime calls, which a switch cannot use
		// as case labels. Any other id is ignored.
		if (viewId == TheApp.RM().get_id_button_goto_page()) {
			showGotoPageDialog();
		}
		else if (viewId == TheApp.RM().get_id_button_put_bookmark()) {
			showPutBookmarkDialog();
		}
		else if (viewId == TheApp.RM().get_id_button_quit()) {
			finish();
		}
	}

	protected void doShowOptionsMenu() {
		final View menuLo = View.inflate(GraphBookActivity.this,
				TheApp.RM().get_layout_gbookops_button_panel(), null);
		
		final GraphBookopsButtonPanel bottomMMP = (GraphBookopsButtonPanel)
				menuLo.findViewById(TheApp.RM().get_id_button_panel());
		final EbrScrollBar historyScroll = (EbrScrollBar) menuLo.findViewById(TheApp.RM().get_id_ebr_scrollbar());

		// Created before the dialog so that the scroll bar registered here, and the list added
		// later in update, can both be unregistered on dismiss.
		tmpRegistered = new Registered();
		tmpRegistered.setEbrScrollBar(historyScroll);
		BusProvider.register(historyScroll);

		OptionsDialog optionsDialog = new OptionsDialog(this,
				menuLo, bottomMMP,
				new ButtonPanel.IOnPanelButtonClicked() {
					@Override
					public boolean onPanelButtonClicked(View clickedButton) {
						processOption(clickedButton.getId());
						// Reports the click as handled.
						return true;
					}
				},
				new OptionsDialog.IUpdater() {
					@Override
					public void update(ButtonPanel menuPanel) {
						LinearLayout historyListLo =
								(LinearLayout) menuLo.findViewById(TheApp.RM().get_id_history_list_layout());
						InBookopsHistoryListView historyListView
								= new InBookopsHistoryListView(GraphBookActivity.this, null);
						historyListView.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						historyListLo.addView(historyListView);
						// Ties the scroll bar to this particular list instance by its identity
						// hash.
						historyScroll.setBuddy(System.identityHashCode(historyListView));
						if (tmpRegistered != null)
							tmpRegistered.setInBookopsHistoryListView(historyListView);

						BusProvider.register(historyListView);
						historyListView.updateData();
					}
				});

		optionsDialog.setOnDismissAction(new Runnable() {
			@Override
			public void run() {
				// Clearing the field after unregistering lets the next options menu start with a
				// new tracker.
				if (tmpRegistered != null) {
					tmpRegistered.unregister();
					tmpRegistered = null;
				}
			}
		});
		optionsDialog.show();
	}

	protected void showPutBookmarkDialog() {
		// Adds an unnamed copy of the current state, including its page, immediately and without
		// asking the user; the file is then saved at once.
		HistoryItem bookmark = m_hitem.copy();

		bookmark.setName("");
		m_hitem.addBookmark(bookmark);
		m_hitem.store(m_hitemFile);

		mBookmarkCorner.setBookmarkState(false, true, false, false);
		Toast.makeText(this, TheApp.RM().get_string_msg_bookmark_set(), Toast.LENGTH_SHORT).show();
	}

	protected void showGotoPageDialog() {
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Preselected, so the first digit the user types replaces it.
		input.setText("1");
		input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		input.selectAll();
		
		new CommonDialog(this){
			@Override
			protected View createContent(final Dialog dlg) {
				input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
						    if (hasFocus) {
						        // Forces the keyboard open as soon as the field takes focus, so
						        // the user can type at once.
						        dlg.getWindow().setSoftInputMode(
						                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						    }
						}
					});
				return input;
			}
		}
		.setHeaderIcon(TheApp.RM().get_drawable_goto_page_dlg_icon())
		.setTitle(TheApp.RM().get_string_msg_title_goto_page())
		.setOnPositiveButton(new Runnable() {
			@Override
			public void run() {
				int pageNum;
				try {
					// Empty text or a value beyond int range throws and cancels the jump. Other
					// out-of-range page numbers still reach goToPage.
					pageNum = Integer.parseInt(input.getText().toString());
				} catch (NumberFormatException e) {
					// empty or too long input: nothing to go to
					return;
				}
				// Converts the 1-based input to a zero-based index; typing 5 calls goToPage(4).
				goToPage(pageNum - 1);
			}
		}).show();
	}

	private void prepareBookInfoHitem(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			m_hitem = HistoryItem.unflatten(savedInstanceState.getString(SAVED_HITEM))[0];
		}

		// The extras are read even after a restore, because m_hitemFile is always derived from the
		// intent's filename.
		HistoryItem extrasHitem = HistoryItem.unflatten(
				getIntent().getExtras().getString(GraphBook.EXTRA_GBOOK_HISTORY_ITEM))[0];

		File actualImagebookDir = EntityMan.getBookPrivateDir(extrasHitem.getFilename());
		m_hitemFile = new File(actualImagebookDir, EntityMan.getBookDBFilename());

		// On a fresh start the stored item is preferred, so its bookmarks survive, but it takes
		// the position sent in the intent. Without a stored file, the intent's item is used as it
		// is.
		if (m_hitem == null) {
			HistoryItem hitem = HistoryItem.load(m_hitemFile);
			if (hitem != null) {
				// update bookmarks, if any
				m_hitem = hitem;
				m_hitem.setCurrentPos(extrasHitem.getCurrentPos());
			}
			else
				m_hitem = extrasHitem;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(SAVED_HITEM, m_hitem.flatten());
	}

	private void setupStatusBar(View graphbookView) {
		final View statusPanelBottom = graphbookView.findViewById(TheApp.RM().get_id_status_panel_bottom());
		new BookViewSettings();
		statusPanelBottom.setVisibility(View.VISIBLE);

		View divider = graphbookView.findViewById(TheApp.RM().get_id_divider_bottom());
		divider.setVisibility(View.VISIBLE);
	}

	private class Registered {

		/**
		 * Makes unregister take effect only once, even if it is called again.
		 */
		private boolean m_yes = true;

		private EbrScrollBar mHistoryScroll;
		private InBookopsHistoryListView mHistoryList;

		private void setEbrScrollBar(EbrScrollBar bar) {
			mHistoryScroll = bar;
		}

		private void setInBookopsHistoryListView(InBookopsHistoryListView list) {
			mHistoryList = list;
		}

		public void unregister() {
			if (m_yes) {
				BusProvider.unregister(mHistoryScroll);
				// The list is null when the dialog closed before its update callback added one.
				if (mHistoryList != null)
					BusProvider.unregister(mHistoryList);
				m_yes = false;
			}
		}
	}

}
