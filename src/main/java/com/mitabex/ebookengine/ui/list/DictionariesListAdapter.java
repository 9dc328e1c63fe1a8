/*
 * Single-select list of dictionary names taken from the current dictionary's listDictionaries,
 * where a row position maps directly to a name in m_dicts. Selection is read and set by name, and
 * checking a row first clears every other check, so at most one stays selected.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.Log;

import com.mitabex.ebookengine.dictionary.DictionaryFactory;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;

import java.util.List;
import java.util.Set;

public class DictionariesListAdapter extends eBookListAdapter {
    private static final String LOG_TAG = "DictionariesListAdapter";
    private List<String> m_dicts;

    @Override
    protected ItemViewFactory getFactory() {
        return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.DICTIONARIES);
    }

    public static class DictItemData extends ItemData {
        public String mDictName;
        public DictItemData(String dictName) {
            mDictName = dictName;
        }
    }
    public DictionariesListAdapter(Context ctx){
        super(ctx);
        // The list is loaded in the constructor, so counts and lookups work before any explicit
        // reload.
        setSingleSelect(true);
        updateData();
    }

    @Override
    public int getItemsCount() {
        return m_dicts == null? 0 : m_dicts.size();
    }

    public String getSelectedDict(){
        Set<Integer> sel = getSelected();
        String selected = null;
        // Returns null when nothing is selected; otherwise the name at the first selected
        // position.
        if (sel.size() > 0) {
            selected = m_dicts.get(sel.iterator().next());
        }

        return selected;
    }

    /**
     * curDict must not be null, since equals is called on it; e.g. with ["a","b"] and "c" the loop
     * ends with i == 2, the size, so all rows are deselected and false is returned.
     */
    public boolean selectByDictName(String curDict) {
        int i = 0;
        for (; i < m_dicts.size(); i++) {
            if (curDict.equals(m_dicts.get(i))) {
                break;
            }
        }
        if (i == m_dicts.size()) {
            i = -1;
        }
        if (i == -1) {
            deselectAll();
            return false;
        }
        setChecked(i, true);
        return true;
    }

    @Override
    protected void updateView(ViewHolder holder, int pos) {
        Log.e(LOG_TAG, "updateView index=" + pos);
        if (holder != null) {
            // Dictionary rows have no backing file, so the factory gets null for it.
            getFactory().update(null, holder, new DictItemData(m_dicts.get(pos)));
        }
    }

    @Override
    protected void updateData() {
        m_dicts = DictionaryFactory.getDictionary().listDictionaries();
    }

    @Override
    public Object getItem(int pos) {
        return m_dicts.get(pos);
    }

    @Override
    public void onInfoChanged(String fileName, ItemData data) {
        Log.e(LOG_TAG, "onInfoChanged");
        updateSingleDataItem(fileName, data);
        updateItem(fileName);
    }

    @Override
    protected void updateItem(Object tag) {
        for (int i = 0; i < m_dicts.size(); i++) {
            if (m_dicts.get(i).equals(tag)) {
                updateItem(i);
                return;
            }
        }
        // bad filename?
        notifyDataSetChanged();
    }

    @Override
    protected void setChecked(int pos, boolean isChecked) {
        // Only checking is handled; a call with false changes nothing here.
        if (isChecked) {
            Log.e(LOG_TAG, "setChecked");
            deselectAll(); // update current
            super.setChecked(pos, isChecked);
            notifyDataSetChanged();
        }
    }
}
