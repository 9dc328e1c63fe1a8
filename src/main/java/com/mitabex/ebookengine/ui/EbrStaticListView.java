/*
 * A scroll view that stacks items in a vertical LinearLayout of row containers. Each container
 * wraps one view from getViewFor and is built lazily and cached by position. Selection is a set of
 * positions kept through Checkable views found inside items: checkables are tagged with their
 * position, and the file icon button with its checkable, so a click on either toggles selection.
 * Scroll changes, size changes and row builds publish position, content height and visible height
 * to the bus and an optional listener. updateCurrentPage clears everything and rebuilds every row,
 * while updateItem rebuilds one row and keeps scroll and selection.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_Bookmarks;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_FileMan;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;

import java.util.HashSet;
import java.util.Set;

public abstract class EbrStaticListView extends ScrollView
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "EbrStaticListView";
	/**
	 * Positions of checked items. getView re-checks them when a row is rebuilt, so selection
	 * survives row refreshes.
	 */
	private Set<Integer> m_selected = new HashSet<Integer>();
	private int scrollPosition = 0;
    /**
     * Static, so all instances share it; each init overwrites it from the CONTENT_COL_COUNT
     * resource.
     */
    private static int mColCount = 1;
	/**
	 * A Checkable view carries its position as an Integer tag. Any other view is searched for a
	 * nested checkable, or else carries a checkable as its tag, as the file icon button does. Only
	 * a CheckedTextView is toggled here; other Checkable views are read in whatever state they
	 * already hold.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(v instanceof Checkable) {
				final Checkable c = (Checkable) v;
				if(v instanceof CheckedTextView)
					c.toggle();
				final int position = ((Integer) v.getTag()).intValue();
				if(c.isChecked()) {
					selectItem(v);
				} else {
					m_selected.remove(position);
				}
			} else {
				Checkable c = isContainsCheckable(v);
				if(c==null) {
					c = (Checkable) v.getTag();
				}
				if(c==null) return;
				c.toggle();
				// Switches to the checkable itself, because the position tag lives on it, not on
				// the clicked view.
				v = (View) c;
				final int position = ((Integer) v.getTag()).intValue();
				if(c.isChecked()) {
					selectItem(v);
				} else {
					m_selected.remove(position);
				}
			}
		}
	};
	/**
	 * Row containers keyed by position; each one is also a child of list, in the order it was
	 * first created.
	 */
	private SparseArray<LinearLayout> views = new SparseArray<LinearLayout>();
	private View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
		    m_touchedView = view;
		    onSingleTapUp(null);
		}
	};
	
	private LinearLayout list;
	
	public EbrStaticListView(Context context) {
		super(context);
		init(context, null);
	}

	public EbrStaticListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	protected int getColCount() {
		return EbrStaticListView.mColCount;
	}
	
	@Override
	public void finalize() {
		m_selected = null;
		// Recycles tagged images in every row and drops references so the rows can be collected.
		if(this.list != null) {
			for(int i=0; i < this.list.getChildCount(); i++) {
				EbrActivity.recycleTagedImagesFromView(this.list.getChildAt(i));
			}
		}
		if(this.list != null) {
			this.list.removeAllViews();
		}
		this.list = null;
		this.m_touchedView = null;
		this.m_scrollLitener = null;
		this.clickListener = null;
		
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
  
	private void init( Context context, AttributeSet attrs ) {
		EbrStaticListView.mColCount =
			this.getResources().getInteger(R.integer.CONTENT_COL_COUNT);

		 // The same attrs are passed to the inner layout, which holds every row container.
		 this.list = new LinearLayout( context, attrs);
		 this.list.setId( R.id.STATICLISTVIEW_LAYOUT_ID );
		 this.list.setOrientation( LinearLayout.VERTICAL );
		 this.setVerticalScrollBarEnabled( TheApp.RM().isListViewVerticalScrollBarEnabled() );

		 this.addView(this.list);

	 }

	public int getScrollPosition() {
		 return this.scrollPosition;
	 }

    /**
     * Assumes every row is as tall as row 0, plus the separator's height when a separator is set.
     * For example, rows of 80 with a separator of 2 and 10 items give 820.
     */
    public int getScrollMaxPosition() {
		SparseArray<LinearLayout> v = this.views;
        final View c = v.get( 0 );
        int add = 0;
        if(this.separator != null) {
        	add = this.separator.getHeight();
        }
        return c != null ? ( c.getHeight() + add ) * getItemsCount() : 0;
    }

    public int getScrollVisibleHeight() {
        return this.getHeight();
    }

    /**
     * Depth-first search that returns the view itself if it is Checkable, otherwise the first
     * Checkable descendant, or null.
     */
    private Checkable isContainsCheckable(View v) {
    	if(v instanceof Checkable) {
    		return (Checkable) v;
    	} else if(!(v instanceof ViewGroup)) {
    		return null;
    	}
    	ViewGroup g = (ViewGroup) v;
    	for(int i=0; i < g.getChildCount(); i++) {
    		View c = g.getChildAt(i);
    		if(c instanceof Checkable) {
    			return (Checkable) c;
    		} else if(c instanceof ViewGroup) {
    			Checkable check = isContainsCheckable(c);
    			if(check!=null) return check;
    		}
    	}
    	return null;
    }
    
    /**
     * Builds every row through getItemAtPosition. It adds each position to the selection even when
     * that item has no checkable.
     */
    public void selectAll() {
    	this.m_selected.clear();
		final int count = this.getItemsCount();
		for(int i=0; i < count; i++) {
			final View v = this.getItemAtPosition(i);
			Checkable c = isContainsCheckable( v );
			if(c!=null) {
    			c.setChecked(true);
			}
			this.m_selected.add(Integer.valueOf(i));
		}
        this.invalidate();
    }
    
    public void deselectAll() {
    	deselectAll(null);
    }
    
    public void deselectAll(int position) {
    	deselectAll(this.getItemAtPosition(position));
    }
    
    /**
     * Clears the selection but keeps the excepted item checked and selected, provided its
     * checkable carries a position tag.
     */
    public void deselectAll(View excepted) {
    	Checkable not = null;
    	this.m_selected.clear();
    	if(excepted!=null) {
    		if(excepted instanceof CheckedTextView) {
    			not = (Checkable) excepted;
    		} else {
    			not = isContainsCheckable(excepted);
    		}
			if(not!=null) {
    			Object tag = ((View) not).getTag();
    			if(tag!=null) this.m_selected.add((Integer) tag);
			}
    	}
		final int count = this.getItemsCount();
		for(int i=0; i < count; i++) {
			Checkable c = isContainsCheckable( this.getItemAtPosition(i) );
			if(c!=null && c!=not) {
    			c.setChecked(false);
			}
		}
        this.invalidate();
    }
    
    private IOnScrollableStateChangedListener m_scrollLitener;
	private int mDefaultRowHeight = ViewGroup.LayoutParams.FILL_PARENT;
	/**
	 * One LayoutParams object is given to every row container, so setDefaultRowHeight changes the
	 * height of all rows that share it.
	 */
	private LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, this.mDefaultRowHeight );
	private View separator = null;

    public void setOnScrollableStateChangedListener(IOnScrollableStateChangedListener listener) {
            m_scrollLitener = listener;
            UpdateScroll();
    }
    
    private View m_touchedView;
    
    protected View getTouchedView() {
    	return this.m_touchedView;
    }
    protected Set<Integer> getSelected() {
    	return this.m_selected;
    }

    @Override
    protected void onScrollChanged	(int l, int t, int oldl, int oldt) {
    	this.scrollPosition = t;
    	this.UpdateScroll();
    }

    @Override
    protected void onSizeChanged	(int w, int h, int oldw, int oldh) {
    	this.UpdateScroll();
    }

	protected abstract View getViewFor(int position, View convertView, ViewGroup parent);

    public void onLongPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    protected abstract int getItemsCount();

    protected abstract void showOptionsMenu();

	public void UpdateScroll() {
		final int pos = getScrollPosition();
        final int max = getScrollMaxPosition();
        final int h = getScrollVisibleHeight();
	    {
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

	protected void setDefaultRowHeight(int mDefaultRowHeight) {
		this.mDefaultRowHeight = mDefaultRowHeight;
		this.lp.height = mDefaultRowHeight;
	}

	/**
	 * A new container is appended to list, so positions must first be requested in ascending order
	 * for the screen order to match; updateCurrentPageSavePosition goes from 0 to count-1.
	 */
	public LinearLayout getView(int position) {
		LinearLayout r = this.views.get(position);
		if(r==null) {
			r = new LinearLayout( this.getContext() );
			r.setLayoutParams( this.lp );
			SparseArray<LinearLayout> v = this.views;
			final int key = position;
			v.put( key, r );
			this.list.addView(r);
		}
		// Fills only empty containers, so updateRow empties a row first to force a rebuild. If
		// getViewFor returns null, the container stays empty and a later call tries again.
		if(r.getChildCount()==0) {
			final View view = this.getViewFor(position, null, null);
			if(view == null) return null;
			view.setOnClickListener(onItemClickListener);
			final Checkable c = isContainsCheckable(view);
			View cv;
			if(c!=null) {
				cv = (View) c;
		    	// The position tag lets clickListener and the selection methods map the checkable
		    	// back to its position.
		    	cv.setTag(Integer.valueOf(position));
		    	cv.setOnClickListener(clickListener);
		    	if(this.m_selected.contains(Integer.valueOf(position))) {
		    		c.setChecked(true);
		    	}
			}
			// The file icon button gets the item's checkable as its tag, which may be null, so
			// clicking the icon toggles the item.
			cv = view.findViewById(
					TheApp.RM().get_id_file_icon_button());
	    	if(cv!=null) {
	    		cv.setOnClickListener(clickListener);
	    		cv.setTag(c);
	    	}
			r.removeAllViews();
			r.addView(view);
			r.invalidate();
			// Each built row changes the content height, so scroll state is republished.
			this.UpdateScroll();
		}
		return r;
	}
	
	/**
	 * Resets scroll, selection and all rows, then rebuilds. The final UpdateScroll is posted to
	 * run after the message queue has processed the new rows.
	 */
	public synchronized void updateCurrentPage() {
		this.scrollPosition = 0;
		this.scrollTo(0, 0);
		this.m_selected.clear();
		this.list.removeAllViews();
		this.views.clear();
		this.updateCurrentPageSavePosition();
		this.post(new Runnable() {
			
			@Override
			public void run() {
				UpdateScroll();
			}
		});
	}

	public void updateItem(int index) {
		updateRow(index);
	}

	private void updateRow(int position) {
		LinearLayout r = this.views.get(position);
		if(r!=null) {
			r.removeAllViews();
		}
		this.getView(position);
	}

	/**
	 * Rebuilds rows in ascending order, keeping selection and scroll, then posts a relayout and a
	 * scroll update.
	 */
	public void updateCurrentPageSavePosition() {
		final int count = this.getItemsCount();
        for ( int i = 0; i < count; ++i ) {
        	updateRow(i);
        }
        this.post(new Runnable() {
			@Override
			public void run() {
				// finalize sets list to null, so the posted task checks it before use.
				if ( EbrStaticListView.this.list != null )
					EbrStaticListView.this.list.requestLayout();
				UpdateScroll();
			}
		});
	}

	protected View getEmptyView() {
	    	return new View( this.getContext() );
	    }

	/**
	 * Checks the item's checkable and records its position only when that checkable carries a
	 * position tag.
	 */
	protected void selectItem(View v) {
		Checkable c = isContainsCheckable(v);
		if(c!=null) {
        	c.setChecked(true);
        	v = (View) c;
        	if(v.getTag()!=null) {
	        	this.m_selected.add((Integer) v.getTag());
        	}
        	this.invalidate();
		}
	}

	protected void selectItem(int position) {
		View v = this.getItemAtPosition(position);
        this.selectItem(v);
	}

	/**
	 * Builds the row on demand, so asking for any position creates its view.
	 */
	public View getItemAtPosition(int position) {
		LinearLayout r = this.views.get(position);
		if(r==null) {
			r = this.getView(position);
		}
		return r.getChildAt(0);
	}

	protected void updateStatusText() {
	}

}
