/*
 * Lists the books of one author, whose path is "/litres.ru/AuthorOne" followed by id#name.
 * UpdateFromNetwork requests a page of 20 from mLoadMoreCurrentCount; the answer is parsed in an
 * AsyncTask and merged into mBooks in onPostExecute, on the UI thread, before updateFileView runs.
 * The merge overwrites entries from offset N, appends past the end, trims anything after the page
 * and sets mIsAllLoaded when a page comes back short.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.util.ArrayList;

public class LitresAuthorBooks extends LitresBooks {
	
	private final static String LOG_TAG = "LitresAuthorBooks";
	
	protected static final String MY_PATH = "/litres.ru/AuthorOne";
	
	private final Author mAuthor;
	
	public LitresAuthorBooks(ILitresListView ILitresView, eFile root) {
		super(ILitresView, root);
		// The path must hold exactly one id#name pair after MY_PATH; otherwise splitAuthor gives
		// null.
		mAuthor = LitresAuthors.splitAuthor(root);
		init(ILitresView.getContext());
	}
	
	@Override
	protected File getLocalFile() {
		File result = super.getLocalFile();
		Log_debug.e(LOG_TAG, "getLocalFile ["+result.getAbsolutePath()+"]" +
				" result.getParent()="+result.getParent()+
				" result.getName()="+result.getName()+
				" mAuthor="+mAuthor.title);
		// Each author gets its own cache file: with an id whose hashCode is 42, a base name books
		// becomes books_42.
		return new File(result.getParent(), result.getName()+"_"+mAuthor.id.hashCode());
	}
	
	@Override
	public void UpdateFromNetwork() {
		Log_debug.d(LOG_TAG, "UpdateFromNetwork");
		new LitresQuery(new LimitData(mLoadMoreCurrentCount,20),
				new LitresQuery.OnGetDataFinishListener() {
			
			@Override
			public void onGetDataFinish(LitresAnswer result) {
				if(result.isError()) {
					Log.e(LOG_TAG, "ErrorType="+result.getErrorType());
					
					Log.e(LOG_TAG, result.getErrorMessage());
					
				} else {
					// An answer without data is ignored and the list is left as it was.
					if(result.data != null) {
						// Parsing runs in the background. Merging and updateFileView run in
						// onPostExecute, on the UI thread, so the shared list changes only there.
						AsyncTask<LitresAnswer, Void, Void> task = new AsyncTask<LitresAnswer, Void, Void>() {
							private LimitData data;
							private ArrayList<BookInfo> books;

							@Override
							protected Void doInBackground(LitresAnswer... params) {
								data = (LimitData)params[0].data;
								
								books = BookInfoUtils.parseBooks(data.N, params[0]);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								
								Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()="+mBooks.size()+
										" books.size()="+books.size()+
										" data.N="+data.N+
										" data.M="+data.M);
								
								// When M exceeds the number of books returned, e.g. M of 20 with 7
								// books back, no further pages are loaded.
								if(data.M > books.size())
									mIsAllLoaded= true;
								
								// Entries from N onward are replaced, and any past the end are
								// appended: with 25 books held, N of 20 and 7 returned, indexes 20
								// to 24 are set and two are added, giving 27.
								for (int i = 0; i < books.size(); i++) {
									BookInfo book = books.get(i);
									if(data.N+i >= mBooks.size()) {
										Log_debug.d("LIFEJOURNAL.LitresQuery", "add");
										mBooks.add(book);
									} else {
										mBooks.set(data.N+i, book);
										Log_debug.d("LIFEJOURNAL.LitresQuery", "set");									
									}
								}
								
								// Drops entries after the page, so a reloaded page that came back
								// shorter leaves no stale tail: with 40 held, N of 20 and 7
								// returned, entries 27 to 39 go.
								for (int i = mBooks.size()-1; i >= data.N+books.size(); i--) {
									mBooks.remove(i);
								}
				        		
								Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()="+mBooks.size());
							
								updateFileView();
							}
						};
						task.execute(result);
					}
				} 
			}
		}).getAuthorBooks(mAuthor.id, mLoadMoreCurrentCount, 20).doConnectionSync();
	}
	
	@Override
	public String getReadableFilename(String inFileName) {
		final File path = new File(inFileName);
		// The readable name is the text after the first '#'; a name with no '#' throws here.
		return path.getName().split("#")[1];
	}
	
	@Override
	public String getReadableFilenameForAddressLine(String inFileName) {
		final File path = new File(inFileName);
		return path.getName().split("#")[1];
	}
		
	protected static boolean isYourPath(eFile path) {
		return path.getAbsolutePath().startsWith(MY_PATH);
	}
	
	/**
	 * Returns prev unchanged, whatever path is given, when it is already a LitresAuthorBooks.
	 */
	protected static LitresCatalit create(ILitresListView ILitresView, LitresCatalit prev, eFile path) {
		if(prev instanceof LitresAuthorBooks) 
			return (LitresAuthorBooks)prev;
		else
			return new LitresAuthorBooks(ILitresView, path);
	}

	@Override
	public GeneralSettings.LitresSortMode getDefaultSort() {
		// No default sort is offered, although sorting is enabled below.
		return null;
	}

	@Override
	public boolean isSortModeEnabled() {
		return true;
	}
}
