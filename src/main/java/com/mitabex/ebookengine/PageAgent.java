/*
 * Supplies page bitmaps and active-area (tap target) lookups to the reader through one of two
 * interchangeable strategies. setEBook installs the normal strategy, which renders synchronously
 * and returns results at once. setPageReadyListener installs the prerender strategy, which only
 * queues requests and returns null. In prerender mode the caller later passes each rendered page
 * to putReadyPage, which draws it with the native renderer. The strategy then posts the bitmap and
 * any due active-area result to the listener via a Handler. All public entry points are
 * synchronized on the agent, which serializes access to the strategy's queues. One of the two
 * setters must be called before any delegating method, since they all dereference m_exStrategy.
 */
package com.mitabex.ebookengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CancellationException;

public class PageAgent {
	
	/**
	 * Lazily loaded placeholders shared by all agents; only one of the two is kept at a time,
	 * depending on the last mode drawn.
	 */
	private static Drawable sandglass;
	private static Drawable sandglass_night;
	
	public static final int INVALID_PAGE_NUMBER = -1;
	private IOrderExtractionStrategy m_exStrategy;
	private boolean m_cancelled = false;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the PageAgent, so
	 * posted listener callbacks run on that thread.
	 */
	private Handler m_handler = new Handler();

	public interface IOrderReadyListener {
		void onPageReady(int pageNumber, Bitmap pageBmp);
		void onActiveAreaActionReady(ActiveAreaAction aaAction);
		void showBusyDialog();
	}

	private boolean isNightMode;

	private interface IOrderExtractionStrategy {
		Bitmap extractPage(int pageNumber);		// Normal returns bmp; prerender returns null.
		ActiveAreaAction checkForActiveArea(int pageNumber, int x, int y, int tolerance, ActiveAreaActionFactory action, Runnable postProcessIfFail);
		boolean getBackgroundInReader();
		void drawPage(Bitmap bitmap, int pageNumber);

		// Prerender specific methods
		void processPendingActiveAreaCheck(int pageNumber);
		void putReadyPage(int pageNumber, Bitmap pageBmp);
		int getNextPendingPage(); // returns next pending page number or INVALID_PAGE_NUMBER in case there're no such pages
		void putReadyActiveArea(ActiveAreaAction aa, Runnable postProcessIfFail);
	}

	// Normal Strategy. Any order will result in real work.
	private class NormalExtractionStrategy implements IOrderExtractionStrategy {
		private EBook m_book;

		public NormalExtractionStrategy(EBook book) {
			m_book = book;
		}

		public Bitmap extractPage(int pageNumber) {
			Bitmap out = null;
			try {
				// The padding is added on both sides, e.g. a 600x800 page with 20 horizontal and
				// 30 vertical padding gives a 640x860 bitmap.
				int width = m_book.getPageWidth() + m_book.getHorPadding() * 2;
				int height = m_book.getPageHeight() + m_book.getVertPadding() * 2;

				// Zero size means the book has no layout yet; null is returned without allocating.
				if (width == 0 || height == 0) {
					return out;
				}

				out = Bitmap.createBitmap(width, height, TheApp.getSafeBitmapConfig());
	
				Canvas canvasGoodLooking = new Canvas(out);
	
				if (isNightMode) {
					canvasGoodLooking.drawColor(Color.BLACK);
				}
				else if (getBackgroundInReader()) {
					TheApp.DrawBackground(canvasGoodLooking, width, height);
				}
				else {
					canvasGoodLooking.drawColor(Color.WHITE);
				}
	
				drawPage(out, pageNumber);
			}
			catch (OutOfMemoryError e) {
				Log_debug.e("NormalExtractionStrategy", "OutOfMemoryError " + e.toString());
				e.printStackTrace();
				MemoryUtils.gcAfterOOM();
			}

			return out;
		}

		public ActiveAreaAction checkForActiveArea(int pageNumber, int x, int y, int tolerance, ActiveAreaActionFactory aaFactory, Runnable postProcessIfFail)
		{
			HashMap<String, Object> aaInfo = new HashMap<String, Object>();
			// The returned int indexes ActiveAreaAction.Type.values(), and aaInfo is passed to the
			// factory along with that type.
			int aaType = NativeIface.findActiveArea(pageNumber, x, y, tolerance, aaInfo);
			return aaFactory.create(ActiveAreaAction.Type.values()[aaType], aaInfo);
		}

		@Override
		public boolean getBackgroundInReader() {
			return m_book.getBackgroundInReader();
		}

		@Override
		public void drawPage(Bitmap bitmap, int pageNumber) {
			m_book.drawPage(bitmap, pageNumber, isNightMode);
		}

		@Override
		public int getNextPendingPage() {
			return INVALID_PAGE_NUMBER;
		}

		@Override
		public void processPendingActiveAreaCheck(int pageNumber) {
			// Nothing to do here. In Normal mode we handle all requests
		}

		@Override
		public void putReadyPage(int pageNumber, Bitmap pageBmp) {
			// Nothing to do here. In Normal mode we handle all requests
		}

		@Override
		public void putReadyActiveArea(ActiveAreaAction aa, Runnable postProcessIfFail) {
			// Nothing to do here. In Normal mode we handle all requests
		}
	}

	/**
	 * To be able to process this request later we save all it's params
	 */
	public static class ActiveAreaCheck {
		/**
		 * singleTap is set to 1 by every call that the prerender strategy makes.
		 */
		public int pageNumber;
		public int x;
		public int y;
		public int tolerance;
		public int singleTap;
		public ActiveAreaActionFactory aaFactory;
		public Runnable mPostProcessIfFail;

		public ActiveAreaCheck(int pageNumber, int x, int y, int tolerance, int singleTap, ActiveAreaActionFactory aaFactory, Runnable postProcessIfFail) {
			this.pageNumber = pageNumber;
			this.x = x;
			this.y = y;
			this.tolerance = tolerance;
			this.singleTap = singleTap;
			this.aaFactory = aaFactory;
			this.mPostProcessIfFail = postProcessIfFail;
		}
	}

	// Prerender strategy. Only expected pages will result in actual work.
	private class PrerenderExtractionStrategy implements IOrderExtractionStrategy {
		private IOrderReadyListener m_orderReadyListener;
		/**
		 * Pages ordered but not yet handed out by getNextPendingPage, in FIFO order.
		 */
		private Queue<Integer> m_pendingPages = new LinkedList<Integer>();
		private Queue<ActiveAreaCheck> m_pendingActiveAreaChecks = new LinkedList<ActiveAreaCheck>();

		/**
		 * The check currently waiting for its page; the queue is only polled once this has been
		 * processed.
		 */
		private ActiveAreaCheck m_pendingAACheck;



		/**
		 * The book argument is accepted but not stored.
		 */
		public PrerenderExtractionStrategy(IOrderReadyListener orderReadyListener, EBook book) {
			m_orderReadyListener = orderReadyListener;
		}

		/**
		 * Queues the page natively and as pending; the bitmap arrives later through putReadyPage.
		 * Always returns null.
		 */
		public Bitmap extractPage(int pageNumber) {
			m_pendingPages.offer(pageNumber);
			NativeIface.orderPage(pageNumber);
			if (TheApp.isLowMemoryNow()) {
				m_orderReadyListener.showBusyDialog();
			}
			return null;
		}

		@Override
		public ActiveAreaAction checkForActiveArea(int pageNumber, int x, int y, int tolerance, ActiveAreaActionFactory aaFactory, Runnable postProcessIfFail)
		{
			// Queue request and all params that are needed to process later when necessary page is ready
			m_pendingActiveAreaChecks.offer(new ActiveAreaCheck(pageNumber, x, y, tolerance,
					1, aaFactory, postProcessIfFail));
			return null;
		}

		@Override
		public boolean getBackgroundInReader() {
			// Reads the setting from a new BookViewSettings each time instead of from the book.
			return new BookViewSettings().getBackgroundInReader();
		}

		@Override
		public void drawPage(Bitmap bitmap, int pageNumber) {
			drawSandglass(bitmap, isNightMode, getBackgroundInReader());
		}

		@Override
		public int getNextPendingPage() {
			Integer pageNumber = m_pendingPages.poll();
			return pageNumber == null ? INVALID_PAGE_NUMBER : pageNumber;
		}

		@Override
		public void processPendingActiveAreaCheck(int pageNumber) {

			// If previous request is already processed but next one from queue is not yet ready for processing..
			if (m_pendingAACheck == null) {
				// ..then retrieve next one from queue..
				m_pendingAACheck = m_pendingActiveAreaChecks.poll();
			}

			// ..and check if it's page is ready now.
			if (m_pendingAACheck != null &&
					pageNumber >= m_pendingAACheck.pageNumber) {

				// Process it just as it is processed in normal mode

				HashMap<String, Object> aaInfo = new HashMap<String, Object>();
				int aaType = NativeIface.findActiveArea(m_pendingAACheck.pageNumber, m_pendingAACheck.x, m_pendingAACheck.y, m_pendingAACheck.tolerance, aaInfo);
				ActiveAreaAction result = m_pendingAACheck.aaFactory.create(ActiveAreaAction.Type.values()[aaType], aaInfo);
				putReadyActiveArea(result, m_pendingAACheck.mPostProcessIfFail);
				m_pendingAACheck = null;
			}
		}

		@Override
		public void putReadyPage(final int pageNumber, final Bitmap pageBmp) {
			// Posted, so the listener runs on the handler's thread after this call returns; the
			// active-area check below runs at once on the calling thread.
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					m_orderReadyListener.onPageReady(pageNumber, pageBmp);
				}
			});

			processPendingActiveAreaCheck(pageNumber);
		}

		@Override
		public void putReadyActiveArea(final ActiveAreaAction aa, final Runnable postProcessIfFail) {
			if (aa != null) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						m_orderReadyListener.onActiveAreaActionReady(aa);
					}
				});
			} else {
				// No active area found: fall back to non-AA processing
				m_handler.post(postProcessIfFail);
			}
		}
	}

	public PageAgent(boolean bNightMode) {
		isNightMode = bNightMode;
	}

	public void setNightMode(boolean bNightMode) {
		isNightMode = bNightMode;
	}

	public void drawPage(Bitmap bitmap, int pageNumber) {
		m_exStrategy.drawPage(bitmap, pageNumber);
	}

	/**
	 * Fills the bitmap with the mode's background and centres the sandglass, e.g. 800x1000 with a
	 * 64x64 icon gives bounds 368,468 to 432,532. A resource id of -1 means no icon is drawn.
	 */
	public static void drawSandglass(Bitmap bitmap, boolean isNightMode, boolean getBackgroundInReader) {
		try {
			Canvas canvas = new Canvas(bitmap);

			if (isNightMode) {
				if (PageAgent.sandglass_night == null && TheApp.RM().get_drawable_sandglass_night() != -1) {
					PageAgent.sandglass_night = TheApp.getStaticApplicationContext().getResources().getDrawable(TheApp.RM().get_drawable_sandglass_night());
				}
				// Dropping the other mode's cached drawable keeps only one loaded; switching modes
				// reloads it.
				PageAgent.sandglass = null;
				canvas.drawColor(Color.BLACK);
				if (PageAgent.sandglass_night != null) {
					PageAgent.sandglass_night.setBounds(
							bitmap.getWidth() / 2 - PageAgent.sandglass_night.getIntrinsicWidth() / 2,
							bitmap.getHeight() / 2 - PageAgent.sandglass_night.getIntrinsicHeight() / 2,
							bitmap.getWidth() / 2 + PageAgent.sandglass_night.getIntrinsicWidth() / 2,
							bitmap.getHeight() / 2 + PageAgent.sandglass_night.getIntrinsicHeight() / 2);
					PageAgent.sandglass_night.draw(canvas);
				}
			}
			else {
				if (PageAgent.sandglass == null && TheApp.RM().get_drawable_sandglass() != -1) {
					PageAgent.sandglass = TheApp.getStaticApplicationContext().getResources().getDrawable(TheApp.RM().get_drawable_sandglass());
				}
				PageAgent.sandglass_night = null;
				if (getBackgroundInReader) {
					TheApp.DrawBackground(canvas, bitmap.getWidth(), bitmap.getHeight());
				}
				else {
					canvas.drawColor(Color.WHITE);
				}
				if (PageAgent.sandglass != null) {
					PageAgent.sandglass.setBounds(
							bitmap.getWidth() / 2 - PageAgent.sandglass.getIntrinsicWidth() / 2,
							bitmap.getHeight() / 2 - PageAgent.sandglass.getIntrinsicHeight() / 2,
							bitmap.getWidth() / 2 + PageAgent.sandglass.getIntrinsicWidth() / 2,
							bitmap.getHeight() / 2 + PageAgent.sandglass.getIntrinsicHeight() / 2);
					PageAgent.sandglass.draw(canvas);
				}
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public boolean getBackgroundInReader() {
		return m_exStrategy.getBackgroundInReader();
	}

	/**
	 * Replaces any existing strategy, discarding its pending queues.
	 */
	public synchronized void setPageReadyListener(IOrderReadyListener listener, EBook book) {
		m_exStrategy = new PrerenderExtractionStrategy(listener, book);
	}
	public synchronized void setEBook(EBook book) {
		m_exStrategy = new NormalExtractionStrategy(book);
	}

	public synchronized Bitmap orderPage(int pageNumber) {
		return m_exStrategy.extractPage(pageNumber);
	}

	/**
	 * @return pending page number or INVALID_PAGE_NUMBER in case there are no such pages.
	 */
	public synchronized int getNextPendingPage() {
		return m_exStrategy.getNextPendingPage();
	}

	/**
	 * Called with a page that is ready to render; the bitmap is drawn here and then handed to the
	 * strategy, which posts it in prerender mode and ignores it in normal mode.
	 */
	public synchronized void putReadyPage(int pageNumber, int pageWidth, int pageHeight) {
		Bitmap pageBmp = null;

		try {
			// Create bitmap of stated in params destination size:

			pageBmp = Bitmap.createBitmap(pageWidth, pageHeight, TheApp.getSafeBitmapConfig());

			// and get pointer to the canvas of that bitmap:

			Canvas bmpCanvas = new Canvas(pageBmp);

			// Now clear edges of that bitmap with "current" colour/pattern to prevent displaying of trash outside the page:

			if (isNightMode) {
				bmpCanvas.drawColor(Color.BLACK);
			} else if (getBackgroundInReader()) {
					TheApp.DrawBackground(bmpCanvas, pageWidth, pageHeight);
			} else {
				bmpCanvas.drawColor(Color.WHITE);
			}

			// Now render page into bitmap...

			NativeIface.Draw(pageBmp, isNightMode ? 0xFF : 0, pageNumber, isNightMode ? 1 : 0);

		} catch (OutOfMemoryError e) {
			Log_debug.e("PutReadyPage", "OutOfMemoryError " + e.toString());
			e.printStackTrace();
			MemoryUtils.gcAfterOOM();
		}

		// Finally, place what we got on display:
		m_exStrategy.putReadyPage(pageNumber, pageBmp);
	}

	public synchronized ActiveAreaAction checkForActiveArea(int pageNumber,
			int x,
			int y,
			int tolerance,
			ActiveAreaActionFactory aaFactory,
			Runnable postProcessIfFail) {

		return m_exStrategy.checkForActiveArea(pageNumber, x, y, tolerance, aaFactory, postProcessIfFail);
	}

	public synchronized void putReadyActiveArea(ActiveAreaAction aaAction, Runnable postProcessIfFail) {
		m_exStrategy.putReadyActiveArea(aaAction, postProcessIfFail);
	}

	public synchronized void processPendingActiveAreaCheck(int pageNumber) {
		m_exStrategy.processPendingActiveAreaCheck(pageNumber);
	}

	/**
	 * The flag is never reset, so once cancelled every later throwIfCancelled call throws.
	 */
	public synchronized void cancel() {
		m_cancelled = true;
	}

	public synchronized void throwIfCancelled() {
		if (m_cancelled) {
			throw new CancellationException();
		}
	}
}
