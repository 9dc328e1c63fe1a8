/*
 * Shows a paged list of books for one of two queries, a text search or books similar to a given
 * one, chosen by the "TYPE" extra that show or showSimilar put into the launching intent. onCreate
 * reads the extras and installs an adapter whose UpdateFromNetwork asks for 20 books starting at
 * the adapter's current load count, passing successful answers to updateBookInfos and only logging
 * errors. The same title goes to the header and is posted as a status event in onCreate and again
 * in every onResume. onResume registers the activity, list and scroll bar on the event bus and
 * onPause unregisters them, so they get events only while the screen is in front.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.HeaderView;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.top10x10.ActivityBookList;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.ui.list.LitresBooksListAdapter;
import com.mitabex.ebookengine.ui.list.LitresBooksListView;
import com.mitabex.ebookengine.utils.MiscNetwork;

public class ActivityLitresSearchResult  extends EbrCoverCloseActivity
{
	private static final String LOG_TAG = "ActivityLitresSearchResult";
	
	protected HeaderView header = null;
	
	protected LitresBooksListView listView;
	
	protected EbrScrollBar scrollListView;
	
	private View mRootView;
	/**
	 * Returns the root view found in onCreate, so it is null until onCreate has run.
	 */
	@Override
	protected View getMainView() {
		return mRootView;
	}
	
	/**
	 * Set only for SEARCH; stays null for SIMILAR.
	 */
	private String mSearchString;
	
	/**
	 * Set only for SIMILAR; it is the key passed to getSearchSimilarBooks.
	 */
	private String mSimilarArt;
	private String mSimilarBookName;
	
	private enum Type {
		SEARCH,SIMILAR
	}
	
	private Type mType;
	
	private String mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(TheApp.RM().get_layout_activity_litres_search_result());
		
		mRootView = findViewById(TheApp.RM().get_id_root());
		
		// The intent must carry extras with a "TYPE" that is an enum name, as show and showSimilar
		// put there; a missing or unknown value makes valueOf throw and the activity fails to
		// start.
		mType = Type.valueOf(getIntent().getExtras().getString("TYPE"));
		
		if(mType == Type.SEARCH) {
			mSearchString = getIntent().getExtras().getString("SEARCH_STRING");
		} else {
			mSimilarArt = getIntent().getExtras().getString("SIMILAR");
			Log.d(LOG_TAG,"mSimilarArt="+mSimilarArt);
			
			mSimilarBookName = getIntent().getExtras().getString("SIMILAR_BOOKNAME");
		}

    	header = (HeaderView)findViewById(TheApp.RM().get_id_BookShelfheader());
		
    	listView = (LitresBooksListView)findViewById(TheApp.RM().get_id_bookShelfListView());
		listView.setAdapter(new LitresBooksListAdapter(this) {
			@Override
			protected void UpdateFromNetwork() {
				// With nothing loaded yet and no connection, the dialog is shown and the screen
				// closes instead of querying; once some books are in the list, the query is still
				// tried.
				if(getCount()==0 && !MiscNetwork.isNetworkConnected(ActivityLitresSearchResult.this))
		    	{
		    		NeedWifiDialog.show(ActivityLitresSearchResult.this);
		    		ActivityLitresSearchResult.this.finish();
		    		return;
		    	}

				if(mType == Type.SEARCH) {
					// Requests one page of 20 from offset mLoadMoreCurrentCount, e.g. with 40
					// books loaded it asks for offsets 40 to 59; the same offset and size also go
					// into LimitData.
					new LitresQuery(new LitresBooks.LimitData(mLoadMoreCurrentCount,20),
							new LitresQuery.OnGetDataFinishListener() {
						
						@Override
						public void onGetDataFinish(LitresAnswer result) {
							// On error the list is left as it was; only the error type and message
							// are logged.
							if(result.isError()) {
								Log.e(LOG_TAG, "ErrorType="+result.getErrorType());
								
								Log.e(LOG_TAG, result.getErrorMessage());
								
							} else {
								updateBookInfos(result);
							}
						}
					}).getSearchBooks(mSearchString, mLoadMoreCurrentCount, 20).doConnectionSync();
				} else if(mType == Type.SIMILAR) {
					// Same paging as the search branch, keyed by the similar id instead of the
					// text.
					new LitresQuery(new LitresBooks.LimitData(mLoadMoreCurrentCount,20),
							new LitresQuery.OnGetDataFinishListener() {
						
						@Override
						public void onGetDataFinish(LitresAnswer result) {
							if(result.isError()) {
								Log.e(LOG_TAG, "ErrorType="+result.getErrorType());
								
								Log.e(LOG_TAG, result.getErrorMessage());
								
							} else {
								updateBookInfos(result);
							}
						}
					}).getSearchSimilarBooks(mSimilarArt, mLoadMoreCurrentCount, 20).doConnectionSync();
				} 
			}
		});
		
		// The title format takes the search text or the similar book's name as its argument, and
		// this title is reused for the status event.
		if(mType == Type.SEARCH) {
	    	mTitle = getString(
					TheApp.RM().get_string_litres_search_title(), this.mSearchString);
	    } else {
	    	mTitle = getString(
					TheApp.RM().get_string_litres_similar_title(), this.mSimilarBookName);
	    }
		header.setTitle(mTitle);
		 
		
		listView.getLitresBooksListAdapter().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// Each adapter item is treated as a BookInfo; opening it goes through
				// ActivityBookList.onClickBook with the adapter's progresser.
				BookInfo data = (BookInfo) listView.getLitresBooksListAdapter().getItem(position);
				ActivityBookList.onClickBook(ActivityLitresSearchResult.this, listView.getLitresBooksListAdapter().getProgresser(), null, data, false);
			}
		});
		
		scrollListView = (EbrScrollBar) findViewById(TheApp.RM().get_id_scrollBookShelfListView());
		// The scroll bar is paired with the list through the list's identity hash code, not
		// through a reference to it.
		scrollListView.setBuddy(System.identityHashCode(listView));
		
		BusProvider.post(new UpdateStatusTextEvent(mTitle));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Results are passed on to the list after the base class has handled them.
		listView.onActivityResult(requestCode, resultCode, data);
    }
	
	
	public static void show(Context context, String searchString) {
		 Intent myIntent = new Intent(context, ActivityLitresSearchResult.class);
		 // The enum name is stored so that Type.valueOf in onCreate can turn it back into the
		 // type.
		 myIntent.putExtra("TYPE", Type.SEARCH.name());
		 myIntent.putExtra("SEARCH_STRING", searchString);
		 context.startActivity(myIntent);
	}
	
	public static void showSimilar(Context context, String art, String bookName) {
		 Intent myIntent = new Intent(context, ActivityLitresSearchResult.class);
		 myIntent.putExtra("TYPE", Type.SIMILAR.name());
		 myIntent.putExtra("SIMILAR", art);
		 myIntent.putExtra("SIMILAR_BOOKNAME", bookName);
		 context.startActivity(myIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registrations here are undone in onPause, keeping each register matched by one
		// unregister.
		BusProvider.getInstance().register(this);
		BusProvider.getInstance().register(listView);
		BusProvider.getInstance().register(scrollListView);
		listView.onResume();
		
		BusProvider.post(new UpdateStatusTextEvent(mTitle));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the list free what it holds once the activity is destroyed.
		listView.recycle();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		BusProvider.getInstance().unregister(this);
		BusProvider.getInstance().unregister(scrollListView);
		BusProvider.getInstance().unregister(listView);
		listView.onPause();
	}
	
    /**
     * Takes a View so it can serve as a click handler; it simply closes the screen.
     */
    public void onClickBack(View view) {
    	finish();
    }
}
