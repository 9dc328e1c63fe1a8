/*
 * Shows the books of one top-10x10 category, read from the local BOOKS table into a list through a
 * cursor adapter. onCreate builds the header from the inherited bookInfo and sends both row taps
 * and adapter clicks to onClickBook. Every load, first or later, goes through createNewCursor, so
 * getWhere is the only filter. When a Top10DownloadFinish event arrives on the Otto bus, the
 * update count is reset and ReloadKeeper swaps in a freshly queried cursor.
 */
package com.mitabex.ebookengine.top10x10;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.HeaderView;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoCursorAdapter;
import com.mitabex.ebookengine.bookinfo.BookInfoDBHelper;
import com.mitabex.ebookengine.bookinfo.Top100InfoStore;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.Top10DownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.squareup.otto.Subscribe;

public class ActivityTop10x10 extends ActivityBookList {

	private static int iconDef = TheApp.RM().get_drawable_top10x10_category_icon();
	
	private static final String LOG_TAG = "ActivityTop10x10";

	/**
	 * Filters to rows of the Top100InfoStore store whose category matches the inherited
	 * categoryID, and keeps only rows with a non-negative ORDER_NUM. The id is quoted with
	 * sqlEscapeString, so a categoryID of 7 gives CATEGORY_STR_ID='7'.
	 */
	private String getWhere() {
	    return 
	        "STORE=\"" + Top100InfoStore.class.getSimpleName() + "\" AND "
	        + "CATEGORY_STR_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(categoryID))
	        + " AND ORDER_NUM>=0";
	}
	

	@Override
    protected Cursor createNewCursor() {
        SQLiteDatabase db = BookInfoDBHelper.getReadableDatabase(this).getDB();
        // Rows come sorted by category and then ORDER_NUM, so the list follows the stored ranking.
        Cursor cur = db.query("BOOKS", 
                BookInfo.getCursorColumns(), 
                getWhere(),
                null, null, null, 
                "CATEGORY_STR_ID,ORDER_NUM");
        return cur;
    }
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_top10x10());
        
        setUnderCoverView((ImageView)findViewById(TheApp.RM().get_id_bitmap_under_cover()));
        header = (HeaderView) findViewById(TheApp.RM().get_id_top10x10header());
        listView  = (ListView)this.findViewById(TheApp.RM().get_id_top10x10ListView());
        

        // The same filter string is passed to the adapter alongside the cursor.
        mAdapter = new BookInfoCursorAdapter(this, 
        		createNewCursor(), this.progresser, getWhere());
        listView.setAdapter(mAdapter);

        // Replaces the cursor just given to the adapter with a new query through the same path
        // that later reloads use.
        ReloadKeeper();
        
        header.setTitle(bookInfo.getTitle());
        // A result of -1 means the book has no small cover, so the static category icon is shown
        // instead.
        int resIcon = bookInfo.getCoverResIdOrDefault(this, CoverImageView.CoverType.SMALL);
        if (resIcon != -1)
            header.setIcon(resIcon);
        else
            header.setIcon(iconDef);
        
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
            	onClickBook(ActivityTop10x10.this,  progresser, bookInfo, mAdapter.getBookInfo(a_position), 
            			true);
            }
        });
        
        // The adapter's own click callback uses the same onClickBook arguments as a row tap, so
        // both paths behave alike.
        mAdapter.setOnClickListener(new BookInfoCursorAdapter.OnClickListener() {
            public void OnClick(final BookInfo book) {
                onClickBook(ActivityTop10x10.this, progresser, bookInfo, book, true);
            }
        });
        	
		BusProvider.post(new UpdateStatusTextEvent(bookInfo.getTitle()));
        
        // Posted to the main thread's queue so it runs after onCreate returns.
        new Handler().post(new Runnable() {
            public void run() {
                BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
            }
        });
	}
    
    
	@Subscribe
    @Override
    public void onMetaInfoQueueState(MetaInfoQueueStateEvent event) {

        super.onMetaInfoQueueState(event);
    }
    
    
    /**
     * Called after a top-10 download: clears the pending-update count, then re-queries so new rows
     * appear.
     */
    @Subscribe
    public void onTop10DownloadFinish(Top10DownloadFinish event) {
        GeneralSettings settings = new GeneralSettings();
        settings.setTop10x10UpdateCount(0);
        BusProvider.post(new UpdateStatusProgressTextEvent(bookInfo.getTitle()));        
        ReloadKeeper();
    }            
    
    
	@Override
	protected View getMainView() {
		return findViewById(TheApp.RM().get_id_mainView());
	}

	
	@Override
	protected void ReloadKeeper() {
		// Swaps in a fresh query through changeCursor, which re-applies getWhere.
		mAdapter.changeCursor(createNewCursor());
	}
}
