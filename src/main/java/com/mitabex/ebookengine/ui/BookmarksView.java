/*
 * Home-screen view for the bookmarks list. After inflation it binds the list to its scroll bar. It
 * joins and leaves a ScopedBus together with both children and forwards pause and resume to the
 * list.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.ui.list.eBookListView;

public class BookmarksView extends ScreenView implements IBusComponentHomeScreen {
	private eBookListView lv;
	private EbrScrollBar lvScroll;

	public BookmarksView(Context context) {
		super(context);
	}

	public BookmarksView(Context context, AttributeSet attrs) {
		 super(context, attrs);
	}

	/**
	 * Needs the inflated children, so it runs from onFinishInflate; the scroll bar becomes the
	 * list's scrollable-state listener.
	 */
	private void init(Context context) {
		lv = (eBookListView) findViewById(TheApp.RM().get_id_bookmarks_list_view());
		lvScroll = (EbrScrollBar) findViewById(TheApp.RM().get_id_ebr_scrollbar());
		lv.setOnScrollableStateChangedListener(lvScroll);
	}

	@Override
	protected void onFinishInflate() { 
		super.onFinishInflate();
		init(getContext());
	}

	@Override
	public void registerOnBus(ScopedBus busWhere) {
		busWhere.register(this);
		busWhere.register(lv);
		busWhere.register(lvScroll);
	}

	/**
	 * Unregisters in the reverse order of registerOnBus and recycles the list only after it is off
	 * the bus.
	 */
	@Override
	public void unregisterOnBus(ScopedBus busWhere) {
		busWhere.unregister(lvScroll);
		busWhere.unregister(lv);
		busWhere.unregister(this);
		lv.recycle();
	}

	@Override
	public boolean isYourChild(Object o) {
		return o == lv || o == lvScroll;
	}

	@Override
	public void onPause() {
		lv.onPause();
	}

	@Override
	public void onResume() {
		lv.onResume();
	}
}
