/*
 * Abstract base for category lists backed by a BookInfoStore. setBookInfoKeeper stores the store
 * and posts a page refresh, the item count comes from that store, and subclasses build the rows
 * and handle taps using the shared bold typeface and the item-click listener.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AdapterView;

import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.utils.FontManager;

abstract public class BookCategoryListView extends EbrStaticListView {
	protected AdapterView.OnItemClickListener mOnItemClickListener;
	protected BookInfoStore keeper;
	protected Typeface typeface;
	private final static String LOG_TAG = "BookCategoryListView";
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;				
	}

	/**
	 * The refresh is posted, so it runs later on the view's message queue, after the store field
	 * is assigned.
	 */
	public void setBookInfoKeeper(BookInfoStore categories){		 
		keeper = categories;
		post( new Runnable() {
			public void run() {
				updateCurrentPage();
			}
		});
	}
	
	public void finalize(){
		if( keeper != null )
			keeper.finalize();
		keeper = null;
		
		super.finalize();
	}
		
	public BookCategoryListView(Context context) {
		super(context);
		init();
	}
	public BookCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
	    super.onSizeChanged(w, h, oldw, oldh);	    
	    updateCurrentPageSavePosition();
	}
	   	
	private void init()
	{		
		typeface = FontManager.getFont(FontManager.FontFlavour.BOLD);
	}		
		
	/**
	 * There is no null guard here, so setBookInfoKeeper must run before the list asks for a count.
	 */
	protected int getItemsCount(){
		return keeper.size();
	}
	
	@Override
	protected void showOptionsMenu() {		
	}

}
