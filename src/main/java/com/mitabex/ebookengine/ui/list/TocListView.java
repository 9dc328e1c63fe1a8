/*
 * List view that shows the table of contents through a TocListAdapter and, on a tap, returns the
 * chosen TocItem to the calling activity and closes it.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TocItem;

/**
 * Table of contents
 * 
 *
 */
public class TocListView extends eBookListView {
	private static final String LOG_TAG = "TocListView";

	public TocListView(Context context) {
		super(context);
	}

	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TocListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs from the base constructors, so the adapter and its click wiring exist before populate
	 * is called.
	 */
	@Override
	protected void init() {
		super.init();
		setAdapter(new TocListAdapter(getContext()));
	}
	
	@Override
	protected void showOptionsMenu() {

	}

	public void populate(TocItem [] toc, int curPage) {
		((TocListAdapter)getAdapter()).populate(toc, curPage);
	}
	
	/**
	 * The context must be an Activity. The item is returned under "selected_toc_item", and
	 * putExtra accepts it only if TocItem is Serializable or Parcelable.
	 */
	@Override
	public boolean onSingleTapUp(int position, View view) {
		TocListAdapter adapter = (TocListAdapter) getAdapter();
        TocItem toc_item = (TocItem) adapter.getItem(position);
        
		Activity act = (Activity) getContext();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("selected_toc_item", toc_item);
		act.setResult(Activity.RESULT_OK, resultIntent);
        act.finish();
		
		return true;
	}
}
