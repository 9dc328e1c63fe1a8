/*
 * Shows the books the signed-in LitRes user has bought as a single folder at MY_PATH, newest
 * first, with sorting disabled. UpdateFromNetwork first checks for a stored login; with neither a
 * login nor cached books, it sends the user to the login screen instead of querying. Otherwise it
 * pages 20 books at a time as LitresHotBooks does and merges them into mBooks on the UI thread.
 * Before refreshing, it marks every held book as bought on LitRes.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.litres.ui.ActivityLitresLogin;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;

public class LitresMyBooks extends LitresBooks {
	private static final String LOG_TAG = "LitresMyBooks";
	protected static final String MY_PATH = "/litres.ru/MyBooks";
	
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
	private LitresMyBooks(ILitresListView list, eFile f) {
		super(list, f);
		this.init(list.getContext());
	}

	@Override
	public void UpdateFromNetwork() {
		Log_debug.d(LOG_TAG, "UbdateFromNetwork");
		// Books already in the list let the update go ahead even without a stored login.
		boolean hasLitresLogin = !API8.isEmpty(LitresAccount.getLitresLogin());
		// no last loaded books and no login => show login activity
		if ((this.getCount() == 0) && (!hasLitresLogin)) {
			((Activity)mList.getContext()).startActivityForResult(new Intent(mList.getContext(), ActivityLitresLogin.class), 2);
			mList.toUpDir();
			return;
		}
		// continue update
		new LitresQuery(
				new LimitData(mLoadMoreCurrentCount, 20), new LitresQuery.OnGetDataFinishListener() {
					@Override
					public void onGetDataFinish(LitresAnswer la) {
						if (la.isError()) {
							Log.e(LOG_TAG, "ErrorType=" + la.getErrorType());
							Log.e(LOG_TAG, la.getErrorMessage());
							
						} else {
							if (la.data != null) {
								AsyncTask<LitresAnswer, Void, ArrayList<BookInfo>> task = new AsyncTask<LitresAnswer, Void, ArrayList<BookInfo>>() {
									private LimitData data;
									@Override
									protected ArrayList<BookInfo> doInBackground(LitresAnswer... params) {
										data = (LimitData)params[0].data;
										return BookInfoUtils.parseBooks(data.N, params[0]);
									}
									@Override
									protected void onPostExecute(ArrayList<BookInfo> books) {
										// Runs on the UI thread, so the shared list changes only there.
										Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()=" + mBooks.size()
												+ " books.size()=" + books.size()
												+ " data.N=" + data.N
												+ " data.M=" + data.M);
										// A page shorter than data.M sets mIsAllLoaded. Entries
										// are then placed at data.N + i, and anything past the
										// page's end is removed from the top down.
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
										
										// mark all loaded books as bought on LitRes
										for (BookInfo b: mBooks) {
											// Loops over all of mBooks, not just this page, so
											// books kept from earlier pages are marked as well.
											b.setBuyed(BookInfo.BuyAt.LITRES);
										}
										
										updateFileView();
									}
								};
								task.execute(la);
								
							}
						}
					}
		}
		).getMyBooks(mLoadMoreCurrentCount, 20).doConnectionSync();
		
		
	}

	@Override
	public String getReadableFilename(String filename) {
		// Returns a fixed localized label whatever the filename is.
		return TheApp.getContext().getString(TheApp.RM().get_string_litres_mybooks());

	}

	@Override
	public String getReadableFilenameForAddressLine(String file) {
		return TheApp.getContext().getString(TheApp.RM().get_string_litres_mybooks());
	}
	
	protected static boolean isYourPath(eFile f) {
		return f.getAbsolutePath().equals(LitresMyBooks.MY_PATH);
	}

	/**
	 * Reuses any existing LitresMyBooks regardless of f; otherwise it builds a new one, whose
	 * constructor runs init.
	 */
	protected static LitresCatalit create(ILitresListView list, LitresCatalit curAdapter, eFile f) {
		if (curAdapter instanceof LitresMyBooks) {
			return curAdapter;
		} else {
			return new LitresMyBooks(list, f);
		}
	}
}
