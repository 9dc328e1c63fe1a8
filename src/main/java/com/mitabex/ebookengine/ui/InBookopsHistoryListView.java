/*
 * Shows a reading-history list inside the in-book operations screen, with the first history entry
 * removed and no options menu. Tapping an entry records it as the next file to open, then finishes
 * either the attached reader or the hosting activity. The list also publishes its scroll state on
 * the event bus so new subscribers get the current position right away.
 */
package com.mitabex.ebookengine.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.ui.list.HistoryListAdapter;
import com.mitabex.ebookengine.ui.list.HistoryListView;
import com.mitabex.ebookengine.ui.list.eBookListAdapter;
import com.squareup.otto.Produce;

import java.util.List;

public class InBookopsHistoryListView extends HistoryListView
{
	private EBReader m_reader = null;

	public InBookopsHistoryListView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	@Override
	protected void init()
	{
		super.init();
		// Set own list adapter:
		setAdapter(new HistoryListAdapter(getContext(), false, new HistoryListAdapter.FilterHistory(){
			@Override
			public void filterHistory(List<String> filenames){
				// Filter out first item
				if(!filenames.isEmpty())
				{
					filenames.remove(0);
				}
				if(filenames.isEmpty())
				{
					// Hide self, because it is empty
					setVisibility(GONE);
				}
			}}));
	}

	@Override
	protected void showOptionsMenu()
	{
		// No options menu here
	}

	@Override
	@Produce
	public ScrollableStateChangedEvent_History produceScrollableStateChangedEvent()
	{
		return new ScrollableStateChangedEvent_History(getScrollPosition(), getScrollMaxPosition(), getScrollVisibleHeight(), System.identityHashCode(this));
	}

	@Override
	public View getEmptyView()
	{
		return inflate(getContext(), TheApp.RM().get_layout_empty_list_item_view(), null);
	}

	public void setEBReader(EBReader r)
	{
		m_reader = r;
	}

	/**
	 * The id is used as the adapter position of the tapped entry. Without a reader set through
	 * setEBReader, the context must be an Activity or the cast fails.
	 */
	@Override
	public boolean onSingleTapUp(int id, View v)
	{
		EbrCoverCloseActivity.setNextFile((String)((eBookListAdapter)getAdapter()).getItem(id));
		if(m_reader != null)
		{
			m_reader.doFinish();
		}
		else
		{
			((Activity)getContext()).finish();
		}
		return true;
	}
}
