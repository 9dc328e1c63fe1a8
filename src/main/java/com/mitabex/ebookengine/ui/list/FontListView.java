/*
 * A list view that shows fonts through a FontListAdapter, which init creates and installs.
 * Selection changes reach one optional IOnSelectionChanged listener from two places: a tapped row,
 * and a checked-state change reported by the adapter. Selecting by font name and reading the
 * selected filename or family are passed straight to that adapter, so they depend on init having
 * already run.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class FontListView extends eBookListView
{
	private static final String LOG_TAG = FontListView.class.getSimpleName();

	public interface IOnSelectionChanged
	{
		void onSelectionChanged();
	}
	
	public FontListView(Context context)
	{
		super(context);
	}
	
	public FontListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public FontListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init()
	{
		super.init();
		
	   	FontListAdapter adapter = new FontListAdapter(getContext());
		setAdapter(adapter);
		
		adapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The listener field is read when the event fires, not when the callback is made,
				// so a listener set after init still receives changes.
				if (m_listener != null)
					m_listener.onSelectionChanged();
			}
		});
	}

	private IOnSelectionChanged m_listener;
	public void setOnSelectionChangedListener(IOnSelectionChanged listener) {
		m_listener = listener;
	}
	
	public void selectByFontname(String fontname)
	{
		FontListAdapter adapter = (FontListAdapter) getAdapter();
		adapter.selectByFontname(fontname);
	}
	
	public String getSelectedFontFilename()
	{
		FontListAdapter adapter = (FontListAdapter) getAdapter();
		return adapter.getSelectedFontFilename();
	}
	
	public String getSelectedFontFamily()
	{
		FontListAdapter adapter = (FontListAdapter) getAdapter();
		return adapter.getSelectedFontFamily();
	}
	
	@Override
	public boolean onSingleTapUp(int index, View view)
	{
		selectItem(index);
		return false;
	}
	
	/**
	 * Checks the row in the adapter first, then notifies, so a listener that reads the selection
	 * sees the new font.
	 */
	public void selectItem(int index)
	{
		FontListAdapter adapter = (FontListAdapter) getAdapter();
		adapter.setChecked(index, true);
		if (m_listener != null)
			m_listener.onSelectionChanged();
	}
	
	@Override
	protected void showOptionsMenu() {}
}
