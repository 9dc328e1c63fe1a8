/*
 * List view that hosts DictionariesListAdapter, lets a tap select one dictionary, and reports
 * selection changes to a single optional listener. Reading and setting the selection by name are
 * passed straight to the adapter.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class DictionariesListView  extends eBookListView {
    public interface IOnSelectionChanged {
        void onSelectionChanged();
    }

    private final static String LOG_TAG = "DictionariesListView";
    /**
     * Set through setOnSelectionChangedListener; while null, changes are not reported.
     */
    private IOnSelectionChanged m_listener;

    public DictionariesListView(Context context) {
        super(context);
    }

    public DictionariesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DictionariesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        DictionariesListAdapter adapter = new DictionariesListAdapter(getContext());
        setAdapter(adapter);
        // Check changes raised by the adapter's row controls are forwarded to the listener, if one
        // is set.
        adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (m_listener != null) {
                    m_listener.onSelectionChanged();
                }
            }
        });
    }

    public void setOnSelectionChangedListener(IOnSelectionChanged l) {
        m_listener = l;
    }

    public boolean selectByDictName(String curDict) {
        return ((DictionariesListAdapter)getAdapter()).selectByDictName(curDict);
    }

    public String getSelectedDictionary() {
        return ((DictionariesListAdapter) getAdapter()).getSelectedDict();
    }

    /**
     * Empty: this list offers no options menu.
     */
    @Override
    protected void showOptionsMenu() {
    }

    /**
     * A tap checks the row through the adapter, which clears any previous choice, then notifies
     * the listener directly.
     */
    @Override
    public boolean onSingleTapUp(int index, View view) {
        ((DictionariesListAdapter)getAdapter()).setChecked(index, true);
        if (m_listener != null) {
            m_listener.onSelectionChanged();
        }
        return true;
    }
}
