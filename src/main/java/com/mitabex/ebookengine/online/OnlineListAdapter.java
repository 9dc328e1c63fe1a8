/*
 * Merges the items of several DataKeeper sources into one sorted list for the online list view.
 * Sources are added with addDataKeeper, and updateData asks each one in turn to load its data,
 * concatenates the results and sorts them with DataKeeper.COMPARATOR. Rows are drawn by the ONLINE
 * item factory, and resetNewMark passes straight through to every source.
 */
package com.mitabex.ebookengine.online;

import android.content.Context;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.ui.list.eBookListAdapter;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;
import java.util.Collections;

public class OnlineListAdapter extends eBookListAdapter {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "OnlineListAdapter";

    /**
     * Sources in the order they were added; updateData concatenates their lists in this order
     * before sorting.
     */
    protected ArrayList<DataKeeper> mDataKeepers = new ArrayList<DataKeeper>();
    /**
     * The merged, sorted list that row indexes refer to; it is replaced only by updateData.
     */
    protected ArrayList<OnlineListItemData> mData = new ArrayList<OnlineListItemData>();

    public OnlineListAdapter(Context context) {
        super(context, false);
    }
    
	@Override
	protected ItemViewFactory getFactory() {
		return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.ONLINE);
	}

    public void addDataKeeper(DataKeeper dataKeeper) {
        mDataKeepers.add(dataKeeper);
    }

    @Override
    public int getItemsCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    protected int getRowLayoutResId() {
        return TheApp.RM().get_layout_listview_livejournal_item();
    }

    @Override
    protected void updateView(ViewHolder holder, int index) {
        Log_debug.e(LOG_TAG, "updateView index=" + index);
        // There is no file behind an online row, so null is passed for it and the factory reads
        // only the item.
        getFactory().update(null, holder, mData.get(index));
    }

    @Override
    protected boolean isEmptyViewVisible() {
        return false;
    }

    @Override
    protected int getStringResIdAboutEmptyList() {
        return TheApp.RM().get_string_not_found();
    }

    @Override
    public void updateData() {
        // Clearing first means a source that now returns fewer items leaves no stale rows behind.
        mData.clear();
        for (DataKeeper dataKeeper : mDataKeepers) {
            // takeData is called before getData for every source, so each list is refreshed before
            // it is read.
            dataKeeper.takeData();
            mData.addAll(dataKeeper.getData());
        }
        // Collections.sort is stable, so items that compare equal keep their source order; for
        // example, undated items stay in the order their sources supplied them.
        Collections.sort(mData, DataKeeper.COMPARATOR);
        notifyDataSetChanged();
    }

    public void resetNewMark() {
        for (DataKeeper dataKeeper : mDataKeepers) {
            dataKeeper.resetNewMark();
        }
    }

    @Override
    public Object getItem(int index) {
        return mData.get(index);
    }

    @Override
    public void onInfoChanged(String path, ItemData info) {
        Log_debug.e(LOG_TAG, "onInfoChanged");
        updateSingleDataItem(path, info);
        // path is passed here as the item, so updateItem looks for a list entry that equals this
        // String.
        updateItem(path);
    }

    /**
     * Linear search by equals; only the first match is redrawn, and when nothing matches the whole
     * list is refreshed.
     */
    @Override
    protected void updateItem(Object item) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).equals(item)) {
                updateItem(i);
                return;
            }
        }
        notifyDataSetChanged();
    }
}
