/*
 * Feeds table-of-contents entries to the list. populate stores a TocItem array and the current
 * page, and the base adapter builds or reuses rows through ViewHolder. updateView then turns each
 * row into a title plus a page number. The entry whose page range holds the current page is drawn
 * bold-italic at a larger size, and the others use the normal font.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.TocItem;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.FontManager;

/**
 * Table of contents
 *  Toc
 *
 */
public class TocListAdapter extends eBookListAdapter {
	private static final String LOG_TAG = "TocListAdapter";
		
	/**
	 * Held by reference as passed to populate; it stays null until then, and getItemsCount reports
	 * null as zero rows.
	 */
	private TocItem [] m_toc = null;
	private int m_curPage;
	
	/**
	 * Uses the base constructor that enables selection; the list stays empty until populate is
	 * called.
	 */
	public TocListAdapter(Context context) {
		super(context);
		updateData();
	}

	@Override
	protected int getRowLayoutResId() {
		return TheApp.RM().get_layout_listview_item_toc();
	}
	
	@Override
	protected void updateData() {
		
	}
	
	/**
	 * notifyDataSetInvalidated makes the list rebuild all rows from the new array and current
	 * page.
	 */
	public void populate(TocItem [] toc, int cur_page) {
		m_toc = toc;
		m_curPage = cur_page;
		updateData();
		notifyDataSetInvalidated();
	}
	
	public int getItemsCount() {
		
		if(m_toc == null) {
			return 0;
		}
			
		return m_toc.length; 
	}
	
	/**
	 * There is no bounds or null check here: position must be below getItemsCount and populate
	 * must already have run.
	 */
	public Object getItem(int position) {
		
		return m_toc[position];
		
	}
	
	/**
	 * Stores data in the shared LRU cache under option. Because the argument is a String, it calls
	 * the updateItem(Object) overload, which redraws the whole list rather than one row.
	 */
	@Override
	public void onInfoChanged(String option, ItemData data) {
		Log.e(LOG_TAG,"onInfoChanged");
		updateSingleDataItem(option, data);
		updateItem(option);
	}

	@Override
	protected void updateItem(Object key) {
		notifyDataSetChanged();
	}
	
	protected void updateView(ViewHolder data, int position) {
		
		if(data == null) {
			return;
		}
		
		// These views are used without null checks, so the TOC row layout must contain each of
		// them; only selection_box may be absent.
		data.bookmark_name.setVisibility(View.GONE);
		data.btnBuy.setVisibility(View.GONE);
		data.counter.setVisibility(View.GONE);
		data.description.setVisibility(View.GONE);
		data.progress.setVisibility(View.GONE);
		data.progress_description.setVisibility(View.GONE);
		data.rating.setVisibility(View.GONE);
		
		if (data.selection_box != null) 
		{
			data.selection_box.setVisibility(View.GONE);
		}
				
		data.root.findViewById(TheApp.RM().get_id_icon_frame()).setVisibility(View.GONE);
		
		// show title and page
		data.filename.setVisibility(View.VISIBLE);
		data.filesize.setVisibility(View.VISIBLE);
		
        // the current item is the one whose page range contains the current page
        if (!(m_toc[position].page == m_curPage || 
                (m_toc[position].page < m_curPage && 
                 position + 1 == getItemsCount()) || 
                 (m_toc[position].page < m_curPage && 
                  m_curPage < m_toc[position + 1].page ))) {
        	
            // Normal style path. With entry pages 0, 5 and 12 and current page 7, entries 0 and 2
            // land here while entry 1 is current; with current page 20 the last entry is current
            // instead. The last entry never reads m_toc[position + 1], because the earlier clauses
            // settle its case first.
            int size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.toc_item_text_size);
            
            Typeface font = FontManager.getFont(FontManager.FontFlavour.NORMAL);
            
            data.filename.setTypeface(font);
            data.filesize.setTypeface(font);
            
            data.filename
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            data.filesize
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        else {
            int size = mContext.getResources().getDimensionPixelSize(
                    R.dimen.toc_current_item_text_size);
            
            Typeface font = FontManager.getFont(FontManager.FontFlavour.BOLD_ITALC);
            
            data.filename
                    .setTypeface(font);
            data.filesize
                    .setTypeface(font);
            
            data.filename
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            data.filesize
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                  
        }
        // The stored page is shown plus one, so a page of 4 displays as 5.
        data.filesize.setText(String.valueOf(m_toc[position].page + 1));
		data.filename.setText(m_toc[position].title);
	}

	@Override
	protected ItemViewFactory getFactory() {
		return null;
	}
	
}
