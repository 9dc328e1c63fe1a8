/*
 * A two-column grid base class whose subclasses supply the item count and item views through
 * getItemsCount and getViewFor; the inner adapter only forwards to them. On every scroll callback
 * it computes a pixel position, the full content height and the visible height. It posts these as
 * four bus event types, tagged with this view's identity hash, and also passes them to an optional
 * listener so a buddy EbrScrollBar can follow. updateCurrentPage installs a fresh adapter while
 * keeping the first visible item.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_Bookmarks;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_FileMan;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.utils.Log_debug;

public abstract class EbrGridView extends GridView implements AdapterView.OnItemClickListener
{
	/**
	 * First visible adapter position, captured before the adapter is replaced so
	 * RestoreListPosition can return to it.
	 */
	private int savedPosition;
	private int savedListTop;

	public EbrGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public EbrGridView(Context context) {
		super(context);
		init(context, null);
	}
	
	private void init(Context context, AttributeSet attrs) {
		// The scroll arithmetic below divides adapter positions by 2, so it depends on this column
		// count.
		this.setNumColumns(2);
		this.setVerticalScrollBarEnabled(false);
		this.setOnItemClickListener(this);
		this.setOnScrollListener(new OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
			
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				UpdateScroll();
			}
		});
	}
	public int getScrollPosition() {
        final View c = this.getChildAt(0);
        // Assumes every row is as tall as the first child. The rows above the screen are
        // firstVisible/2, and the child's negative top adds the partly scrolled row. For example,
        // first visible 6, height 100 and top -30 give 100*3+30=330.
        return c != null ? ( c.getHeight() * ( this.getFirstVisiblePosition() / 2 ) ) - c.getTop() : 0;
	}

	public int getScrollMaxPosition() {
        final View c = this.getChildAt(0);
        // Rounds the row count up, counting a partial last row. For example, 7 items with height
        // 100 give 400.
        return c != null ? ( c.getHeight() * ( ( getItemsCount() + 1 ) / 2 ) ) : 0;
	}

	public int getScrollVisibleHeight() {
        return this.getHeight();
	}

	/**
	 * Setting a listener immediately pushes the current state, so the listener starts in sync.
	 */
	public void setOnScrollableStateChangedListener(IOnScrollableStateChangedListener listener) {
		m_scrollLitener = listener;
		UpdateScroll();
	}
	
	/**
	 * The identity hash sent with each event lets a scroll bar whose buddy id equals it accept the
	 * event and ignore events from other lists.
	 */
	protected void UpdateScroll() {
	    final int pos = getScrollPosition();
        final int max = getScrollMaxPosition();
        final int h = getScrollVisibleHeight();
    	Log_debug.i("UpdateScroll", "pos="+pos+" max="+max+" h="+h);
	    {
	    	// The same values go out as four distinct event types, so subscribers that handle any
	    	// one of these types receive them.
	    	ScrollableStateChangedEvent e = new ScrollableStateChangedEvent(pos, max, h, System.identityHashCode(this));
	    	BusProvider.post(e);
	    }
	    {
	    	ScrollableStateChangedEvent_Bookmarks e = new ScrollableStateChangedEvent_Bookmarks(pos, max, h, System.identityHashCode(this));
	    	BusProvider.post(e);
	    }
	    {
	    	ScrollableStateChangedEvent_FileMan e = new ScrollableStateChangedEvent_FileMan(pos, max, h, System.identityHashCode(this));
	    	BusProvider.post(e);
	    }
	    {
	    	ScrollableStateChangedEvent_History e = new ScrollableStateChangedEvent_History(pos, max, h, System.identityHashCode(this));
	    	BusProvider.post(e);
	    }
        if (m_scrollLitener != null)
             m_scrollLitener.onScrollableStateChanged(pos, max, h);
	}

	private IOnScrollableStateChangedListener m_scrollLitener;

	private void SaveListPosition() {
		this.savedPosition = this.getFirstVisiblePosition();
		View v = this.getChildAt(0);
		this.savedListTop = (v == null) ? 0 : v.getTop();
	}

	private void RestoreListPosition() {
		// setSelection brings the saved item to the top; the negative check skips the
		// invalid-position value.
		if ( this.savedPosition >= 0 ) this.setSelection( this.savedPosition );
	}

	public void updateCurrentPage() {
		SaveListPosition();
		// A new adapter makes the grid query getItemsCount and getViewFor again from scratch.
		EbrGridViewAdapter a = new EbrGridViewAdapter( this );
		Log_debug.i("updateCurrentPage", "a.getCount()="+a.getCount());
		this.setAdapter( a );
		RestoreListPosition();
	}
	
	protected void updateStatusText() {
	}

	/**
	 * Holds no data of its own: getItem returns null and every id is 0, so items are reachable
	 * only by position through the outer view.
	 */
	private static class EbrGridViewAdapter extends BaseAdapter {
		
		private final EbrGridView data;

		public EbrGridViewAdapter(EbrGridView data) {
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return this.data.getViewFor(position, convertView, parent);
		}

		@Override
		public int getCount() {
			return this.data.getItemsCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
	
	protected abstract int getItemsCount();
	
	protected abstract View getViewFor(int position, View convertView, ViewGroup parent);
    
	private View m_touchedView;

    public void onLongPress(MotionEvent e) {
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

	@Override
	public void onItemClick( AdapterView<?> a, View v, int position, long id ) {
		m_touchedView = v;
		onSingleTapUp( null );
	}

	protected abstract void showOptionsMenu();
}
