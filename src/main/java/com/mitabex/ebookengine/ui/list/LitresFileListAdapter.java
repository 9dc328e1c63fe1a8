/*
 * Extends the file-manager list with a browsable Litres catalog mounted under the "/litres.ru"
 * path, next to the local roots. Whenever the current directory passes LitresCatalit.isLitresPath,
 * listings come from the active LitresCatalit in mLitresAdapter instead of the filesystem; other
 * paths fall through to FileListAdapter. Entering a category can swap that catalit, closing the
 * old one's BookInfoProgresser and opening the new one's. The catalit later calls updateLitresData
 * when its data is ready, which sets isUpdated and so switches from the progress view to the
 * content or empty view. The search and author roots open an input dialog instead of a listing.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.catalit.ActivityLitresSearchResult;
import com.mitabex.ebookengine.litres.catalit.ILitresListView;
import com.mitabex.ebookengine.litres.catalit.LitresAuthors;
import com.mitabex.ebookengine.litres.catalit.LitresBooks;
import com.mitabex.ebookengine.litres.catalit.LitresCatalit;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.ui.itemview2.FactoryLitresFileman;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LitresFileListAdapter extends FileListAdapter implements ILitresListView {
    private static final String LOG_TAG = "LitresFileListAdapter";

	/**
	 * Catalog source for the current Litres directory. It is set to null at the Litres root and
	 * whenever toUpDir leaves a catalog level. findBookInfoByArt, getProgresser and
	 * onActivityResult cast it to LitresBooks, so they must only be used while a book listing is
	 * open.
	 */
	private LitresCatalit mLitresAdapter;

	@Override
	protected ItemViewFactory getFactory() {
		return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.LITRESFILEMAN);
	}

	public enum StoreType {
		MEM,
		LITRES
	}
	
	public LitresFileListAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Classifies by the current path only: any path accepted by LitresCatalit.isLitresPath is
	 * LITRES, and everything else, including local roots, is MEM.
	 */
	public StoreType getStoreType() {
		if (LitresCatalit.isLitresPath(m_curDir))
			return StoreType.LITRES;
		else
			return StoreType.MEM;
	}
	
	/**
	 * The root listing is the base class's roots plus one virtual "/litres.ru" entry, which
	 * isValidDir and updateData then route to the catalog.
	 */
	protected void createRootContent() {
		Log_debug.d(LOG_TAG, "createRootContent");
		super.createRootContent();

		// добавляем наши элементы
		m_dirContent.add(FileFactory.create("/litres.ru"));
	}

	/**
	 * Restores the saved directory. A Litres path is rebuilt through the catalog, as the root list
	 * or through selectLitresCategory with invalidation, and isUpdated is cleared first so the
	 * progress view shows until the catalit reports data. A local path is used only if it still
	 * exists on disk; for example, a path on an unmounted SD card falls back to the root.
	 */
	@Override
	public void setCurrentDirFromSettings() {
		GeneralSettings settings = new GeneralSettings();
		String savedCurdirName = settings.getFilemanCurrentDir();
		int savedCurPage = settings.getFilemanCurrentPage();

		// если не подключили сдкард но тут лежит корень
		File currentRoot = new File(savedCurdirName);
		
		Log_debug.d(LOG_TAG, "setCurrentDirFromSettings savedCurdirName=" + savedCurdirName + " savedCurPage=" + savedCurPage);
		
		if (LitresCatalit.isLitresPath(savedCurdirName)) {
			// мы смотрели Лит.Рес
			isUpdated = false;
			if (LitresCatalit.isLitresRoot(savedCurdirName)) {
				setLitresRootAsCurrent();
			} else if (LitresCatalit.isLitresPath(savedCurdirName)) {
				// m_curDir is set here so the saved path stays current even when
				// selectLitresCategory matches no new catalit and leaves m_curDir untouched.
				m_curDir = savedCurdirName;
				selectLitresCategory(FileFactory.create(savedCurdirName), true);
			}
		} else {
			if (currentRoot.exists()) {
				setCurrentDir(savedCurdirName);
			} else {
				setRootAsCurrent();
			}
		}
		notifyListener();

	}

	/** Был выбран литре адаптер. Можем открыть */
	protected void openAdapter() {
		Log_debug.e(LOG_TAG, "openAdapter");
		// Only book listings have a download progresser; other catalits need nothing opened. The
		// progresser is resumed and given init, finish and progress listeners before the data is
		// reloaded, so an opened book list shows live progress of downloads already running.
		if (null != mLitresAdapter && mLitresAdapter instanceof LitresBooks) {
			Log_debug.e(LOG_TAG, "mLitresAdapter instanceof LitresBooks");
			final BookInfoProgresser progresser = ((LitresBooks) mLitresAdapter).getProgresser(mContext);
			progresser.Resume();
			progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
				@Override
				public void onInit() {
					Log_debug.e(LOG_TAG, "onInit progresser.isNowDownloading()=" + progresser.isNowDownloading());
					// Progress is reattached only if downloads are still running when the
					// progresser finishes initialising.
					if (progresser.isNowDownloading()) {
						// есть закачки - слушаем прогресс
						progresser.setOnProgressListener(onProgressListener);
					}
				}
			});
			progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
				@Override
				public void onFinish(BookInfo bookInfo, String localFileName, boolean isSD,
						String message, boolean isOpen) {
					Log_debug.e(LOG_TAG, "onFinish");
					// A download to SD stores the local file name on the book; otherwise any
					// message is shown as a toast. In both cases the list is redrawn.
					if (null != bookInfo) {
						if (isSD) {
							bookInfo.setLocalFilename(localFileName);
						} else if (null != message) {
							Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
						}
						LitresFileListAdapter.this.notifyDataSetChanged();
					}
					// The progresser is closed once no download is running, not after each single
					// finish.
					if (!progresser.isNowDownloading()) {
						progresser.close();
					}
				}
			});

			progresser.setOnProgressListener(onProgressListener);
			Log_debug.e(LOG_TAG, "openAdapter progresser init end");
			updateData();
			notifyDataSetChanged();
			Log_debug.e(LOG_TAG, "openAdapter end");
		}
	}

	/** Закрываем загрузчик текущего адаптера, если это книги */
	protected void closeAdapter() {
		if (null != mLitresAdapter && mLitresAdapter instanceof LitresBooks) {
			Log_debug.e(LOG_TAG, "closeAdapter");
			BookInfoProgresser progresser = ((LitresBooks) mLitresAdapter).getProgresser(mContext);
			progresser.close();
		}
	}

	/**
	 * Routes download progress to a row's view, found by using the book's order as the list
	 * position in getViewHolder.
	 */
	private BookInfoProgresser.OnProgressListener  onProgressListener = new BookInfoProgresser.OnProgressListener() {
		@Override
		public void onProgress(BookInfo bookInfo, long downloadedBytes, long contentLength, int percent) {
			Log_debug.e(LOG_TAG, "onProgress art=" + bookInfo.getBookArt()
					+ " downloadedBytes=" + downloadedBytes
					+ " percent=" + percent);
			((FactoryLitresFileman) getFactory()).updateProgress(
					getViewHolder(bookInfo.getOrder()),
					downloadedBytes,
					contentLength,
					percent);
		}
	};

	/**
	 * Handles request code 1 with RESULT_OK. The "bookInfo" extra holds a book serialised as JSON,
	 * which is bought from Litres as audio or text depending on isAudio. The adapter is then
	 * reopened so the progress listeners cover the new download. Malformed JSON is only printed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			BookInfoProgresser progresser = ((LitresBooks) mLitresAdapter).getProgresser(mContext);
			try {
				BookInfo book = new BookInfo(new JSONObject(data.getExtras().getString("bookInfo")));
				if (book.isAudio()) {
					((LitresBooks) mLitresAdapter).getProgresser(mContext).buyAudioBook(BookInfo.BuyAt.LITRES, book);
				} else {
					((LitresBooks) mLitresAdapter).getProgresser(mContext).buyBook(BookInfo.BuyAt.LITRES, book);
				}
				openAdapter();
				progresser.setOnProgressListener(onProgressListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any Litres path counts as being inside an archive; for other paths the base class decides.
	 */
	public boolean inArchive() {
		if (null != m_curDir && LitresCatalit.isLitresPath(m_curDir)) {
			return true;
		}
		return super.inArchive();
	}

	
	/**
	 * Resets to the catalog root: closes any book progresser, drops the catalit and lists the
	 * fixed LITRES_CATEGORIES paths. It then saves the directory and invalidates the list.
	 */
	public void setLitresRootAsCurrent() {
        closeAdapter();
		mLitresAdapter = null;
		m_curDir = "/litres.ru";
			m_dirContent = new ArrayList<eFile>();
		for (String category : LitresCatalit.LITRES_CATEGORIES)
			m_dirContent.add(FileFactory.create(category));
		notifyListener();
		rememberCurrentDir();
		notifyDataSetInvalidated();
	}
	
	/**
	 * Inside the catalog, going up from the Litres root returns to the local root list. From
	 * deeper levels it drops the catalit and moves to the parent path (for example
	 * "/litres.ru/Search" becomes "/litres.ru"), which setCurrentDir then rebuilds. Non-Litres
	 * paths use the base behaviour.
	 */
	public void toUpDir() {
		Log_debug.d(LOG_TAG, "toUpDir m_curDir=" + m_curDir);
		if (LitresCatalit.isLitresPath(m_curDir)) {
			
			if (LitresCatalit.isLitresRoot(m_curDir)) {
				closeAdapter();
				mLitresAdapter = null;
				setRootAsCurrent();
			} else {
                closeAdapter();
                mLitresAdapter = null;
				String oldCurDir = m_curDir;
				m_curDir = new File(m_curDir).getParent();
				Log_debug.d(LOG_TAG, "oldCurDir=" + oldCurDir + " m_curDir=" + m_curDir);

				
				setCurrentDir(m_curDir);
			}
			return;
		}
		
		super.toUpDir();
	}

	/**
	 * Accepts every Litres path as a directory in addition to what the base accepts, since these
	 * virtual paths need not exist on disk.
	 */
	@Override
	protected boolean isValidDir(String path) {
		return LitresCatalit.isLitresPath(path) || super.isValidDir(path);
	}

	/**
	 * Reloads the current directory. A null directory does nothing. A Litres path clears isUpdated
	 * and is rebuilt from the catalog; a local path uses the base reload.
	 */
	protected void updateData() {
		if (getCurrentDir() == null)
			return;
		
		if (LitresCatalit.isLitresPath(getCurrentDir())) {
			// мы смотрим Лит.Рес
			isUpdated = false;
			if (LitresCatalit.isLitresRoot(getCurrentDir())) {
				setLitresRootAsCurrent();
			} else if (LitresCatalit.isLitresPath(getCurrentDir())) {
				selectLitresCategory(FileFactory.create(getCurrentDir()), true);
			}
		} else {
			super.updateData();
		}
	}

	public BookInfo findBookInfoByArt(String bookArt) {
		return ((LitresBooks)mLitresAdapter).findBookInfoByArt(bookArt);
	}

	public boolean isSortModeEnabled() {
		return null != mLitresAdapter && mLitresAdapter.isSortModeEnabled();
	}

	/**
	 * Requires an active catalit; unlike isSortModeEnabled, there is no null check.
	 */
	public GeneralSettings.LitresSortMode getDefaultSort() {
		return mLitresAdapter.getDefaultSort();
	}

	/**
	 * Clears the catalit's entries before refetching them; does nothing when no catalit is active.
	 */
	public void UpdateFromNetwork() {
		if (null != mLitresAdapter) {
			mLitresAdapter.clear();
            mLitresAdapter.UpdateFromNetwork();
		}
	}

	public BookInfoProgresser getProgresser() {
		return ((LitresBooks) mLitresAdapter).getProgresser(mContext);
	}

	public boolean isEmptyAdapter() {
		return mLitresAdapter == null;
	}

	/**
	 * Enters a catalog directory. The authors root and "/litres.ru/Search" open input dialogs and
	 * return without changing the listing. Otherwise selectCategory receives the current catalit
	 * and returns the one for f. If a different one comes back, the old one is closed, the new one
	 * is stored, the path is saved and the new one is opened. The listing becomes that catalit's
	 * entries, or empty when none matched, and isInvalidate chooses between an invalidate and a
	 * changed notification.
	 */
	@Override
	public void selectLitresCategory(eFile f, boolean isInvalidate) {
		Log_debug.d(LOG_TAG, "selectLitresCategory f=" + f.getAbsolutePath());

		// корень авторов - спрашиваем начальные буквы
		if (LitresAuthors.isYourRoot(f)) {
			askForABC();
			return;
		}
		if (f.getAbsolutePath().equals("/litres.ru/Search")) {
			// this is a root search dir
			// we should initiate search
			showLitresSearchDialog();
			// Мы не воткнулись ни в один каталог пока
			return;
		}

		LitresCatalit litres = LitresCatalit.selectCategory(this, this.mLitresAdapter, f);
		// When the same instance comes back, the catalit is kept and only its content is re-read;
		// updateLitresData depends on this when it reloads the current path.
		if (litres != this.mLitresAdapter) {
			// мы воткнулись в нового папу
			// предыдущему коня под зад
			closeAdapter();
			// устанавливаем нового папу
			this.mLitresAdapter = litres;
			m_curDir = f.getAbsolutePath();
			rememberCurrentDir();
			// вызываем коннект
			openAdapter();
		}
		
		if (null != mLitresAdapter)  // если мы не нашли папу и например все еще выбираем категорию
			m_dirContent = mLitresAdapter.getDirContent();
		else
			m_dirContent = new ArrayList<eFile>();
		
		notifyListener();
		
		if (isInvalidate) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Without a network connection, the wifi dialog is shown instead. On the positive button, the
	 * typed text is passed unchanged, even when empty, to ActivityLitresSearchResult.
	 */
	protected void showLitresSearchDialog() {
		if(!MiscNetwork.isNetworkConnected(mContext)) {
			// нет сети - пользователь не получит данных
			NeedWifiDialog.show(mContext);
			return;
		}

		final EditText input = new EditText(mContext);
		input.setSingleLine();
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
		new CommonDialog(mContext) {
			@Override
			protected View createContent(final Dialog dlg) {
				// show the keyboard when the input gets focus
				View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				};
				input.setOnFocusChangeListener(ofcl);
				return input;
			}
		}.setTitle(TheApp.RM().get_string_dlg_title_search())
				.setPositiveButtonText(TheApp.RM().get_string_dlg_button_search())
				.setHeaderIcon(TheApp.RM().get_drawable_search_dlg_icon())
				.setOnPositiveButton(new Runnable() {
					@Override
					public void run() {
						ActivityLitresSearchResult.show(mContext, input.getText().toString());
					}
				})
				.show();
	}

	/** Add A-Z to selection */
	private void askForABC() {
		// The typed text goes to LitresAuthors.generateABC, and the result is entered through
		// selectLitresCategory like any other category. Unlike the search dialog, this one does no
		// network check.
		final EditText input = new EditText(mContext);
		input.setSingleLine();
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX, TheApp.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
		new CommonDialog(mContext) {
			@Override
			protected View createContent(final Dialog dlg) {
				// show the keyboard when the input gets focus
				View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				};
				input.setOnFocusChangeListener(ofcl);
				return input;
			}
		}.setTitle(TheApp.RM().get_string_dlg_title_search_author())
				.setPositiveButtonText(TheApp.RM().get_string_dlg_button_search())
				.setHeaderIcon(TheApp.RM().get_drawable_search_dlg_icon())
				.setOnPositiveButton(new Runnable() {
					@Override
					public void run() {
						eFile authors = LitresAuthors.generateABC(input.getText().toString());
						selectLitresCategory(authors, true);
					}
				})
				.show();
	}

	/**
	 * Builds the address-line title. The Litres root shows its localized name, and an active
	 * catalit names its own paths. Without a catalit, a category path maps by index from
	 * LITRES_CATEGORIES to LITRES_CATEGORIES_NAMES, and any other Litres path is shown as ">"
	 * followed by the raw path.
	 */
	public String getReadableFilenameFrom(String filename) {
		if (LitresCatalit.isLitresPath(filename)) {
			if (LitresCatalit.isLitresRoot(filename)) {
				return TheApp.getContext().getString(TheApp.RM().get_string_litres_root());
			} else if (null != mLitresAdapter) {
				return mLitresAdapter.getReadableFilenameForAddressLine(filename);
			} else {
				if (LitresCatalit.isLitresPath(filename)) {
					for (int i = 0; i < LitresCatalit.LITRES_CATEGORIES.length; i++) {
						if (filename.equals(LitresCatalit.LITRES_CATEGORIES[i]))
							return TheApp.getContext().getString(LitresCatalit.LITRES_CATEGORIES_NAMES[i]);
					}
					return ">" + filename;
				} else {
					return ">" + filename;
				}
			}
		} else {
			return super.getReadableFilenameFrom(filename);
		}
	}


	/**
	 * Callback from a catalit when its data changes. It is ignored unless that catalit is the
	 * active one and the list still shows a Litres path, so a reply from a replaced catalit or one
	 * arriving after leaving the catalog does not overwrite the listing. Otherwise it sets
	 * isUpdated and reloads without invalidating.
	 */
	@Override
	public void updateLitresData(LitresCatalit catalit) {
		if(catalit==mLitresAdapter && getStoreType()==StoreType.LITRES) {
			isUpdated = true;
			selectLitresCategory(FileFactory.create(m_curDir), false);
		}
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * isUpdated picks between the two placeholders: the progress view while a catalog reload is
	 * pending, and the empty message once data has arrived.
	 */
	@Override
	protected boolean isEmptyViewVisible() {
		return isUpdated;
	}

	@Override
	protected boolean isProgressViewVisible() {
		return !isUpdated;
	}

	/**
	 * Wraps the factory's row data together with the active catalit so the Litres item factory can
	 * use catalog state for the row; the catalit may be null.
	 */
	@Override
	protected void updateView(ViewHolder holder, int position) {
		Log_debug.e(LOG_TAG, "updateView index=" + position);
		eFile file = (eFile) getItem(position);
		ItemData data = getFactory().getData(file, this);
		getFactory().update(file, holder, new LitresItemData(data, mLitresAdapter));
	}

	@Override
	protected int getStringResIdAboutEmptyList() {
		return TheApp.RM().get_string_not_found();
	}

	/**
	 * Row data copied from another ItemData's map, plus the catalit that was active when the row
	 * was drawn.
	 */
	public static class LitresItemData extends ItemData {
		public LitresCatalit mLitresAdapter;

        public LitresItemData(ItemData data, LitresCatalit catalit) {
	        super(data.asMap());
			mLitresAdapter = catalit;
        }
	}
}
