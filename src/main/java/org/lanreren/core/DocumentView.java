/*
 * Displays one decoded page bitmap, fitted to the view, multiplied by the current zoom and
 * centred. A page change from goToPage or a tap updates the page model and the bookmark indicator,
 * then asks the DecodeService for a bitmap at the new size; zoom and size changes ask again.
 * Nothing is requested until showDocument has run and the view has a size, so the service must be
 * set by then. Each request raises the progress count, and its callback lowers it again.
 */
package org.lanreren.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ui.Bookmarker;
import com.mitabex.ebookengine.ui.brightness.BrightnessCoordinator;

import org.lanreren.core.events.ZoomListener;
import org.lanreren.core.models.CurrentPageModel;
import org.lanreren.core.models.DecodingProgressModel;
import org.lanreren.core.models.ZoomModel;

import java.io.File;

/**
 * Shows one page of the document at a time, fitted into the view and scaled by the zoom. A tap
 * on the right half turns to the next page, on the left half to the previous one; a vertical drag
 * at the left edge changes the brightness.
 */
public class DocumentView extends View implements ZoomListener
{
	private final Activity activity;
	private final ZoomModel zoomModel;
	private final DecodingProgressModel progressModel;
	private final CurrentPageModel currentPageModel;
	private final HistoryItem hitem;
	private final File hitemFile;
	private final Bookmarker bookmarker;
	private final BrightnessCoordinator brightnessCoordinator;

	/**
	 * Null until setDecodeService is called. decodeCurrentPage uses it without a null check once
	 * the view is shown and sized, while taps are ignored as long as it is null.
	 */
	private DecodeService decodeService;
	private int currentPage = 0;
	/**
	 * Owned by this view: a bitmap it replaces is recycled first, and onDestroy recycles and
	 * clears it.
	 */
	private Bitmap pageBitmap;
	private boolean isShown = false;
	private boolean isDestroyed = false;

	public DocumentView(Activity activity, ZoomModel zoomModel, DecodingProgressModel progressModel,
			CurrentPageModel currentPageModel, HistoryItem hitem, File hitemFile,
			Bookmarker bookmarker, View additionalBrightnessView)
	{
		super(activity);
		this.activity = activity;
		this.zoomModel = zoomModel;
		this.progressModel = progressModel;
		this.currentPageModel = currentPageModel;
		this.hitem = hitem;
		this.hitemFile = hitemFile;
		this.bookmarker = bookmarker;
		this.brightnessCoordinator = new BrightnessCoordinator(activity, this, additionalBrightnessView)
		{
			@Override
			public void cancelLongTouch()
			{
			}
		};
		setBackgroundColor(Color.WHITE);
	}

	public void setDecodeService(DecodeService decodeService)
	{
		this.decodeService = decodeService;
	}

	public void goToPage(int pageIndex)
	{
		currentPage = pageIndex;
		currentPageModel.setCurrentPageIndex(pageIndex);
		updateBookmark();
		decodeCurrentPage();
	}

	public void showDocument()
	{
		isShown = true;
		decodeCurrentPage();
	}

	public void onDestroy()
	{
		isDestroyed = true;
		brightnessCoordinator.resetBrightness(activity);
		if (pageBitmap != null)
		{
			pageBitmap.recycle();
			pageBitmap = null;
		}
	}

	public void toggleBookmark()
	{
		if (hitem.hasBookmarkAt(currentPage))
		{
			hitem.deleteBookmark(hitem);
		}
		else
		{
			// A bookmark is a copy of the history item with its name cleared.
			HistoryItem copy = hitem.copy();
			copy.setName("");
			hitem.addBookmark(copy);
		}
		hitem.store(hitemFile);
		updateBookmark();
	}

	@Override
	public void zoomChanged(float newZoom, float oldZoom)
	{
		decodeCurrentPage();
	}

	private void updateBookmark()
	{
		if (bookmarker != null)
		{
			bookmarker.setBookmarkState(false, hitem.hasBookmarkAt(currentPage), false, false);
		}
	}

	/**
	 * Asks for the current page at the size it is drawn; nothing is asked before the document is
	 * shown and the view has a size.
	 */
	private void decodeCurrentPage()
	{
		// Returning here drops requests made before showDocument or before layout; showDocument
		// and onSizeChanged request again later.
		if (!isShown || isDestroyed || getWidth() == 0 || getHeight() == 0
				|| currentPage < 0 || currentPage >= decodeService.getPageCount())
		{
			return;
		}
		final int pageWidth = decodeService.getPageWidth(currentPage);
		final int pageHeight = decodeService.getPageHeight(currentPage);
		// The smaller ratio keeps the whole page inside the view. A 1080×1920 view and a 600×800
		// page give min(1.8, 2.4) = 1.8, so zoom 1 asks for 1080×1440 and zoom 2 asks for
		// 2160×2880.
		final float scale = Math.min((float) getWidth() / pageWidth, (float) getHeight() / pageHeight) * zoomModel.getZoom();
		// Keeps each side at least 1 pixel, even when a very small scale rounds to 0.
		final int width = Math.max(1, Math.round(pageWidth * scale));
		final int height = Math.max(1, Math.round(pageHeight * scale));

		progressModel.increase();
		decodeService.decodePage(currentPage, width, height, new DecodeService.DecodeCallback()
		{
			@Override
			public void decodeComplete(int pageIndex, Bitmap bitmap)
			{
				// A result for a page that is no longer current, or one arriving after onDestroy,
				// is recycled instead of shown. The progress count is lowered in either case.
				if (isDestroyed || pageIndex != currentPage)
				{
					bitmap.recycle();
				}
				else
				{
					if (pageBitmap != null)
					{
						pageBitmap.recycle();
					}
					pageBitmap = bitmap;
					invalidate();
				}
				progressModel.decrease();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		decodeCurrentPage();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (pageBitmap != null)
		{
			// Centres the bitmap. When zoom makes it larger than the view, the offsets go
			// negative: a 2160-wide bitmap in a 1080-wide view starts at x = -540, so the middle
			// of the page is shown.
			canvas.drawBitmap(pageBitmap, (getWidth() - pageBitmap.getWidth()) / 2f, (getHeight() - pageBitmap.getHeight()) / 2f, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (brightnessCoordinator.onTouchBrightness(activity, event.getX(), event.getY(), event.getAction(), getWidth(), getHeight()))
		{
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && decodeService != null)
		{
			// The right half, including the exact middle, goes forward. A target out of range,
			// such as a right tap on the last page, is dropped by the next check.
			int pageIndex = event.getX() >= getWidth() / 2 ? currentPage + 1 : currentPage - 1;
			if (pageIndex >= 0 && pageIndex < decodeService.getPageCount())
			{
				goToPage(pageIndex);
			}
		}
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming to this view, so its ACTION_UP arrives.
		return true;
	}
}
