/*
 * Shows the merged feed list and keeps it in step with background downloads. On creation it takes
 * the adapter from the list view and, on a fresh start, triggers an update of every source. While
 * the list is still empty it either shows a waiting note or, with the online switch on and no
 * network, closes itself and shows the Wi-Fi dialog. Between onResume and onPause the activity,
 * list and scroll bar are registered on the event bus. When a download-finished event arrives, the
 * adapter rebuilds its data and the note is hidden; onStop clears the "new" markers.
 */
package com.mitabex.ebookengine.online;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.OnlineDownloadFinish;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.squareup.otto.Subscribe;

public class OnlineActivity extends EbrCoverCloseActivity {
    private static final String LOG_TAG = "OnlineActivity";

    private OnlineListAdapter mOnlineListAdapter;

    private OnlineListView lv;
    private EbrScrollBar lvScroll;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MemoryUtils.gcOnClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(TheApp.RM().get_layout_activity_lifejournal_reader());
        setUnderCoverView((ImageView) findViewById(TheApp.RM().get_id_bitmap_under_cover()));

        lv = (OnlineListView) findViewById(TheApp.RM().get_id_liveJournalListView());
        // The adapter is created by the list view itself, so it must exist once the layout is
        // inflated, before the getCount call below.
        mOnlineListAdapter = (OnlineListAdapter) lv.getAdapter();

        lvScroll = (EbrScrollBar) findViewById(TheApp.RM().get_id_scrollLiveJournalListView());
        lv.setOnScrollableStateChangedListener(lvScroll);
        if (mOnlineListAdapter.getCount() == 0) {
            // With no items, no network and the switch on there is nothing to show and no way to
            // fetch, so the activity finishes and tells the user it needs Wi-Fi.
            if (new GeneralSettings().getLJOnOff() && !MiscNetwork.isNetworkConnected(this)) {
                finish();
                NeedWifiDialog.show(this);
            }
            else {
                // The note stays visible until onDownloadFinish hides it.
                showWaitNote();
                // A non-null savedInstanceState means the activity is being recreated, so the
                // update started by the earlier instance is not started again.
                if (savedInstanceState == null)
                    DataKeeper.startUpdateSync(this);
            }
        } else {
            // With items already loaded the list shows at once, and the update runs only on a
            // fresh start.
            if (savedInstanceState == null)
                DataKeeper.startUpdateSync(this);
        }
    }

    /**
     * The note text explains either that data is loading or that the online switch is off,
     * depending on the current setting.
     */
    protected void showWaitNote() {
        findViewById(TheApp.RM().get_id_liveJournalWaitNote()).setVisibility(View.VISIBLE);
        if (new GeneralSettings().getLJOnOff())
            ((TextView) findViewById(TheApp.RM().get_id_liveJournalWaitNoteText())).setText(TheApp.RM().get_string_txtWaitNote());
        else
            ((TextView) findViewById(TheApp.RM().get_id_liveJournalWaitNoteText())).setText(TheApp.RM().get_string_txtLJoff());
        fontToAllTextView(findViewById(TheApp.RM().get_id_liveJournalWaitNoteText()));
    }

    private void hideWaitNote() {
        findViewById(TheApp.RM().get_id_liveJournalWaitNote()).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus registration is limited to the resumed state, so download and menu events reach the
        // activity, list and scroll bar only while the screen is in front.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().register(lv);
        BusProvider.getInstance().register(lvScroll);
        
        // Refreshes the scroll bar state after registration, so the bar reflects the list as it
        // currently is.
        lv.UpdateScroll();
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(lvScroll);
        BusProvider.getInstance().unregister(lv);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Resetting when the activity stops means items seen during this visit are no longer
        // marked new next time.
        mOnlineListAdapter.resetNewMark();
    }

    @Subscribe
    public void onDownloadFinish(OnlineDownloadFinish event) {
        // Rebuilds the merged list from every source before hiding the note, so the hidden note
        // never reveals stale rows.
        mOnlineListAdapter.updateData();
        hideWaitNote();
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    protected View getMainView() {
        return findViewById(TheApp.RM().get_id_mainView());
    }

    @Subscribe
    public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
        lv.showOptionsMenu();
    }

}
