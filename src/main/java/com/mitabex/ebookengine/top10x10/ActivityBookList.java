/*
 * Base screen for a list of books in one category, fed by a database cursor that subclasses supply
 * through createNewCursor and refresh through ReloadKeeper. The starting book or category arrives
 * as a JSON string extra, and a BookInfoProgresser drives downloads and purchases for the rows.
 * The progresser and the event bus registration follow the lifecycle: both start in onResume and
 * stop in onPause, and the progresser is released in finalize on destroy. Row taps go through the
 * static onClickBook, which other screens also use to open categories, stop downloads, launch
 * files or show book details.
 */
package com.mitabex.ebookengine.top10x10;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.mitabex.ebookengine.ActivityBookInfo;
import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.HeaderView;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.social.FreebieManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MD5Check;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ActivityBookList extends EbrCoverCloseActivity {
    final static private String LOG_TAG = "ActivityBookList";
    /**
     * Created in onCreate, resumed in onResume, closed in onPause and released in finalize;
     * subclasses pass it to their adapters and to onClickBook.
     */
    protected BookInfoProgresser progresser = null;
    protected HeaderView header = null;
    protected BookInfoCursorAdapter mAdapter;
    protected ListView listView;

    /**
     * Set from the incoming book's ID; subclasses use it to filter their database queries.
     */
    protected String categoryID;
    protected BookInfo bookInfo;

    /**
     * Runs on the garbage collector and is also called directly from onDestroy; it releases the
     * progresser, drops the header and asks MemoryUtils to collect.
     */
    @Override
    public void finalize() {
        if (progresser != null) progresser.finalize();
        progresser = null;
        header = null;
        MemoryUtils.gcOnClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The extra "bookInfo" holds a BookInfo serialized with saveToJSONObject, as
            // onClickBook and the category screen write it.
            bookInfo = new BookInfo(new JSONObject(getIntent().getExtras().getString("bookInfo")));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
        bookInfo.resetCategoryCounter();
        categoryID = bookInfo.getBookID();
        progresser = new BookInfoProgresser(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so @Subscribe handlers receive no events between onPause
        // and the next onResume.
        BusProvider.getInstance().register(this);

        // Re-queries the list first, so rows show any state that changed while this screen was
        // paused.
        ReloadKeeper();

        progresser.Resume();

        // On init, a running download gets the progress listener, the status bar shows the title,
        // and a book with IAB has billing set up; once that finishes, the list and UI are redrawn.
        progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
            @Override
            public void onInit() {
                if (progresser.isNowDownloading()) {
                    progresser.setOnProgressListener(ActivityBookList.this.onProgressListener);
                }
                BusProvider.post(new UpdateStatusTextEvent(bookInfo.getTitle()));
                if (bookInfo.isIABpresent()) {
                    progresser.setupIAB(ActivityBookList.this, bookInfo, new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) mAdapter.notifyDataSetChanged();
                            UpdateUI();
                        }
                    });
                }
            }
        });

        // A finished download records its local file on the book, while a failure with text shows
        // that text; then the list reloads, and the progresser closes only if no other download is
        // still running.
        progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
            @Override
            public void onFinish(BookInfo book, String filename, boolean fileExists, String text, boolean useIntent) {
                if (fileExists) {
                    book.setLocalFilename(filename);
                } else if (text != null) {
                    // Error text
                    Toast.makeText(ActivityBookList.this, text, Toast.LENGTH_LONG).show();
                }
                ReloadKeeper();
                if (!progresser.isNowDownloading()) {
                    progresser.close();
                }
            }
        });

        progresser.setOnProgressListener(onProgressListener);
    }

    /**
     * Hook for subclasses, empty here; it is called after IAB setup completes.
     */
    protected void UpdateUI() {

    }

    /**
     * Subclasses replace the adapter cursor with a fresh one from createNewCursor and refresh
     * their UI.
     */
    abstract protected void ReloadKeeper();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finalize();
    }

    /**
     * Ignores the progress numbers and just redraws the list, so each row shows current download
     * state on every tick.
     */
    private BookInfoProgresser.OnProgressListener onProgressListener = new BookInfoProgresser.OnProgressListener() {
        @Override
        public void onProgress(BookInfo bookInfo, long progress, long size, int percent) {
            mAdapter.notifyDataSetChanged();
        }
    };

    abstract protected Cursor createNewCursor();

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Paired with progresser.Resume in onResume.
        progresser.close();
    }

    @Subscribe
    public void onMetaInfoQueueState(MetaInfoQueueStateEvent event) {
        Log_debug.d(LOG_TAG, "onMetaInfoQueueState");
        // The list redraws only when the queue reports EMPTY; other queue states are ignored.
        if (event.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static so any activity can reuse it with its own progresser. A category opens a new
     * ActivityTop10x10; a book being downloaded has its download stopped, so a second tap cancels;
     * a downloaded book is checked and launched; any other book opens the info screen.
     */
    static public void onClickBook(Activity activity, BookInfoProgresser progresser, BookInfo prevBookInfo, BookInfo bookInfo, boolean mayBeClosed) {
        Log.d(LOG_TAG, "onClickBook bookInfo.getBookArt()=" + bookInfo.getBookArt());
        if (bookInfo.isCategory()) {
            Intent intent = new Intent(activity, ActivityTop10x10.class);
            intent.putExtra("bookInfo", bookInfo.saveToJSONObject().toString());
            activity.startActivity(intent);
        } else if (progresser != null && progresser.isNowDownloading(bookInfo)) {
            progresser.stopDownloading(bookInfo);
        } else {
            if (bookInfo.isDownloaded()) {
                File fDownloaded = new File(bookInfo.getLocalFilename());
                // A mismatch counts only when the file exists and an MD5 is known; a missing file
                // or a null MD5 goes straight to launching.
                if (fDownloaded.exists() && bookInfo.isDownloaded() && bookInfo.getMd5() != null && (!MD5Check.checkMD5(bookInfo.getMd5(), fDownloaded))) {
                    // Файл существует, но его MD5 неверный.
                    new ReadingHistory().markDbForClearBookParsing(bookInfo.getLocalFilename());
                    ActivityBookInfo.showAndClose(activity, bookInfo);
                } else {
                    if (bookInfo.isAudio()) {
                        // Memory is collected before the audio player starts.
                        MemoryUtils.gc();
                        EntityMan.launchAudio(activity, bookInfo.getLocalFilename());
                    } else {
                        EntityMan.launch(activity, bookInfo.getLocalFilename());
                    }
                }
            } else {
                // The info screen gets the parent list's unbought-book count, or 0 when no parent
                // book is given.
                ActivityBookInfo.show(activity, bookInfo, mayBeClosed, prevBookInfo == null ? 0 : prevBookInfo.getUnboughtBooksCount());
            }
        }
    }

    static private final int REQUEST_CODE_GO_TO_LOGIN_LEVELS = 1;
    static private final int REQUEST_CODE_DOWNLOAD_NOW_AFTER_BUY_AT_LITRES = 2;

    /**
     * Set by the first request code's result and reused by the second, so the second path needs
     * the first to have run earlier in this same instance.
     */
    private BookInfo mLastBookInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GO_TO_LOGIN_LEVELS && resultCode == Activity.RESULT_OK) {
            try {
                // The result carries the book as JSON under "bookInfo" and a BuyAt constant name
                // under "BuyAt".
                mLastBookInfo = new BookInfo(new JSONObject(data.getExtras().getString("bookInfo")));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The purchase goes ahead only when beginFreebie returns true.
            if (FreebieManager.getInstance().beginFreebie(mLastBookInfo)) {
                // The "BuyAt" string must match a BuyAt constant name exactly, or valueOf throws
                // IllegalArgumentException.
                BookInfo.BuyAt buyAt = BookInfo.BuyAt.valueOf(data.getExtras().getString("BuyAt"));
                if (mLastBookInfo.isAudio()) {
                    progresser.buyAudioBook(buyAt, mLastBookInfo);
                } else {
                    progresser.buyBook(buyAt, mLastBookInfo);
                }
                // Re-attaches the list's progress listener so the download started by the purchase
                // redraws rows.
                progresser.setOnProgressListener(onProgressListener);
            }
        }
        if (requestCode == REQUEST_CODE_DOWNLOAD_NOW_AFTER_BUY_AT_LITRES && resultCode == Activity.RESULT_OK) {
            if (mLastBookInfo.isAudio()) {
                progresser.buyAudioBook(BookInfo.BuyAt.LITRES, mLastBookInfo);
            } else {
                progresser.buyBook(BookInfo.BuyAt.LITRES, mLastBookInfo);
            }
            progresser.setOnProgressListener(onProgressListener);
        }
    }

    public void onClickBack(View view) {
        finish();
    }

}
