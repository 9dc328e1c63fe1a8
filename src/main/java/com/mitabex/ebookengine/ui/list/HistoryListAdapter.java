/*
 * An adapter that lists reading-history file paths. updateData clears the cached item data, reads
 * the history, lets an optional FilterHistory edit the list, then stores it as the m_filenames
 * array. updateView builds each row's ItemData on first use and caches it per path, so later
 * redraws reuse it. onInfoChanged stores new data for a path and redraws only that row, or redraws
 * the whole list when the path is not shown.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryListAdapter extends eBookListAdapter
{
	private static final String LOG_TAG = HistoryListAdapter.class.getSimpleName();

	public interface FilterHistory
	{
		public void filterHistory(List<String> items);
	}
	
	public HistoryListAdapter(Context context)
	{
		// Defaults to reverse sort with no filter.
		this(context, true, null);
	}
	
	public HistoryListAdapter(Context context, boolean reverseSort, FilterHistory filter)
	{
		super(context, reverseSort);
		
		mFilterHistory = filter;
	}
	
	@Override
	protected ItemViewFactory getFactory()
	{
		return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.HISTORY);
	}
	
	@Override
	public int getItemsCount()
	{
		// m_filenames stays null until updateData has run, so the list counts as empty before
		// that.
		if (m_filenames == null)
			return 0;
		return m_filenames.length;
	}
	
	@Override
	protected void updateView(ViewHolder v, int index)
	{
		Log_debug.e(LOG_TAG, "updateView index=" + index);
		
		// Cached data is keyed by path; null means the row has not been built since the last
		// resetAllData.
		ItemData data = getDataItem(m_filenames[index]);		
		
		eFile file = FileFactory.create(m_filenames[index]);
		if (data == null)
		{
			// Paths that have BookInfo use its item data; if the lookup still returns null, the
			// row gets a "..." placeholder title instead of failing.
			if (ReadingHistory.isBookInfo(file.getAbsolutePath()))
			{
				BookInfo bookinfo = ReadingHistory.getBookInfo(file.getAbsolutePath());
				if (bookinfo != null)
					data = bookinfo.getItemData();
				else
				{
					data = new ItemData();
					data.put("book_title", "...");
				}
			}
			else
			{
				data = getFactory().getData(file, this);
			}
			
			// Caching here means the next redraw of this row skips the history or file lookup.
			updateSingleDataItem(m_filenames[index], data);
		}
		
		if (v != null)
			getFactory().update(file, v, data);
	}
	
	
	// =================================================================

	private String[] m_filenames;
	private FilterHistory mFilterHistory;
	
	private void filterHistory(List<String> items)
	{
		if (mFilterHistory != null)
			mFilterHistory.filterHistory(items);
	}
	
	@Override
	protected void updateData()
	{
		resetAllData();

		ReadingHistory hist = new ReadingHistory();
		List<String> list = new ArrayList<String>(Arrays.asList(hist.getHistory()));
		// The filter gets an ArrayList copy because the list from Arrays.asList has a fixed size,
		// and removing from it would throw.
		filterHistory(list);
		m_filenames = list.toArray(new String[list.size()]);
	}
	
	@Override
	public Object getItem(int index)
	{
		return m_filenames[index];
	}

	@Override
	public void onInfoChanged(String key, ItemData ii)
	{
		Log_debug.e(LOG_TAG, "onInfoChanged");
		updateSingleDataItem(key, ii);
		updateItem(key);
	}

	@Override
	protected void updateItem(Object key)
	{
		// Linear scan by equals; only the first matching row is redrawn.
		for (int i = 0; i < m_filenames.length; i++)
		{
			if ( m_filenames[i].equals(key) )
			{
				updateItem(i);
				return;
			}
		}
		// The key is not in the current list, so the whole list is refreshed instead.
		notifyDataSetChanged();
	}
	
	/**
	 * Текст, который показывается, когда список пустой
	 */
	@Override
	protected int getStringResIdAboutEmptyList()
	{
		return TheApp.RM().get_string_strReadingHistoryIsEmpty();
	}
}
