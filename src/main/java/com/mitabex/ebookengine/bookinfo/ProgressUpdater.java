/*
 * Builds the audio directory info for a file on a background task and delivers it to the listener
 * on the main thread through TheApp.mainThreadHandler. While EntityInfoExtractor reports queued
 * meta-info work, requests are parked in a static list in arrival order. They are resumed by
 * tryGetInfo, or by the next request that finds the extractor queue empty.
 */
package com.mitabex.ebookengine.bookinfo;

import android.os.AsyncTask;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.util.ArrayList;

public class ProgressUpdater implements Runnable{
    public interface OnDataReadyListener {
        void OnDataReady(ItemData progressInfo);
    }
    /**
     * Parked requests in arrival order, shared by every instance and by every background task
     * started here.
     */
    private static ArrayList<ProgressUpdater> mProgressUpdaters = new ArrayList<ProgressUpdater>();

    private final String filename;

    private final OnDataReadyListener mOnDataReadyListener;

    private ProgressUpdater(String filename,OnDataReadyListener mOnDataReadyListener){
        this.filename = filename;
        this.mOnDataReadyListener = mOnDataReadyListener;
    }

    /**
     * Each call starts its own AsyncTask and runs the new updater inside doInBackground.
     */
    public static void addToQueue(final String filename, final OnDataReadyListener mOnDataReadyListener){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
               new ProgressUpdater(filename, mOnDataReadyListener).run();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();


    }

    @Override
    public void run() {
        // When the extractor queue is empty, the info is built and delivered, and then one parked
        // updater is run directly. That updater runs the next one in the same way, so the list
        // drains until it is empty or the queue fills again.
        if(EntityInfoExtractor.getMetaInfoQueueCount() == 0) {
            final ItemData itemData = EntityMan.getAudioDirInfo(FileFactory.create(filename));
            TheApp.mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnDataReadyListener.OnDataReady(itemData);
                }
            });
            if (mProgressUpdaters.size() != 0) {
                ProgressUpdater pu = mProgressUpdaters.remove(0);
                pu.run();
            }
        }
        else{
            // Nothing is delivered for this request until a later run or tryGetInfo removes it
            // from the list.
            mProgressUpdaters.add(this);
        }
    }

    /**
     * Restarts processing with the oldest parked request on a new task. The size is checked again
     * inside the task because another task may have emptied the list in the meantime.
     */
    public static void tryGetInfo(){
        if(mProgressUpdaters.size() !=0) {
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    if (mProgressUpdaters.size() != 0) {
                        ProgressUpdater pu = mProgressUpdaters.remove(0);
                        pu.run();
                    }
                    return null;
                }
            }.execute();
        }
    }

}
