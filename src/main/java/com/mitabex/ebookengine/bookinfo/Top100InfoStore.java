/*
 * Book store for the "top10x10" catalog. It loads from the database on construction and supplies
 * the asset file name, update URL, buy type, default book type and root id that the base store
 * asks for. The static update starts a background updater unless all updates are disabled or there
 * is no asset file name. The updater allows at most one run every ten minutes, posts progress text
 * and completion events on the bus, and restores the status image after three seconds.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.Top10DownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.litres.LitresQuery;

import java.util.Date;

public class Top100InfoStore extends BookInfoStore {
    private static final String LOG_TAG = "Top100InfoStore";

    static public final String ROOT_ID = "top10x10";

    public Top100InfoStore(Context c) {
        LoadFromDB(c);
    }



    @Override
    protected String getAssetsFilename() {
        return TheApp.RM().get_string_Top10x10AssetFilename();
    }

    @Override
    public String getStoreType() {
        // Uses the runtime class name, so a subclass would report its own name.
        return this.getClass().getSimpleName();
    }

    @Override
    public LitresQuery.LitresBuyType getLitresBuyType() {
        return LitresQuery.LitresBuyType.Content;
    }

    public static void update(Context c) {
        if(TheApp.isAllUpdatesDisabled()){
            return;
        }
        // A null asset file name means this catalog has no assets to update, so no updater is
        // started.
        if(TheApp.RM().get_string_Top10x10AssetFilename() != null) {
            Top10x10Updater mTop10x10Updater = new Top10x10Updater(c);
            mTop10x10Updater.execute();
        }
    }

    @Override
    protected String getUpdateFileName() {
        return TheApp.RM().get_string_urlTop10x10JsonFile();
    }

    @Override
    public BookInfoStore getAnotherInstance(Context c) {
        return new Top100InfoStore(c);
    }

    @Override
    protected void saveCounter(int actualUpdateCounter) {
        GeneralSettings gs = new GeneralSettings();
        gs.setTop10x10UpdateCount(actualUpdateCounter);
    }

    @Override
    public BookInfo.BookInfoType getDefaultBookInfoType() {
        return BookInfo.BookInfoType.TOP10X10;
    }

    @Override
    public String getRootID() {
        return ROOT_ID;
    }

    private static class Top10x10Updater extends BookInfoUpdater {
        /**
         * Not a flag but a time in milliseconds before which new runs are refused; the initial -1
         * lets the first run through.
         */
        private static long isRunning = -1;
        protected Top10x10Updater(Context c) {
            super(c);
        }

        @Override
        protected Boolean doInBackground(BookInfoStore... params) {
            final long now = new Date().getTime();
            // Example: a run at now = 1,000,000 sets the limit to 1,600,000, so a run at 1,300,000
            // returns false. The limit is not cleared when a run ends, so even a quick update
            // blocks repeats for the full ten minutes.
            if (isRunning <= now) {
                isRunning = now + 1000 * 60 * 10;
                // The incoming params are ignored and a freshly loaded store is updated instead.
                return super.doInBackground(new Top100InfoStore(context));
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Events are posted only on success; a refused or failed run posts nothing here beyond
            // what the base class does.
            if (result) {
                BusProvider.post(new UpdateCounters());
                BusProvider.post(new Top10DownloadFinish());
                BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtTop10x10Finish())));
                // The Handler is bound to the thread running onPostExecute, and after three
                // seconds it switches the status image back to the default drawable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.post(new UpdateStatusImageEvent(BitmapFactory.decodeResource(context.getResources(),
                                TheApp.RM().get_drawable_mitabex())));
                    }
                }, 3000);
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Shows the percent text, built from the first progress value, as the label, a space,
            // the number and "%".
            BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtTop10x10Percent()) + " " + progress[0] + "%"));
        }
    }
}
