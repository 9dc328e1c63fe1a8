/*
 * Base reader screen that opens the intent's document through a decoding service supplied by a
 * subclass, shows it in a view inside the book frame, and tracks the reading position. onCreate
 * connects the zoom, decoding-progress and current-page models to the view, then opens the
 * document. If the open fails, it shows an error and closes the screen. Decoding progress updates
 * the status panel through event-bus posts, and each page change goes to saveCurrentPage.
 * onDestroy recycles the service before tearing down the view.
 */
package org.lanreren.core;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.graphbook.GraphBookActivity;

import org.lanreren.core.events.CurrentPageListener;
import org.lanreren.core.events.DecodingProgressListener;
import org.lanreren.core.models.CurrentPageModel;
import org.lanreren.core.models.DecodingProgressModel;
import org.lanreren.core.models.ZoomModel;

public abstract class BaseViewerActivity extends GraphBookActivity  implements DecodingProgressListener, CurrentPageListener
{
	/**
	 * Timeout passed to the wake lock each time decoding reports pages still in progress.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 5000;

	private DecodeService decodeService;
	private DocumentView documentView;
	
	private CurrentPageModel currentPageModel;
	
	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run first, because setContentResolver, setContainerView and open below all use the
		// service.
		initDecodeService();
		final ZoomModel zoomModel = new ZoomModel();
		final DecodingProgressModel progressModel = new DecodingProgressModel();
		progressModel.addEventListener(this);
		currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		
		documentView = new DocumentView(this, zoomModel, progressModel,	currentPageModel, m_hitem, m_hitemFile, mBookmarkCorner, mAdditionalBrightnessView);
		
		zoomModel.addEventListener(documentView);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

		decodeService.setContentResolver(getContentResolver());
		decodeService.setContainerView(documentView);
		documentView.setDecodeService(decodeService);

		try
		{
			// A RuntimeException here is treated as a corrupted file; returning early means the
			// view is never added and the page count is never read.
			decodeService.open(getIntent().getData());
		}
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			Message.ShowMessage(null,TheApp.RM().get_string_title_error(), TheApp.RM().get_string_file_is_corrupted(), null);
			finish();
			return;
		}
		
		((FrameLayout) findViewById(TheApp.RM().get_id_book_view_frame())).addView(documentView);
		
		// Records the opened document's page count on the history item, then restores the saved
		// position from it.
		getHitem().setOverallPos(decodeService.getPageCount());
	
		int currIndex = getHitem().getCurrentPos(); 
		documentView.goToPage(currIndex);
		if (currIndex == 0)
		{
			// For page 0 the status panel refresh is queued on the view's message queue, so it
			// runs after onCreate returns.
			documentView.post(new Runnable()
			{
				@Override
				public void run() 
				{
					updateStatusPanel();
				}
			});
		}
			
		documentView.showDocument();
	}

	// Maps the progress ratio (0..1) onto a page index and jumps there.
	protected void onMoveProgressEvent(MoveProgressEvent event) 
	{
		int pagesCount = decodeService.getPageCount();
		// Example: ratio 0.5 with 11 pages gives round(0.5*10)=5, and ratio 1 gives the last
		// index, 10. With zero pages no index can pass the bound check.
		int currPage = Math.round(event.getRatio() * (pagesCount - 1));
		if (currPage >= 0 && currPage < pagesCount)
		{
			documentView.goToPage(currPage);
		}
	}	

	@Override
	public void decodingProgressChanged(final int currentlyDecoding)
	{
		// Zero means no pages are still decoding, so the view is redrawn and progress is shown.
		// Otherwise the screen is kept awake briefly and the processing text is shown.
		if (currentlyDecoding == 0)
		{
			documentView.postInvalidate();
			updateStatusPanel();
		}
		else
		{
			TheApp.acquireWakeLock(WAKE_LOCK_TIMEOUT);
			updateStatusPanel(TheApp.RM().get_string_fmt_processing_page());
		}
	}

	@Override
	public void currentPageChanged(int pageIndex)
	{
		saveCurrentPage(pageIndex);
	}

	private void setWindowTitle()
	{
		final String docName = getIntent().getData().getLastPathSegment();
		getWindow().setTitle(docName);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		setWindowTitle();
	}

	private void initDecodeService()
	{
		if (decodeService == null)
		{
			decodeService = createDecodeService();
		}
	}

	protected abstract DecodeService createDecodeService();

	protected void updateStatusPanel()
	{
		UpdateStatusProgressEvent event = new UpdateStatusProgressEvent(getHitem());
		BusProvider.post(event);
	}
	
	private void updateStatusPanel(int id)
	{
		UpdateStatusTextEvent event = new UpdateStatusTextEvent(getResources().getString(id));
		BusProvider.post(event);
	}
	
	@Override
	protected void onDestroy()
	{
		// Recycles the service before destroying the view; the null checks cover fields that were
		// never assigned.
		if (decodeService != null)
		{
			decodeService.recycle();
		}
		decodeService = null;

		if (documentView != null)
		{
			documentView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void goToPage(int pageIndex)
	{
		if (pageIndex >= 0 && pageIndex < decodeService.getPageCount())
		{
			documentView.goToPage(pageIndex);
		}
	}

	@Override
	protected void toggleBookmark()
	{
		documentView.toggleBookmark();		
	}

}
