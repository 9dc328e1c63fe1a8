/*
 * Defines the common contract for per-source feed holders and the static helpers that drive every
 * source at once. Each subclass loads its items in takeData, exposes them through getData, clears
 * its "new" markers in resetNewMark and opens an item in launch. The adapter merges all holders'
 * lists and orders them with COMPARATOR. startUpdateSync and DeleteAll fan out to the six source
 * classes in a fixed order.
 */
package com.mitabex.ebookengine.online;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.online.facebook.FacebookDataKeeper;
import com.mitabex.ebookengine.online.instagram.InstagramDataKeeper;
import com.mitabex.ebookengine.online.livejournal.LiveJournalDataKeeper;
import com.mitabex.ebookengine.online.rss.RssDataKeeper;
import com.mitabex.ebookengine.online.vk.VKDataKeeper;
import com.mitabex.ebookengine.online.youtube.YouTubeDataKeeper;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class DataKeeper {
    /**
     * Items without a published date sort before dated ones, and two undated items compare equal.
     * Dated items are ordered newest first, because o2 is compared to o1, so a later date sorts
     * ahead of an earlier one.
     */
    protected static final Comparator<OnlineListItemData> COMPARATOR = new Comparator<OnlineListItemData>() {
        @Override
        public int compare(OnlineListItemData o1, OnlineListItemData o2) {
            if (o1.getPublishedDate() == null)
                return o2.getPublishedDate() == null ? 0 : -1;
            if (o2.getPublishedDate() == null)
                return 1;
            return o2.getPublishedDate().compareTo(o1.getPublishedDate());
        }
    };

    abstract public void takeData();

    abstract public void resetNewMark();

    abstract public ArrayList<OnlineListItemData> getData();

    abstract public void sort();

    /**
     * index is the position the caller asks to open; the returned flag reports whether anything
     * was opened.
     */
    abstract public boolean launch(Activity activity, int index);

    abstract public int getIconResId();

    /**
     * Returns without touching any source when the online switch in GeneralSettings is off or no
     * network is connected.
     */
    public static void startUpdateSync(Context context) {
        if (!new GeneralSettings().getLJOnOff())
            return;
        if (!MiscNetwork.isNetworkConnected(context))
            return;

        Log.e("DataKeeper", "startUpdate");
        
        LiveJournalDataKeeper.startUpdateSync(context);
        YouTubeDataKeeper.startUpdateSync(context);
        FacebookDataKeeper.startUpdateSync(context);
        InstagramDataKeeper.startUpdateSync(context);
        VKDataKeeper.startUpdateSync(context);
        RssDataKeeper.startUpdateSync(context);
    }

    /**
     * Calls DeleteAll on each of the six sources in turn and ignores the online switch and network
     * state.
     */
    public static void DeleteAll() {
        LiveJournalDataKeeper.DeleteAll();
        YouTubeDataKeeper.DeleteAll();
        FacebookDataKeeper.DeleteAll();
        InstagramDataKeeper.DeleteAll();
        VKDataKeeper.DeleteAll();
        RssDataKeeper.DeleteAll();
    }
}
