/*
 * Shows bookshelf categories: each index maps to a category BookInfo from the store, displayed
 * with its title, an optional icon and a counter badge. A tap hides the badge and forwards the
 * index to the item-click listener.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.utils.Log_debug;

public class BookShelfCategoryListView extends BookCategoryListView {
	private final static String LOG_TAG = "BookShelfCategoryListView";
	
	public BookShelfCategoryListView(Context context) {
		super(context);
	}
	public BookShelfCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);	            	 
    }
		
	/**
	 * Inflates a new row on every call at the fixed row height; the index tag stored at the end
	 * lets onSingleTapUp recover the position.
	 */
	@Override
	protected View getViewFor(int index, View contentView, ViewGroup parent) {
		BookInfo category =  keeper.getCategoryIDByIndex(index);
        Log_debug.i(LOG_TAG, "getViewFor Category=" + category.getBookName());
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(TheApp.RM().get_layout_bookshelf_category_listrow_layout(), null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.height = (int) getResources().getDimension(R.dimen.livejournal_row_height);	        	
        v.setLayoutParams(params);
        
        TextView tv = (TextView)v.findViewById(TheApp.RM().get_id_CategoryTitle());                
        tv.setTypeface(typeface);
        tv.setText( category.getTitle() );

        // A resource id of -1 keeps the layout's default icon.
        int drawID = category.getCoverResId(getContext());
        if( drawID != -1 ){
        	ImageView imgCategory = (ImageView)v.findViewById(TheApp.RM().get_id_imgCategory());
        	imgCategory.setImageResource(drawID);
        }
      	int nCounter = category.getCategoryCounter();
      	// The counter badge appears only for positive counts, so 3 shows "3" and 0 leaves the
      	// badge hidden.
      	if( nCounter > 0 ){
          	tv = (TextView)v.findViewById(TheApp.RM().get_id_CategoryCounter());                
          	tv.setVisibility(View.VISIBLE);
          	tv.setTypeface(typeface);
          	tv.setText("" + nCounter);
      	}        
        
        v.setTag( Integer.valueOf(index) );
        
		return v;
	}

	/**
	 * Only tagged rows react. The badge is hidden at once on tap, and the index is passed as both
	 * position and id, with a null parent.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if( getTouchedView() != null && getTouchedView().getTag() != null ) {
			View view = getTouchedView().findViewById(TheApp.RM().get_id_CategoryCounter());
			if(view!=null){
				view.setVisibility(View.GONE);
			}
			if( mOnItemClickListener != null ){
				final int position = (Integer)getTouchedView().getTag();
				mOnItemClickListener.onItemClick(null, getTouchedView(), position, position);
			}
		}
		
		return true;
	}

}
