/*
 * Shows the LitRes new-arrivals list as a single folder at MY_PATH, newest first, with sorting
 * disabled. UpdateFromNetwork requests 20 books starting at mLoadMoreCurrentCount and merges the
 * parsed page into mBooks the same way LitresHotBooks does. The difference is that the parsed list
 * passes from doInBackground to onPostExecute through a field of the task rather than through its
 * result.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;

public class LitresNewBooks extends LitresBooks {
	private static final String LOG_TAG = "LitresMyBooks";
	protected static final String MY_PATH = "/litres.ru/New";
	
	@Override
	public boolean isSortModeEnabled() {
		return false;
	}

	@Override
	public GeneralSettings.LitresSortMode getDefaultSort() {
		return GeneralSettings.LitresSortMode.time_desc;
	}

	
	/**
	 * The constructor is private, so instances come only from create.
	 */
	private LitresNewBooks(ILitresListView list, eFile f) {
		super(list, f);
		this.init(list.getContext());
	}

	@Override
	public void UpdateFromNetwork() {
		Log_debug.d(LOG_TAG, "UbdateFromNetwork");
		new LitresQuery(
				new LimitData(mLoadMoreCurrentCount, 20), new LitresQuery.OnGetDataFinishListener() {
					@Override
					public void onGetDataFinish(LitresAnswer la) {
						if (la.isError()) {
							Log.e(LOG_TAG, "ErrorType=" + la.getErrorType());
							Log.e(LOG_TAG, la.getErrorMessage());
							
						} else {
							if (la.data != null) {
								AsyncTask<LitresAnswer, Void, Void> task = new AsyncTask<LitresAnswer, Void, Void>() {
									private LimitData data;
									// AsyncTask runs onPostExecute after doInBackground has
									// finished, so both fields are set before they are read there.
									private ArrayList<BookInfo> books;
									@Override
									protected Void doInBackground(LitresAnswer... params) {
										data = (LimitData)params[0].data;
										books = BookInfoUtils.parseBooks(data.N, params[0]);
										return null;
									}
									@Override
									protected void onPostExecute(Void result) {
										// Runs on the UI thread: merges the parsed page, then refreshes the view.
										Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()=" + mBooks.size()
												+ " books.size()=" + books.size()
												+ " data.N=" + data.N
												+ " data.M=" + data.M);
										if (data.M > books.size()) {
											mIsAllLoaded = true;
										}
										// update new books
										for (int i=0; i < books.size(); i++) {
											BookInfo b = books.get(i);
											if (data.N + i >= mBooks.size()) {
												Log_debug.d("LIFEJOURNAL.LitresQuery", "add");
												mBooks.add(b);
											} else {
												mBooks.set(data.N + i, b);
												Log_debug.d("LIFEJOURNAL.LitresQuery", "set");
											}
										}
										// remove old books
										for (int i=mBooks.size() - 1; i >= books.size() + data.N; i--) {
											mBooks.remove(i);
										}
										Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()=" + mBooks.size());
										
										updateFileView();
									}
								};
								task.execute(la);
								
							}
						}
					}
		}
		).getNewBooks(mLoadMoreCurrentCount, 20).doConnectionSync();
		
	}

	@Override
	public String getReadableFilename(String filename) {
		// Returns a fixed localized label whatever the filename is.
		return TheApp.getContext().getString(TheApp.RM().get_string_litres_news());

	}

	@Override
	public String getReadableFilenameForAddressLine(String file) {
		return TheApp.getContext().getString(TheApp.RM().get_string_litres_news());
	}
	
	protected static boolean isYourPath(eFile f) {
		return f.getAbsolutePath().equals(LitresNewBooks.MY_PATH);
	}

	/**
	 * Reuses any existing LitresNewBooks regardless of f, keeping its loaded books.
	 */
	protected static LitresCatalit create(ILitresListView list, LitresCatalit curAdapter, eFile f) {
		if (curAdapter instanceof LitresNewBooks) {
			return curAdapter;
		} else {
			return new LitresNewBooks(list, f);
		}
	}
}
