/*
 * Runs as a background task. doInBackground fetches the feed at params[0] and keeps at most
 * LIVEJOURNAL_SAVED_POST_COUNT entries. It passes them to LiveJournalDataKeeper.compare, whose
 * result counts as the new posts, and writes an HTML page for each item marked new. It then sorts
 * and trims the list and saves it to the database. Progress and the finish events go out through
 * BusProvider, and onPostExecute stores the new-post count only when the result carries feed data.
 */
package com.mitabex.ebookengine.online.livejournal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.OnlineDownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads the LiveJournal feed, adds the new posts to the table and writes each new post as an
 * HTML page into its directory.
 */
public class LivejournalUpdater extends AsyncEbrTask<String, Integer, LiveJournalDataKeeper.UpdaterResult> {
    private static final String LOG_TAG = "LivejournalUpdater";

    private final Context context;

    public LivejournalUpdater(Context context) {
        this.context = context;
    }

    private static ArrayList<LivejournalXmlParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        // Reads give up after 40 s without data, connects after 45 s.
        c.setReadTimeout(40000);
        c.setConnectTimeout(45000);
        c.setRequestMethod("GET");
        c.setDoInput(true);
        c.connect();

        // For an HTTP error status getInputStream throws, which doInBackground turns into an empty
        // result.
        InputStream stream = c.getInputStream();
        try {
            return new LivejournalXmlParser().parse(stream);
        } finally {
            // The stream is closed even when parsing throws.
            stream.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is a percent, so a call with 3 appends " 3%" to the status text.
        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent()) + " " + progress[0] + "%"));
    }

    private void saveHtmlLocaly(LiveJournalListItemData item) {
        File page = new File(DirectoryCoordinator.getLiveJournalDir(item.getDirName()), item.getFilename());
        BufferedWriter out = null;
        try {
            // The title is HTML-escaped, and String.valueOf turns a null title into the text
            // "null".
            String title = TextUtils.htmlEncode(String.valueOf(item.getTitle()));
            out = new BufferedWriter(new FileWriter(page));
            out.write("<html><head>");
            out.write("<meta content=\"text/html\" charset=\"utf-8\"/>");
            out.write("<title>" + title + "</title>");
            out.write("</head><body>");
            out.write("<h1>" + title + "</h1>");
            out.write("<h3>" + item.getPublishedDateFormated() + "</h3>");
            out.write("<hr/><br/><br/>");
            out.write(item.getContent());
            out.write("</body></html>");
            // The second close in finally does nothing once the writer is closed, so closing here
            // is harmless.
            out.close();
        } catch (IOException e) {
            // A failed write is only logged; the item stays in the list and is saved to the
            // database.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected LiveJournalDataKeeper.UpdaterResult doInBackground(String... params) {
        // Posts a small value first so the status shows before the network call.
        publishProgress(3);

        ArrayList<LivejournalXmlParser.Entry> data;
        try {
            data = loadXmlFromNetwork(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
            // Null data tells onPostExecute to leave the stored update count alone.
            return new LiveJournalDataKeeper.UpdaterResult(null, true, 0);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return new LiveJournalDataKeeper.UpdaterResult(null, true, 0);
        }

        final int maxCount = LiveJournalDataKeeper.LIVEJOURNAL_SAVED_POST_COUNT;
        if (data.size() > maxCount) {
            // Keeps the first maxCount entries in feed order, copied out of the subList view.
            data = new ArrayList<LivejournalXmlParser.Entry>(data.subList(0, maxCount));
        }

        LiveJournalDataKeeper keeper = new LiveJournalDataKeeper();
        int itemCount = keeper.compare(data);
        if (itemCount == 0) {
            // With nothing new, the database is not written and the saved count is not changed.
            return new LiveJournalDataKeeper.UpdaterResult(null, true, 0);
        }

        int i = 1;
        // The divisor is one above the post count, so progress stays under 100: with 4 posts it is
        // 5, giving 20, 40, 60, 80.
        int postCount = keeper.getPostCount() + 1;
        for (OnlineListItemData item : keeper.mData) {
            publishProgress((100 * i++) / postCount);
            if (item.isNew()) {
                saveHtmlLocaly((LiveJournalListItemData) item);
            }
        }

        // The trim below cuts the tail of the sorted list, so the sort order decides which posts
        // fall past the limit.
        keeper.sort();

        // Posts past the kept count are dropped unless they hold bookmarks.
        if (keeper.mData.size() > maxCount) {
            // Iterates over a copy of the tail so that removing from keeper.mData does not break
            // the loop.
            ArrayList<OnlineListItemData> old = new ArrayList<OnlineListItemData>(keeper.mData.subList(maxCount, keeper.mData.size()));
            for (OnlineListItemData item : old) {
                LiveJournalListItemData ljItem = (LiveJournalListItemData) item;
                // Bookmarked posts are kept, so mData can stay longer than maxCount.
                if (!ReadingHistory.hasBookmarks(ljItem.getAbsolutePath(context))) {
                    keeper.mData.remove(item);
                    DirectoryCoordinator.deleteDirectoryOrFile(DirectoryCoordinator.getLiveJournalDir(ljItem.getDirName()));
                }
            }
            if (itemCount > maxCount) {
                // A reported new count can't exceed the kept posts: 25 new with a limit of 20
                // reports 20.
                itemCount = maxCount;
            }
        }

        LivejournalDBHelper dbHelper = new LivejournalDBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        keeper.SaveToDB(db);
        db.close();
        dbHelper.close();

        Log_debug.i(LOG_TAG, "new posts " + itemCount);
        // Returns the trimmed feed list, not keeper.mData.
        return new LiveJournalDataKeeper.UpdaterResult(data, true, itemCount);
    }

    @Override
    protected void onPostExecute(LiveJournalDataKeeper.UpdaterResult result) {
        if (result.data != null) {
            new GeneralSettings().setLivejournalUpdateCount(result.newPostCount);
        }

        // All three events are posted whether the update succeeded or failed.
        BusProvider.post(new OnlineDownloadFinish());
        BusProvider.post(new UpdateCounters());
        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));
    }
}
