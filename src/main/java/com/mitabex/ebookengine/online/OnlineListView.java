/*
 * Base list view for the online feeds that opens an item on tap and shows the online settings
 * panel. A tap asks the item to launch itself and redraws the list when it did. The options panel
 * toggles the online switch, starting an update when it is turned on, or deletes all stored feed
 * data and closes the screen. The view also subscribes to history updates on the event bus and
 * provides producers for the history and scroll-state events.
 */
package com.mitabex.ebookengine.online;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateHistoryEvent;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.LiveJournalSettingsButtonPanel;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.ui.list.eBookListView;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

public abstract class OnlineListView extends eBookListView {
	private static final String LOG_TAG = "OnlineListView";
	
    public OnlineListView(Context context) {
        super(context);
    }

    public OnlineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public boolean onSingleTapUp(int position, View view) {
        Log.e(LOG_TAG, "onSingleTapUp index=" + position);
        // The adapter must be an OnlineListAdapter and the context an Activity; a successful
        // launch redraws the list so the tapped row shows its new state.
        if (((OnlineListItemData) ((OnlineListAdapter) getAdapter()).getItem(position)).launch((Activity) getContext())) {
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    protected void showOptionsMenu()
    {
        LiveJournalSettingsButtonPanel panel = (LiveJournalSettingsButtonPanel) inflate(getContext(), TheApp.RM().get_layout_livejournal_button_panel(), null);

        ButtonPanel.IOnPanelButtonClicked onPanelButtonClicked = new ButtonPanel.IOnPanelButtonClicked() {
            @Override
            public boolean onPanelButtonClicked(View v) {
                // The context is cast to OnlineActivity, so this panel works only inside that
                // activity.
                OnlineActivity onlinevActivity = (OnlineActivity) getContext();
                int id = v.getId();
                if (id == TheApp.RM().get_id_button_lj_on_off()) {
                    // The setting is flipped first and then read back, so the following branch
                    // runs only when the switch has just been turned on; turning it off does
                    // nothing further.
                    new GeneralSettings().toggleLJOnOff();
                    if (new GeneralSettings().getLJOnOff()) {
                        // This repeats the empty-list logic of OnlineActivity.onCreate: with
                        // nothing loaded and no network the screen closes and the Wi-Fi dialog is
                        // shown, otherwise the wait note appears until the download finishes.
                        if (getOnlineAdapter().getCount() == 0) {
                            if (!MiscNetwork.isNetworkConnected(getContext())) {
                                onlinevActivity.finish();
                                NeedWifiDialog.show(getContext());
                            }
                            else {
                                onlinevActivity.showWaitNote();
                                TheApp.startUpdateSync(getContext());
                            }
                        }
                        else
                            TheApp.startUpdateSync(getContext());
                    }
                } else if (id == TheApp.RM().get_id_button_delete_all()) {
                    // After deleting every source's data, the update count is reset and
                    // UpdateCounters is posted so counters elsewhere can refresh, then the screen
                    // closes because its list no longer matches storage.
                    DataKeeper.DeleteAll();
                    new GeneralSettings().resetOnlineUpdateCount();
					BusProvider.post(new UpdateCounters());

                    onlinevActivity.finish();
                }

                // true is returned for every button, including ones with no branch above.
                return true;
            }
        };

        // Labels the toggle button with the current on/off state from GeneralSettings.
        OptionsDialog.IUpdater updater = new OptionsDialog.IUpdater() {
            @Override
            public void update(ButtonPanel panel) {
                ((LiveJournalSettingsButtonPanel) panel).setDescription(TheApp.RM().get_id_button_lj_on_off(), new GeneralSettings().getLJOnOff());
            }
        };

        OptionsDialog dlg = new OptionsDialog(getContext(), panel, onPanelButtonClicked, updater);
        dlg.setOnDismissAction(new Runnable() {
            @Override
            public void run() {
            }
        });

        dlg.show();
    }
    
    protected OnlineListAdapter getOnlineAdapter() {
    	return ((OnlineListAdapter) getAdapter());
    }
    
    
    @Subscribe
    public void onUpdateHistory(UpdateHistoryEvent event) {
    	// A history update event rebuilds the list through updateData.
    	updateData();
    }
    
    /**
     * Otto producers supply their event to subscribers of that type as they register on the bus.
     */
    @Produce
    public UpdateHistoryEvent produceUpdateHistoryEvent() {
    	return new UpdateHistoryEvent();
    }
    
	@Produce
	public ScrollableStateChangedEvent_History produceScrollableStateChangedEvent() {
		// The event carries the current scroll position, maximum position, visible height and this
		// view's identity hash, which identifies the view instance.
		return new ScrollableStateChangedEvent_History(getScrollPosition(), getScrollMaxPosition(), getScrollVisibleHeight(), System.identityHashCode(this));
	}
   
}
