/*
 * Lists the top-10x10 categories, which are stored as BOOKS rows of the Top100InfoStore store.
 * Tapping a row opens ActivityTop10x10 and passes that row's BookInfo as JSON in the "bookInfo"
 * extra. Only a fresh start, not a recreated one, starts Top100InfoStore.update. When the
 * Top10DownloadFinish event arrives, the cursor is replaced and the description text comes back
 * five seconds later.
 */
package com.mitabex.ebookengine.top10x10;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoDBHelper;
import com.mitabex.ebookengine.bookinfo.Top100InfoStore;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.Top10DownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.squareup.otto.Subscribe;

public class ActivityTop10x10Category  extends ActivityCategoryList {

    /**
     * Fixed filter for category rows; unlike the book list, it has no ORDER_NUM condition.
     */
    private static final String where = 
            "STORE=\"" + Top100InfoStore.class.getSimpleName() + "\" AND " +
            "CATEGORY_STR_ID=\"top10x10\"";
    	
    private Cursor createNewCursor() {
        SQLiteDatabase db = BookInfoDBHelper.getReadableDatabase(this).getDB();
        Cursor cur        = db.query("BOOKS", 
                BookInfo.getCursorColumns(), 
                where,
                null, null, null, 
                "CATEGORY_STR_ID,ORDER_NUM");
        return cur;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_top10x10cat());

        listView = (ListView) findViewById(TheApp.RM().get_id_top10x10ListView());
        // The null argument gives the adapter no progress reporter.
        mAdapter = new BookInfoCursorAdapter(this, createNewCursor(), null/*no progress bar at top10x10 categories*/, where);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                
                Intent intent = new Intent(ActivityTop10x10Category.this, ActivityTop10x10.class);
                // The extra holds a JSON string, so the receiving activity must parse it back into
                // a BookInfo.
                intent.putExtra("bookInfo", mAdapter.getBookInfo(position).saveToJSONObject().toString());
                startActivity(intent);
            }
        });
        
        // savedInstanceState is null only on first creation, so a recreated activity does not
        // start another download.
        if (savedInstanceState == null) {
        	BusProvider.post(new UpdateStatusProgressTextEvent(
        			getResources().getString(TheApp.RM().get_string_strTop10x10Updating())));
            Top100InfoStore.update(this);
        }
        
        new Handler().post(new Runnable() {
            public void run() {
                BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
            }
        });
    }

    
    @Override
    public void onResume() {
    	
    	super.onResume();
        // Re-binds the existing rows without running a new query.
        mAdapter.notifyDataSetChanged();
        
        new Handler().post(new Runnable() {
            public void run() {
                BusProvider.post(new UpdateStatusTextEvent(getString(TheApp.RM().get_string_txtTop10x10CategoryDesc())));
            }
        });
    }
    
	@Subscribe
    public void onTop10DownloadFinish(Top10DownloadFinish event) {

        mAdapter.changeCursor(createNewCursor());
        GeneralSettings settings = new GeneralSettings();
        settings.setTop10x10UpdateCount(0);
        // The status text goes back to the category description only after 5000 ms, and nothing
        // here cancels that delayed post.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                BusProvider.post(new UpdateStatusTextEvent(getString(TheApp.RM().get_string_txtTop10x10CategoryDesc())));
            }
        }, 5000);
    }
    
    /**
     * Shows a message built from the category title and comment strings, with null as the last
     * argument.
     */
    public void onClickMiddle(View view) {
        Message.ShowMessage(view.getContext(), 
                view.getContext().getString(TheApp.RM().get_string_txtTop10x10CategoryTitle()), 
                view.getContext().getString(TheApp.RM().get_string_msgTop10x10Comment()), null);
    }

    private final static String LOG_TAG = "ActivityTop10x10Category";
}
