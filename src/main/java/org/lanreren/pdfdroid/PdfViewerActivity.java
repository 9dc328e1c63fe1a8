/*
 * Plugs PDF decoding into the shared viewer: createDecodeService wraps a PdfContext in
 * DecodeServiceBase. While the activity is resumed it is registered on the event bus. Options-menu
 * events then reach doShowOptionsMenu, and move-progress events reach the base class handler.
 */
package org.lanreren.pdfdroid;

import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.squareup.otto.Subscribe;

import org.lanreren.core.BaseViewerActivity;
import org.lanreren.core.DecodeService;
import org.lanreren.core.DecodeServiceBase;
import org.lanreren.pdfdroid.codec.PdfContext;

public class PdfViewerActivity extends BaseViewerActivity
{
	
	@Override
	protected void onPause() {
		super.onPause();
		// Events reach this activity only between onResume and onPause.
		BusProvider.unregister(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.register(this);
	}
	
	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event) 
	{
		doShowOptionsMenu();
	}
	
	@Override
	@Subscribe
	public void onMoveProgressEvent(MoveProgressEvent event) 
	{
		super.onMoveProgressEvent(event);
	}

	@Override
	protected DecodeService createDecodeService()
    {
        return new DecodeServiceBase(new PdfContext());
    }
}
