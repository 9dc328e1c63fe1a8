package com.mitabex.ebookengine.top10x10;

import android.widget.ListView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.eventbus.BusProvider;

/**
 * Base for screens that list categories from a cursor. A subclass sets listView and mAdapter in
 * onCreate; the screen receives bus events while it is in the foreground.
 */
public class ActivityCategoryList extends EbrCoverCloseActivity {
    protected BookInfoCursorAdapter mAdapter;
    protected ListView listView;

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
