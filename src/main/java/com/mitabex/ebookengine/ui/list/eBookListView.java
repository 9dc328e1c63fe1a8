/*
 * Base list view built on an eBookListAdapter. Each constructor calls init, which removes
 * dividers, installs an internal scroll listener and sets the scroll bar. setAdapter routes row
 * taps to onSingleTapUp and long presses into selection plus showOptionsMenu. Scroll position,
 * total and visible count are stored on each scroll and broadcast by UpdateScroll to the event bus
 * and an optional direct listener, while several other methods forward to the adapter's data and
 * selection.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_Bookmarks;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_FileMan;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.ui.IOnScrollableStateChangedListener;

import java.util.Set;

public abstract class eBookListView extends ListView {
	private static final String LOG_TAG = "eBookListView";

	/**
	 * init is called here, so an override in a subclass runs before that subclass's own field
	 * initializers.
	 */
	public eBookListView(Context context) {
		super(context);
		init();
	}

	public eBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public eBookListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The cast throws ClassCastException for any adapter that is not an eBookListAdapter.
	 */
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		
		eBookListAdapter _adapter = (eBookListAdapter) adapter;
		_adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				eBookListView.this.onSingleTapUp(position, view);
			}
		});
		_adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press starts selection only when nothing is selected yet: it checks the
				// row, opens the options menu and consumes the press; otherwise it returns false.
				if (getSelected().isEmpty()) {
					((eBookListAdapter) getAdapter()).setChecked(position, true);
					showOptionsMenu();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Registers the internal scroll listener through super, because this class's
	 * setOnScrollListener only stores an external listener, which the internal one then forwards
	 * to.
	 */
	protected void init() {
		setDivider(null);

		// обновляем подключенным слушателям значения скроллов
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScrollStateChanged(view,
							scrollState);
				}
			} // onScrollStateChanged

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Correction scroll bar
				scrollPosition = firstVisibleItem;
				scrollMaxPosition = totalItemCount;
				scrollVisibleHeight = visibleItemCount;

				UpdateScroll();

				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScroll(view, firstVisibleItem,
							visibleItemCount, totalItemCount);
				}
			} // onScroll

		}); // setOnScrollListener
		
        // A cache colour hint of 0 is transparent, so the list does not draw a solid colour behind
        // rows while scrolling.
        setCacheColorHint(0);

		setVerticalScrollBarEnabled(TheApp.RM().isListViewVerticalScrollBarEnabled());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-broadcasts the last stored scroll values after a resize; they are not recomputed
		// here.
		UpdateScroll();
	}

	private int scrollPosition = 0;
	private int scrollMaxPosition = 0;
	private int scrollVisibleHeight = 0;

	/**
	 * The locals shadow the fields and are read through the getters. The identity hash lets
	 * subscribers tell which list view sent the events, and four event classes carry the same
	 * three values.
	 */
	public void UpdateScroll() {
		// Correction scroll bar
		int scrollPosition = getScrollPosition();
		int scrollMaxPosition = getScrollMaxPosition();
		int scrollVisibleHeight = getScrollVisibleHeight();

		int hash = System.identityHashCode(this);

		BusProvider.post(new ScrollableStateChangedEvent(scrollPosition,
				scrollMaxPosition, scrollVisibleHeight, hash));
		BusProvider.post(new ScrollableStateChangedEvent_Bookmarks(
				scrollPosition, scrollMaxPosition, scrollVisibleHeight, hash));
		BusProvider.post(new ScrollableStateChangedEvent_FileMan(
				scrollPosition, scrollMaxPosition, scrollVisibleHeight, hash));
		BusProvider.post(new ScrollableStateChangedEvent_History(
				scrollPosition, scrollMaxPosition, scrollVisibleHeight, hash));
	
		if (m_scrollLitener != null) {
			m_scrollLitener.onScrollableStateChanged(scrollPosition, scrollMaxPosition, scrollVisibleHeight);
		}
	}

	public void ensureVisible(int position) {
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public int getScrollMaxPosition() {
		return scrollMaxPosition;
	}

	public int getScrollVisibleHeight() {
		return scrollVisibleHeight;
	}

	private IOnScrollableStateChangedListener m_scrollLitener;

	public void setOnScrollableStateChangedListener(
			IOnScrollableStateChangedListener l) {
		m_scrollLitener = l;
	}

	/**
	 * Overrides the ListView method only to store the listener; the listener still receives calls
	 * through the internal listener installed in init.
	 */
	public void setOnScrollListener(OnScrollListener l) {
		mExternalOnScrollListener = l;
	}

	private OnScrollListener mExternalOnScrollListener;

	public void notifyDataSetChanged() {
		((eBookListAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Clears the selection first, then rebuilds the adapter's data and redraws. Because onResume
	 * calls this, the selection is cleared on every resume.
	 */
	public void updateData() {
		deselectAll();
		((eBookListAdapter) getAdapter()).updateData();
		notifyDataSetChanged();
	}

	protected void deselectAll() {
		((eBookListAdapter) getAdapter()).deselectAll();
	}

	protected abstract void showOptionsMenu();

	protected Set<Integer> getSelected() {
		return ((eBookListAdapter) getAdapter()).getSelected();
	}

	/**
	 * Returns the adapter's raw item count, without the placeholder row that the adapter's
	 * getCount may add.
	 */
	public int getCount() {
		return ((eBookListAdapter) getAdapter()).getItemsCount();
	}
	
	public abstract boolean onSingleTapUp(int position, View view);
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onPause() {

	}

	public void onResume() {
		updateData();
	}
	
	public void recycle() {
		
	}

}
