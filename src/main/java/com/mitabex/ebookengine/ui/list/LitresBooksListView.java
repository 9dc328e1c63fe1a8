/*
 * A list view for Litres books that passes pause, resume, activity results and recycle to its
 * LitresBooksListAdapter. init installs no adapter, so one must be set from outside before any of
 * these methods run, or the cast fails. Taps are not consumed and there is no options menu.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

public class LitresBooksListView extends eBookListView
{
	private static final String LOG_TAG = LitresBooksListView.class.getSimpleName();

	public LitresBooksListView(Context context)
	{
		super(context);
	}
	
	public LitresBooksListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LitresBooksListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	// =================================================================
	
	@Override
	protected void init()
	{
		super.init();
	}
	
	public LitresBooksListAdapter getLitresBooksListAdapter()
	{
		return (LitresBooksListAdapter)getAdapter();
	}
	
	@Override
	public void onPause()
	{
		getLitresBooksListAdapter().onPause();
	}
	
	@Override
	public void onResume()
	{
		getLitresBooksListAdapter().onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		getLitresBooksListAdapter().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Закрыть, освободить ресурсы
	 */
	@Override
	public void recycle()
	{
		// Closes the adapter's progresser, which ends its download callbacks.
		getLitresBooksListAdapter().getProgresser().close();
	}

	// -------------------------------------------------------------

	@Override
	public boolean onSingleTapUp(int index, View view)
	{
		// Returns false, so taps are not consumed here.
		return false;
	}

	// ========================================================================
	
	@Override
	protected void showOptionsMenu() {}
}
