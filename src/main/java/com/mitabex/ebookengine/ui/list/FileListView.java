/*
 * Shows the files of one directory through a FileListAdapter and runs the file manager's actions
 * on them. Tapping a directory opens it, and tapping a file of a known entity type launches it.
 * The options panel sends each button either to a file operation (copy, cut, paste, rename, new
 * folder, delete) or to a view operation (search, sort, show filter). A copy or cut is kept in
 * m_fop until a paste uses it. Long work runs in FileopTask or SearchDirTask; each holds a wake
 * lock until it finishes and then refreshes the list or replaces it with search results.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.GeneralSettings.ShowFilter;
import com.mitabex.ebookengine.GeneralSettings.SortMode;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.ebrentity.EntityMan.EntityType;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_FileMan;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateBookmarksEvent;
import com.mitabex.ebookengine.eventbus.UpdateFilemanEvent;
import com.mitabex.ebookengine.eventbus.UpdateHistoryEvent;
import com.mitabex.ebookengine.eventbus.UpdateHomeEvent;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.FileopsButtonPanel;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.FileOperation;
import com.mitabex.ebookengine.utils.FileOperation.FOP;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.mitabex.ebookengine.utils.OptionsDialog.IUpdater;
import com.mitabex.ebookengine.utils.SearchDirectoryWalker;
import com.mitabex.ebookengine.utils.ViewOperation;
import com.mitabex.ebookengine.utils.ViewOperation.VOP;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class FileListView extends eBookListView {
	private static final String LOG_TAG = "FileListView";
	
	/**
	 * Holds the file manager's sort mode and show filter. The sort dialog and toggleShowFilter
	 * write to it, and the options panel updater reads it to describe the current modes.
	 */
	protected GeneralSettings m_gs;
	/**
	 * The operation created by the latest copy or cut, kept between calls so that a later paste
	 * can finish it; executeFileOperation clears it after every other operation.
	 */
	private FileOperation m_fop;
	
	public FileListView(Context ctx) {
		super(ctx);
	}
	
	public FileListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public FileListView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
	
	protected void init() {
		super.init();
        m_gs = new GeneralSettings();
		// Every getFileListAdapter call casts back to the adapter set here.
		setAdapter(new FileListAdapter(getContext()));
	}
	
	public void setOnDirChangedListener(FileListAdapter.IOnDirChangedListener listener) {
		getFileListAdapter().setOnDirChangedListener(listener);
	}
	
	/**
	 * Otto calls this producer when a subscriber registers, so the subscriber gets the current
	 * scroll state at once; the identity hash tells receivers which view the state came from.
	 */
	@Produce
	public ScrollableStateChangedEvent_FileMan produceScrollableStateChangedEvent() {
		return new ScrollableStateChangedEvent_FileMan(
				getScrollPosition(),
				getScrollMaxPosition(),
				getScrollVisibleHeight(), System.identityHashCode(this));
	}
	
	@Subscribe
	public void onUpdateFileman(UpdateFilemanEvent event) {
		getFileListAdapter().setCurrentDirFromSettings();
	}
	
	@Produce
	public UpdateFilemanEvent produceUpdateFilemanEvent() {
		return new UpdateFilemanEvent();
	}
	
	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
		// Only item id 1 opens the options panel; any other id is ignored here.
		if (event.mItemId == 1)
			showOptionsMenu();
	}
	
	/**
	 * Returns true even when nothing happens, such as a null item or an unknown file type. The
	 * labeled block lets a null item skip all the work.
	 */
	public boolean onSingleTapUp(int index, View view) {
		Log_debug.i(LOG_TAG, "onSingleTapUp");
		FileListAdapter flm = getFileListAdapter();
		proceed : {
			File file = (File) flm.getItem(index);
			if (file == null) break proceed;
			
			// A directory tap moves the adapter into that directory and launches nothing.
			if (file.isDirectory())
				flm.setCurrentDir(file.getAbsolutePath());
			else {
				// Files whose entity type is UNKNOWN are ignored, so tapping them has no effect.
				if (EntityMan.getEntityType(file) != EntityType.UNKNOWN) {
					// The adapter's data for this path is reset before the file is launched. The
					// cast needs the view to be hosted by an Activity.
					flm.resetDataItem(file.getAbsolutePath());
					EntityMan.launch((Activity) getContext(), file.getAbsolutePath());
				}
			}
		}
		return true;
	}
	
	private void setSearchAsCurrent(ArrayList<eFile> resultset) {
		getFileListAdapter().setSearchAsCurrent(resultset);
	}
	
	/**
	 * Switches KNOWN_ONLY to ALL; every other mode, ALL included, becomes KNOWN_ONLY. The list is
	 * then reloaded under the new filter.
	 */
	private void toggleShowFilter(final ButtonPanel bp) {
		switch (m_gs.getFilemanShowfilterMode()) {
		case KNOWN_ONLY:
			m_gs.setFilemanShowfilterMode(ShowFilter.ALL); break;
		default:
			m_gs.setFilemanShowfilterMode(ShowFilter.KNOWN_ONLY);
		}
		updateData();
	}
	
	/**
	 * Runs a view operation (search or sort) chosen in the options panel.
	 */
	private void executeViewOperation(ViewOperation.VOP vop) {
		getResources();
		switch (vop) {
		case SEARCH: {
			final EditText input = new EditText(getContext());
			input.setSingleLine();
			input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
			CommonDialog dlg = new CommonDialog(getContext()) {
				@Override
				protected View createContent(final Dialog dlg) {
					input.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Keeps the soft keyboard shown once the input field has focus.
							if (hasFocus)
								dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					});
					return input;
				}
			};
			dlg.setTitle(TheApp.RM().get_string_dlg_title_search())
				.setPositiveButtonText(TheApp.RM().get_string_dlg_button_search())
				.setHeaderIcon(TheApp.RM().get_drawable_search_dlg_icon())
				.setOnPositiveButton(new Runnable() {
					@Override
					public void run() {
						String substring = input.getText().toString();
						// Splits the query on single spaces; an empty query gives an empty array
						// and no search starts.
						String[] substrings = TextUtils.split(substring, " ");
						if (substrings.length == 0)
							return;
						// Packs the current directory first and the words after it. For example,
						// "war peace" in /sdcard gives {"/sdcard", "war", "peace"}. SearchDirTask
						// reads only args[0] and args[1], so only the first word is searched for.
						String[] args = new String[1 + substrings.length];
						args[0] = getFileListAdapter().getCurrentDir();
						System.arraycopy(substrings, 0, args, 1, substrings.length);
						new SearchDirTask().execute(args);
					}
				})
				.show();
			break;
		}
		case SORT: {
			CommonDialog dlg = new CommonDialog(getContext()) {
				@Override
				protected View createContent(final Dialog dlg) {
					RadioGroup rg = (RadioGroup)View.inflate(getContext(), TheApp.RM().get_layout_fileman_sort_modes(), null);
					SortMode sm = m_gs.getFilemanSortMode();
					// Pre-checks the button for the current mode; any mode other than EXT, SIZE or
					// DATE checks the name button.
					rg.check(sm == SortMode.EXT   ? TheApp.RM().get_id_by_ext()  :
							(sm == SortMode.SIZE  ? TheApp.RM().get_id_by_size() :
								(sm == SortMode.DATE  ? TheApp.RM().get_id_by_time() :
													    TheApp.RM().get_id_by_name())));
					rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Maps the checked id back to a mode. An unknown id fails the
							// assertion and keeps NAME.
							SortMode sm = SortMode.NAME;
							if (checkedId==TheApp.RM().get_id_by_name()) sm = SortMode.NAME; else
							if (checkedId==TheApp.RM().get_id_by_ext())  sm = SortMode.EXT; else
							if (checkedId==TheApp.RM().get_id_by_size()) sm = SortMode.SIZE; else
							if (checkedId==TheApp.RM().get_id_by_time()) sm = SortMode.DATE; else
								Assertion.check(false, "No such sort mode!");
							// Choosing a mode closes the dialog at once, then saves the mode and
							// re-sorts the list.
							dlg.dismiss();
							m_gs.setFilemanSortMode(sm);
							updateData();
						}
					});
					return rg;
				}
			};
			dlg.setTitle(TheApp.RM().get_string_dlg_title_sort()).setHeaderIcon(TheApp.RM().get_drawable_sort_dlg_icon()).show();
			break;
		}
		default:
			break;
		}
	}
	
	public void showOptionsMenu() {
		final FileopsButtonPanel bp = (FileopsButtonPanel)View.inflate(getContext(), 
				TheApp.RM().get_layout_fileops_button_panel(), null);
		// A button that maps to a file operation wins over a view operation. Only the show-filter
		// toggle returns false; every other button returns true.
		ButtonPanel.IOnPanelButtonClicked onPanelButtonClicked = new ButtonPanel.IOnPanelButtonClicked() {
			@Override public boolean onPanelButtonClicked(View vw) {
				FOP fop = bp.button2fop(vw);
				VOP vop = bp.button2vop(vw);
				if (fop != FOP.NONE)
					executeFileOperation(fop);
				else if (vop != VOP.NONE) {
					if (vop == VOP.SHOWFILTER) {
						toggleShowFilter(bp);
						return false;
					}
					else
						executeViewOperation(vop);
				}
				return true;
			}
		};
		
		// Sets the panel's button states from the current selection. Copy, cut and delete need a
		// selection, rename needs exactly one selected item, and paste needs a pending copy or
		// cut. All of them are off inside an archive.
		IUpdater updater = new IUpdater() {
			@Override
			public void update(ButtonPanel bp) {
				Set<Integer> selected = getSelected();
				FileopsButtonPanel fbp = (FileopsButtonPanel)bp;
				boolean inArchive = getFileListAdapter().inArchive();
				boolean isAnyItemSelected = !selected.isEmpty();
				fbp.enableCopy  (!inArchive && isAnyItemSelected);
				fbp.enableCut   (!inArchive && isAnyItemSelected);
				fbp.enablePaste (!inArchive && m_fop!=null && (m_fop.getPendingOperation()==FOP.COPY || m_fop.getPendingOperation()==FOP.CUT));
				fbp.enableRename(!inArchive && selected.size()==1);
				fbp.enableDelete(!inArchive && isAnyItemSelected);
				fbp.enableNewFolder(!inArchive);
				String [] sortModes = getResources().getStringArray(TheApp.RM().get_array_fileman_sort_modes());
				// The description arrays are indexed by enum ordinal, so each string array must
				// list its modes in the enum's order.
				fbp.setSortDescription(sortModes[m_gs.getFilemanSortMode().ordinal()]);
				String [] showfilterModes = getResources().getStringArray(TheApp.RM().get_array_fileman_showfilter_modes());
				fbp.setShowfilterDescription(showfilterModes[m_gs.getFilemanShowfilterMode().ordinal()]);
			}
		};
		
		OptionsDialog dlg = new OptionsDialog(getContext(), bp, onPanelButtonClicked, updater); 
		// Closing the panel clears the selection.
		dlg.setOnDismissAction(new Runnable() {
			@Override
			public void run() {
				deselectAll();
			}
		});
		dlg.show();
	}
	
	/**
	 * Runs a file operation on the selected files; copy and cut stay pending until paste.
	 */
	private void executeFileOperation(FOP fop) {
		if (fop == FOP.NONE) return;
		
		File[] src = getFileListAdapter().getSelectedFiles();
		// Every operation except paste replaces m_fop with a new one built from the current
		// selection; paste reuses the pending copy or cut.
		if (fop != FOP.PASTE)
			m_fop = FileOperation.initiate(src, fop);
		getResources();
		final FileOperation op = m_fop;
		switch (fop) {
		// Nothing runs yet; the operation waits in m_fop for a paste.
		case COPY:
		case CUT:
			break;
		case PASTE:
			Assertion.check(m_fop != null, "When paste command comes fileop must be already initiated");
			// The pending copy or cut lands in the directory shown now, which can differ from
			// where it started.
			m_fop.setDestination(new File(getFileListAdapter().getCurrentDir()));
            new FileopTask().execute(m_fop);
			break;
		case MKDIR:
		case RENAME: {
			final EditText input = new EditText(getContext());
			input.setSingleLine();
            input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
			CommonDialog dlg = new CommonDialog(getContext()) {
				@Override
				protected View createContent(final Dialog dlg) {
					input.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus)
								dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					});
					return input;
				}
			};
			int title, icon, caption;
			if (fop == FOP.RENAME) {
				// Pre-fills the base name and selects it. On confirm, the old extension is added
				// back: "book.epub" shows "book", and typing "novel" gives "novel.epub". A name
				// without an extension is used as typed.
				Assertion.check(src.length > 0, "No source file to rename");
				title   = TheApp.RM().get_string_dlg_title_rename();
				icon    = TheApp.RM().get_drawable_rename_dlg_icon();
				caption = TheApp.RM().get_string_dlg_button_rename();
				input.setText(FilenameUtils.getBaseName(src[0].getName()));
				input.selectAll();
			}
			else {
				title = TheApp.RM().get_string_dlg_title_mkdir();
				icon = TheApp.RM().get_drawable_new_folder_dlg_icon();
				caption = TheApp.RM().get_string_dlg_button_new_folder();
			}
			dlg.setTitle(title)
				.setPositiveButtonText(caption)
				.setHeaderIcon(icon)
				.setOnPositiveButton(new Runnable() {
					@Override
					public void run() {
						Editable txt = input.getText();
						String filename = txt.toString();
						if (fop == FOP.RENAME) {
							String ext = FilenameUtils.getExtension(src[0].getName());
							if (API8.isEmpty(ext))
								filename = String.format("%s", txt.toString());
							else
								filename = String.format("%s.%s", txt.toString(), ext);
						}
						// The new name or the new folder is placed in the current directory.
						op.setDestination(new File(getFileListAdapter().getCurrentDir(), filename));
                        new FileopTask().execute(op);
					}
				})
				.show();
			break;
		}
		case DELETE: {
			CommonDialog dlg = new CommonDialog(getContext());
			// Deletion needs confirmation; the operation starts only from the positive button.
			dlg.setTitle(TheApp.RM().get_string_dlg_title_delete())
                    .setHeaderIcon(TheApp.RM().get_drawable_error_dlg_icon())
                    .setPositiveButtonText(TheApp.RM().get_string_dlg_button_confirm())
                    .setMessage(TheApp.RM().get_string_dlg_prompt_delete())
                    .setOnPositiveButton(new Runnable() {
						@Override public void run() {
                            new FileopTask().execute(op);
						}
					});
			dlg.show();
			break;
		}
		default:
			break;
		}
		// Only copy and cut stay pending, so a paste runs once and then the pending operation is
		// gone.
		if (fop != FOP.COPY && fop != FOP.CUT)
			m_fop = null;
	}
	
	public void selectAll() {
		getFileListAdapter().selectAll();
	}
	
	public void deselectAll() {
		getFileListAdapter().deselectAll();
	}
	
	public void toUpDir() {
		getFileListAdapter().toUpDir();
	}
	
	public String getReadableFilenameFrom(String initial) {
		return getFileListAdapter().getReadableFilenameFrom(initial);
	}
	
	protected FileListAdapter getFileListAdapter() {
		return (FileListAdapter)getAdapter();
	}
	
	public String getCurrentDir() {
		return getFileListAdapter().getCurrentDir();
	}
	
	public void setCurrentDir(String dir) {
        getFileListAdapter().setCurrentDir(dir);
	}

    /**
     * Runs one FileOperation off the UI thread under a wake lock. It may show a cancellable busy
     * dialog, then refreshes the list and reports success, failure or cancellation.
     */
    public class FileopTask extends AsyncTask<FileOperation, Void, Boolean> {
        /**
         * Busy dialog, which stays null for operations that show none, such as rename and mkdir.
         */
        private CommonDialog m_dlg;
        /**
         * Message of the IOException that stopped the operation; the failure dialog shows it.
         */
        private String m_errmsg;

        /**
         * The dialog's only button cancels the task and disables itself so that it takes effect
         * once. The dialog can't be dismissed in any other way.
         */
        private void showBusyDialog(int icon, int prompt) {
            m_dlg =
            new CommonDialog(getContext())
            .setOnPositiveButton(new Runnable() {
                @Override
                public void run() {
                    m_dlg.setPositiveButtonEnabled(false);
                    cancel(true);
                }
            })
            .setPositiveButtonText(TheApp.RM().get_string_btn_cancel())
            .setHeaderIcon(icon)
            .setTitle(TheApp.RM().get_string_title_wait())
            .setMessage(prompt)
            .setCancellable(false)
            .setBusy(true);
            m_dlg.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TheApp.acquireWakeLock();
        }

        @Override
        protected Boolean doInBackground(final FileOperation... args) {
            FileOperation operation = args[0];
            boolean ok = false;

            // doInBackground runs on a worker thread, so the busy dialog is posted to the view's
            // handler. Only copy, cut and delete show one; a paste carries the copy or cut of its
            // pending operation.
            if (operation.getPendingOperation() == FOP.COPY || operation.getPendingOperation() == FOP.CUT)
                getHandler().post(new Runnable() { @Override public void run() {
                    showBusyDialog(TheApp.RM().get_drawable_copying_files_dlg_icon(),
                                   TheApp.RM().get_string_msg_copying_files());
                }});
            else if (operation.getPendingOperation() == FOP.DELETE)
                getHandler().post(new Runnable() { @Override public void run() {
                    showBusyDialog(TheApp.RM().get_drawable_deleting_files_dlg_icon(),
                                   TheApp.RM().get_string_msg_deleting_files());
                }});

            try {
                // The operation receives this task itself.
                operation.execute(this);
                ok = true;
            } catch(IOException e) {
                // Only IOException is caught here; its message is kept for the failure dialog.
                m_errmsg = e.getLocalizedMessage();
            }

            return ok;
        }

        @Override
        protected void onCancelled() {
            try {
                if (m_dlg != null)
                    m_dlg.dismiss();
                // The list is reloaded even on cancel, so whatever the operation already changed
                // becomes visible.
                updateData();
                Toast.makeText(getContext(), TheApp.RM().get_string_msg_fileop_cancelled(), Toast.LENGTH_SHORT).show();
            }
            finally {
                // The wake lock taken in onPreExecute is released here or in onPostExecute,
                // whichever runs.
                TheApp.releaseWakeLock();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            try {
                if (m_dlg != null)
                    m_dlg.dismiss();
                if (ok) {
                    updateData();
                    Toast.makeText(getContext(), TheApp.RM().get_string_msg_fileop_ok(), Toast.LENGTH_SHORT).show();
                    // After a successful change, the home, history and bookmarks views are told to
                    // reload, because they may refer to files that were moved or removed.
                    BusProvider.getInstance().post(new UpdateHomeEvent());
                    BusProvider.getInstance().post(new UpdateHistoryEvent());
                    BusProvider.getInstance().post(new UpdateBookmarksEvent());
                }
                else /* if failed */ {
                    CommonDialog dlg = new CommonDialog(getContext());
                    dlg.setHeaderIcon(TheApp.RM().get_drawable_error_dlg_icon())
                            .setTitle(TheApp.RM().get_string_msg_title_error())
                            .setMessage(String.format("%s:\n%s",
                                    getResources().getString(TheApp.RM().get_string_msg_fileop_failed()), m_errmsg))
                            .show();
                }
            }
            finally {
                TheApp.releaseWakeLock();
            }
        }
    }
	
	/**
	 * Searches a directory tree under a wake lock, then shows the results in place of the
	 * directory listing.
	 */
	private class SearchDirTask extends AsyncTask<String, Void, ArrayList<eFile>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			TheApp.acquireWakeLock();
		}
		
		@Override
		protected ArrayList<eFile> doInBackground(String... args) {
			// args[0] is the directory and args[1] the search term; any further words are ignored.
			Assertion.check(args.length > 1, "The args are: arg0 - directory to search, arg1 - substring to search");
			String dir = args[0];
			String substr = args[1];
			SearchDirectoryWalker sdw = new SearchDirectoryWalker(substr);
			ArrayList<eFile> resultset = sdw.search(dir);
			return resultset;
		}
		
		@Override
		protected void onPostExecute(ArrayList<eFile> resultset) {
			try {
				setSearchAsCurrent(resultset);
			}
			finally {
				// Released in finally so that the lock is freed even if showing the results
				// throws.
				TheApp.releaseWakeLock();
			}
		}
	}
}
