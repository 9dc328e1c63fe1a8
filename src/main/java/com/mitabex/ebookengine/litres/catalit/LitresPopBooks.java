/*
 * Loads the popular-books list from the catalog service in pages of 20 and merges each page into
 * the inherited mBooks list at the page's offset. UpdateFromNetwork sends the request. A
 * successful answer is parsed on a background AsyncTask, then on the UI thread the page is written
 * into mBooks, trimmed and shown through updateFileView. The static isYourPath and create let a
 * caller match the fixed MY_PATH and reuse an existing instance.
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

public class LitresPopBooks extends LitresBooks {
    private static final String LOG_TAG = "LitresMyBooks";

    protected static final String MY_PATH = "/litres.ru/Popular";

    @Override
    public void UpdateFromNetwork() {
        Log_debug.d(LOG_TAG, "UbdateFromNetwork");
        // The same offset, mLoadMoreCurrentCount, and page size, 20, go into both the LimitData
        // and getPopBooks.
        new LitresQuery(new LitresBooks.LimitData(mLoadMoreCurrentCount, 20),
                new LitresQuery.OnGetDataFinishListener() {
                    @Override
                    public void onGetDataFinish(final LitresAnswer answer) {
                        // Errors are only logged, so mBooks and the view stay as they were.
                        if (answer.isError()) { /********** ERROR LOADING BOOKS ********/
                            Log.e(LOG_TAG, "ErrorType=" + answer.getErrorType());
                            Log.e(LOG_TAG, answer.getErrorMessage());
                        } else if (answer.data != null) { /***** OK LOADING BOOKS ********/
                            new AsyncTask<LitresAnswer, Void, ArrayList<BookInfo>>() {
                                @Override
                                protected ArrayList<BookInfo> doInBackground(LitresAnswer... litresAnswer) {
                                    // Parsing runs off the UI thread, and data.N from the answer
                                    // is passed along with it.
                                    LitresBooks.LimitData data = (LitresBooks.LimitData) litresAnswer[0].data;
                                    return BookInfoUtils.parseBooks(data.N, litresAnswer[0]);
                                }

                                @Override
                                protected void onPostExecute(ArrayList<BookInfo> books) {
                                    // Runs on the UI thread; merges the parsed page into the list
                                    // and then refreshes the view.
                                    LitresBooks.LimitData data = (LitresBooks.LimitData) answer.data;
                                    Log_debug.e("LIFEJOURNAL." + LitresQuery.class.getSimpleName(), "mBooks.size()=" + mBooks.size() + " books.size()=" + books.size() + " data.N=" + data.N + " data.M=" + data.M);
                                    // A page shorter than data.M marks the list as fully loaded:
                                    // with M = 20 and 7 books returned, mIsAllLoaded becomes true.
                                    if (data.M > books.size()) {
                                        mIsAllLoaded = true;
                                    }
                                    // Parsed books

                                    for (int i = 0; i < books.size(); ++i) {
                                        BookInfo book = books.get(i);
                                        // Book i belongs at position data.N + i, which is
                                        // overwritten if it exists and appended otherwise. With
                                        // size 25, N = 20 and 10 books, books 0 to 4 set positions
                                        // 20 to 24 and books 5 to 9 are appended.
                                        if ((data.N + i) >= mBooks.size()) {
                                            Log_debug.d("LIFEJOURNAL." + LitresQuery.class.getSimpleName(), "add");
                                            mBooks.add(book);
                                        } else {
                                            mBooks.set(data.N + i, book);
                                            Log_debug.d("LIFEJOURNAL." + LitresQuery.class.getSimpleName(), "set");
                                        }
                                    }

                                    // Drops every entry past this page, so a shorter reload
                                    // shrinks the list. With size 50, N = 20 and 15 books, indices
                                    // 49 down to 35 go, leaving 35. The loop removes from the end
                                    // so no index shifts.
                                    for (int i = mBooks.size() - 1; i >= books.size() + data.N; --i) {
                                        mBooks.remove(i);
                                    }
                                    Log_debug.e("LIFEJOURNAL." + LitresQuery.class.getSimpleName(), "mBooks.size()=" + mBooks.size());
                                    updateFileView();
                                }
                            }.execute(answer);
                        }
                    }
                }).getPopBooks(mLoadMoreCurrentCount, 20).doConnectionSync();
    }

    public LitresPopBooks(ILitresListView fileView, eFile rootFile) {
        super(fileView, rootFile);

        // init runs after the superclass constructor, with the list view's context.
        init(fileView.getContext());
    }

    @Override
    public String getReadableFilename(String address) {
        // The address is ignored, and the name is always the localized popular-books string.
        return TheApp.getContext().getString(TheApp.RM().get_string_litres_popular());
    }

    @Override
    public String getReadableFilenameForAddressLine(String address) {
        return TheApp.getContext().getString(TheApp.RM().get_string_litres_popular());
    }

    @Override
    public GeneralSettings.LitresSortMode getDefaultSort() {
        return GeneralSettings.LitresSortMode.pop_desc;
    }

    protected static boolean isYourPath(eFile fileToTest) {
        // This is an exact string match, so paths below MY_PATH do not match.
        boolean b = (fileToTest.getAbsolutePath().equals(MY_PATH));
        return b;
    }

    protected static LitresCatalit create(ILitresListView fileView, LitresCatalit oldFolder, eFile rootFile) {
        // An existing instance is kept with the books it already loaded.
        if (oldFolder instanceof LitresPopBooks) {
            return oldFolder;
        } else {
            return new LitresPopBooks(fileView, rootFile);
        }
    }

    @Override
    public boolean isSortModeEnabled() {
        // Sorting is switched off for this list, even though getDefaultSort names a popularity
        // order.
        return false;
    }
}
