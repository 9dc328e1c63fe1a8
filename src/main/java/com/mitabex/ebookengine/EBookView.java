/*
 * Shows an e-book as curling pages and ties the page flipper to the loaded book, the hosting
 * reader activity and the event bus. A BookLoadingTask loads the book in the background while a
 * polling thread reports native parsing progress. When loading finishes, m_book is set and several
 * getters switch from saved settings to the book's own values. The PageProvider asks PageAgent for
 * each rendered page and shows a sandglass image until the agent's ready callback swaps the real
 * bitmap into the waiting CurlPage through a ring of pending slots. Taps run active-area actions
 * for images, notes and links, long presses look up words for the dictionary popup, and
 * onResume/onPause drive a standby wake-lock timer.
 */
package com.mitabex.ebookengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.curl.CurlPage;
import com.mitabex.ebookengine.curl.CurlView;
import com.mitabex.ebookengine.dictionary.DictWindow;
import com.mitabex.ebookengine.dictionary.DictionaryFactory;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateParsingProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusFixedProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusTextEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.Bookmarker;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.ImageZoomViewer;
import com.mitabex.ebookengine.ui.InBookopsButtonPanel;
import com.mitabex.ebookengine.ui.InBookopsHistoryListView;
import com.mitabex.ebookengine.ui.NumberPicker;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.list.DictionariesListView;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.FontDialog;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.mitabex.ebookengine.utils.PagePropsDialog;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

/**
 * Implements IReaderView for the reader activity. The Context passed to every constructor must be
 * an EBReader, because init casts it and a different Context throws ClassCastException there.
 */
public class EBookView extends CurlView implements IReaderView {
	/**
	 * Vertical padding, in pixels, applied to the ScrollView inside the note and URL popups.
	 */
	private static final int NOTES_VERT_PADDING = 5;

	/**
	 * Horizontal padding, in pixels, applied to the same popup ScrollViews.
	 */
	private static final int NOTES_HOR_PADDING = 10;

	private static final String LOG_TAG = "EBookView";
	/**
	 * Only read when loading finishes: the book then opens at page 0 instead of the saved
	 * position. This check runs before the last-page check, so it wins when both flags are set.
	 */
	public void setFirstPageForced() {
		m_IsFirstPageForced = true;
	}
	/**
	 * Makes the loaded book open at its last index (page count minus one), unless the first-page
	 * flag is also set.
	 */
	public void setLastPageForced() {
		m_IsLastPageForced = true;
	}
	/**
	 * Weak reference to the hosting EBReader. onPostExecute and the popup actions return early
	 * when it has been cleared.
	 */
	protected WeakReference<EBReader> m_reader;
	/**
	 * Page provider handed to CurlView. Subclasses may supply their own through
	 * createPageProvider.
	 */
	protected EBookView.PageProvider m_pageCache;
	private DictWindow m_dictWindow;
	private Paint m_paint = new Paint();
	private Paint m_paint_transparent = new Paint();
	/**
	 * Draws an outline around the long-pressed word with a 2-pixel stroke and no fill.
	 */
	private Paint m_selRectPaint = new Paint();
	/**
	 * Word rectangles in content coordinates, with padding already subtracted. drawSelections
	 * shifts them back by the padding before drawing.
	 */
	private Rect m_selectedWordFirstPart;
	private Rect m_selectedWordLastPart;
	/**
	 * Page the selected rectangles belong to. drawSelections draws the outline only on a page with
	 * this index.
	 */
	private int m_selectedWordPageIndex;
	/**
	 * Pages left through internal hyperlinks. GotoPageAction pushes the origin page, and
	 * processBackButton pops it to return there.
	 */
	private Stack<Integer> m_hlinkPagesStack = new Stack<Integer>();
	private ActiveAreaActionFactory m_aaFactory;
	protected EBook m_book;
	protected PageAgent m_pageAgent;
	/**
	 * Page-turn animation length in milliseconds when animation is enabled.
	 * getAnimationDurationTime returns 0 otherwise.
	 */
	private final int mAnimationDurationTime = 700;
	/**
	 * Current page tracked while no book is loaded. After loading it becomes the start page when
	 * the history item has no saved position.
	 */
	private int m_fakeCurrentPage = 0;
	private final static int MAX_CACHED_PAGES_COUNT = 3;
	/**
	 * Upper limit on search input length, enforced by a LengthFilter in showSearchDialog.
	 */
	private final static int MAX_SEARCH_STRING_LENGTH = 80;
	private boolean m_IsFirstPageForced = false;
	private boolean m_IsLastPageForced = false;
	private Bookmarker mBookMarker = null;
	public void setBookmarker(Bookmarker bookmarker) {
		this.mBookMarker = bookmarker;
	}
	/**
	 * Set on the first rendered frame, so OnFinishInit is posted only once.
	 */
	private boolean isOnFinishInitSend = false;

	/**
	 * Posts OnFinishInit 500 ms after the first frame on the view's handler. The flag is set
	 * before posting, so later frames never post again. The listener is read when the Runnable
	 * runs, so a listener set within those 500 ms still receives the call.
	 */
	@Override
	public void onDrawFrame() {
		super.onDrawFrame();
		if (!isOnFinishInitSend) {
			isOnFinishInitSend = true;
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mOnTouchListener != null) {
						mOnTouchListener.OnFinishInit();
					}
				}
			}, 500);
		}
	}

    public EBookView(Context context) {
        super(context);
        init(context);
    }

    public EBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

	public EBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}	

    /**
     * Shared by all three constructors, and the order of its steps matters. The pending-slot
     * indexes are filled with Integer.MIN_VALUE first, because zero-filled slots would otherwise
     * match page 0. PageAgent is created before the page provider, because the provider orders
     * bitmaps from it. The agent starts with a null book and receives the real one later through
     * setEBook.
     */
    private void init(Context context)
    {
		m_reader = new WeakReference<EBReader>((EBReader)context);

		m_paint.setAntiAlias(true);
		// Alpha 150 of 255 makes this paint partly see-through.
		m_paint_transparent.setAlpha(150);

		m_selRectPaint.setStrokeWidth(2);
		m_selRectPaint.setStyle(Paint.Style.STROKE);

		// Marks every pending slot as empty. No real page index equals Integer.MIN_VALUE.
		for (int i = 0; i < mPangingIndexes.length; i++) {
			mPangingIndexes[i] = Integer.MIN_VALUE;
		}

		m_aaFactory = new ActiveAreaFactory();
		
		
		m_pageAgent = new PageAgent(getNightMode());
		// The agent calls onPageReady when a page finishes rendering. The bitmap goes to every
		// CurlPage still waiting for that index. getPandingPage returns at most two such pages,
		// and the second one receives Bitmap.createBitmap(bitmap) rather than the same reference.
		m_pageAgent.setPageReadyListener(new PageAgent.IOrderReadyListener() {

			@Override
			public void onPageReady(int pageIndex, Bitmap bitmap) {
				if (bitmap == null)
					return;//поменяли настройки в процессе рисования
				// getPandingPage clears the slots it returns, so a second ready call for the same
				// index finds no pages to update.
				CurlPage[] pages = getPandingPage(pageIndex);
				if (pages[0] != null) {
					updatePageByBitmap(pages[0], pageIndex, bitmap);
				}
				if (pages[1] != null) {
					updatePageByBitmap(pages[1], pageIndex, Bitmap.createBitmap(bitmap));
				}
				requestRender();
			}

			@Override
			public void onActiveAreaActionReady(ActiveAreaAction action) {
				if (action != null)
					action.exec();
			}

			// Here the busy-dialog callback only triggers a garbage collection; no dialog is
			// shown.
			@Override
			public void showBusyDialog() {
				MemoryUtils.gc();
			}			
		}, m_book);
		// Overridable factory. It must run after m_pageAgent is set, because the provider's get()
		// calls the agent.
		m_pageCache = createPageProvider();
		m_dictWindow = DictWindow.create(this);
		setPageProvider(m_pageCache);
		setSizeChangedObserver(new SizeChangedObserver());
		updateCurrentPage();

		// Converts the setting from minutes to milliseconds with long arithmetic: 5 minutes gives
		// 5 * 60 * 1000 = 300000 ms.
		mStandbyMilisecs = (new GeneralSettings().getAutoStandbyMinutes()) * 60L * 1000L;

		updateCurlSound();
    }

    protected EBookView.PageProvider createPageProvider() {
		return new PageProvider();
	}
	
	/**
	 * Time of the last touch or resume, in milliseconds. WakeLockTimer measures idle time from it.
	 */
	private long mLastTouch;
	private long mStandbyMilisecs = 0L;
	
	/**
	 * The task, timer and wake lock are changed only while holding this view's monitor: in the
	 * synchronized start and stop methods and in WakeLockTimer.run.
	 */
	private TimerTask taskAutoStandby = null;
	private Timer mStandbyTimer = null;
	private PowerManager.WakeLock mStandbyWakeLock = null;
	
	/**
	 * Acquires the screen wake lock only if none is held, then schedules a check after the full
	 * standby period. One Timer is reused until stopStandbyLock cancels it.
	 */
	private synchronized void startStandbyLock() {
		Log_debug.i("WakeLock", "startStandbyLock");
		if (mStandbyWakeLock == null) {
			mStandbyWakeLock = ((PowerManager)(getContext().getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.mitabex.ebookengine.WakeLockStandby");
			mStandbyWakeLock.acquire();
			Log_debug.i("WakeLock", "acquire");
		}
		long delay = mStandbyMilisecs;
		
		// Replacing taskAutoStandby makes any earlier WakeLockTimer still scheduled return without
		// acting, because run() checks its own identity. With a standby period of 0, the first
		// check finds under one second left and releases the lock at once.
		taskAutoStandby = new WakeLockTimer();

		if (mStandbyTimer == null)
			mStandbyTimer = new Timer();
		mStandbyTimer.schedule(taskAutoStandby, delay);
	}
	
	/**
	 * Each run compares the standby period with the time since the last touch. Example: a 300000
	 * ms period with a touch 120000 ms ago leaves timeToWait = 180000, so a new task is scheduled
	 * for that long. When less than 1000 ms remain, the lock is released.
	 */
	private class WakeLockTimer extends TimerTask {
		
		@Override
		public void run() {
			// Uses the same monitor as the synchronized start and stop methods, so the identity
			// check and the rescheduling cannot interleave with them.
			synchronized (EBookView.this) {
				if (taskAutoStandby != this)
					return;
				long timeAfterTouch = System.currentTimeMillis() - mLastTouch;
				Log_debug.i("WakeLock", "timer timeAfterTouch=" + timeAfterTouch);
				long timeToWait = mStandbyMilisecs - timeAfterTouch; 
				if (timeToWait < 1000) {
					Log_debug.i("WakeLock", "timer stopStandbyLock");
					stopStandbyLock();
				} else {
					Log_debug.i("WakeLock", "timer schedule(" + timeToWait + ")");
					taskAutoStandby = new WakeLockTimer();
					// The timer is non-null here: stopStandbyLock nulls taskAutoStandby together
					// with the timer under the same lock, so a task that passes the identity check
					// still has its timer.
					mStandbyTimer.schedule(taskAutoStandby, timeToWait);
				}
			}
		}
	}
	
	/**
	 * Cancels the scheduled task and its Timer. The lock is nulled after release, so the next
	 * startStandbyLock acquires a fresh one.
	 */
	private synchronized void stopStandbyLock() {
		Log_debug.i("WakeLock", "stopStandbyLock");
		if (taskAutoStandby != null)
			taskAutoStandby.cancel();
		taskAutoStandby = null;
		// A cancelled Timer cannot schedule again. Nulling it makes startStandbyLock create a new
		// one.
		if (mStandbyTimer != null) {
			mStandbyTimer.cancel();
			mStandbyTimer = null;
		}
		
		if (mStandbyWakeLock != null) {
			mStandbyWakeLock.release();
			mStandbyWakeLock = null;
		}
	}
	
	/**
	 * Landscape with the two-pages setting uses view mode 2; anything else uses mode 1. Margins
	 * are zero in both cases.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {

		@Override
		public void onSizeChanged(int w, int h) {
			if (w > h && (new BookViewSettings()).isTwoPagesInLandscape()) {
				// two pages side by side
				setViewMode(2);
				setMargins(0f, 0f, 0f, 0f);
			}
			else {
				// single page
				setViewMode(1);
				setMargins(0f, 0f, 0f, 0f);
			}
		}
		
	}

	/**
	 * Gesture hooks that return false, so they never consume an event.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	protected IReaderView.OnTouchListener mOnTouchListener = null;
	public void setOnTouchListener(IReaderView.OnTouchListener listener) {
		mOnTouchListener = listener;
	}
	
	/**
	 * Every touch records mLastTouch for the standby timer and clears highlighted paragraphs, and
	 * a down event closes the dictionary popup. The listener sees the raw coordinates and action
	 * first. When it returns true, CurlView's curl handling never receives the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent eventNative) {
		mLastTouch = System.currentTimeMillis();
		Log_debug.i("WakeLock", "onTouch");

		if (m_book != null)
			m_book.clearSelectedParagraphs();
		if (eventNative.getAction() == MotionEvent.ACTION_DOWN) {
			if (m_dictWindow != null)
				m_dictWindow.dismiss();
		}
        if (mOnTouchListener != null) {
        	float x = eventNative.getX();
			float y = eventNative.getY();
			int action = eventNative.getAction();
			if (mOnTouchListener.OnTouch(x, y, action))
				return true;
		}
		return super.onTouch(v, eventNative);
	}
	
	/**
	 * Forwards a touch that CurlView did not use for turning a page to the listener.
	 */
	@Override
	protected void OnEmptyTouch() {
		if (mOnTouchListener != null) {
			mOnTouchListener.OnEmptyTouch();
		}
	}
	

	/**
	 * Reopens the book, resets mLastTouch so the first standby check counts from resume, and
	 * restarts the wake lock and its timer. It then rebuilds and redraws the pages. The status bar
	 * is shown only when configured to start open.
	 */
	public void onResume() {
		super.onResume();
		Log_debug.i("WakeLock", "onResume");
		if (m_book != null) {
			m_book.open();
		}
		mLastTouch = System.currentTimeMillis();
		if (TheApp.RM().isStartWithOpenStatusBar()) {
			statusPanel.setVisibility(View.VISIBLE);
		}
		if (mOnTouchListener != null) {
			mOnTouchListener.OnStartStatusBarTimer();
		}
		startStandbyLock();
		updatePages();
		requestRender();
	}

	/**
	 * Closes the book and releases the standby wake lock together with its timer. onResume
	 * acquires them again.
	 */
	public void onPause() {
		super.onPause();
		Log_debug.i("WakeLock", "onPause");
		if (m_book != null) {
			m_book.close();
		}
		stopStandbyLock();
	}

	/**
	 * Returns the book's page once it is loaded, and the tracked fallback page before that.
	 */
	protected int getCurrentPage()
	{
		if (m_book == null)
			return m_fakeCurrentPage;
		else
			return m_book.getCurrentPage();
	}
	
	/**
	 * Records the page in the model without moving the curl view. Without a book, negative values
	 * are clamped to 0, so -3 is stored as 0. With a book, the page count is passed along with the
	 * page. The status panel is refreshed in both cases.
	 */
	private void setCurrentPageInBook(int page) {
		if (m_book == null) {
			m_fakeCurrentPage = Math.max(0, page);
		}
		else {
			m_book.setCurrentPage(page, getPagesCount());
		}		
		updateStatusPanel();
	}
	
	/**
	 * Full navigation: the model page, the curl index and the rendered pages are updated in that
	 * order.
	 */
	private void setCurrentPage(int pageNum) {
		setCurrentPageInBook(pageNum);
		setCurrentIndex(pageNum);
		updateCurrentPage();
	}	
	
	/**
	 * Variant used while loading. It updates the bookmark icon and posts a text message from a
	 * resource id. With no book, setBookmarkState gets true as its first argument and false for
	 * the bookmark.
	 */
	private void updateStatusPanel(int cmdResID) {
		if (mBookMarker != null)
			mBookMarker.setBookmarkState(m_book == null, m_book == null ? false : m_book.hasBookmarkAt(getCurrentPage()), getBackgroundInReader(), getNightMode());
		BusProvider.post(new UpdateStatusTextEvent(getResources().getString(cmdResID)));
	}
	/**
	 * Does nothing until a book is loaded. It then posts two bus events: one built from the book's
	 * file name, and one with that event's title plus the current page and the page count. A
	 * NullPointerException while building them ends reading through exitBook, unless the activity
	 * reference is already cleared.
	 */
	protected void updateStatusPanel() {
		if (m_book != null) {
			if (mBookMarker != null)
				mBookMarker.setBookmarkState(m_book == null, m_book == null ? false : m_book.hasBookmarkAt(getCurrentPage()), getBackgroundInReader(), getNightMode());
			try {
				UpdateStatusProgressEvent progressEvent = new UpdateStatusProgressEvent(m_book.getBookFilename());
				BusProvider.post(progressEvent);
				BusProvider.post(new UpdateStatusFixedProgressEvent(progressEvent.getTitle(), getCurrentPage(), getPagesCount()));
			} catch (NullPointerException npe) {
			     /* Something went wrong... */
				if (m_reader.get() == null) {
					return;   /* Something went wrong... */
				}
				exitBook();
			}
		}
	}
	
	/**
	 * Asks the hosting reader to finish. Subclasses may override it.
	 */
	protected void exitBook() {
		m_reader.get().doFinish();
	}

	/**
	 * Refreshes the status panel once the meta-info queue reports it is empty.
	 */
	@Subscribe
	public void onMetaInfoQueueState(MetaInfoQueueStateEvent event) {
		if (event.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY) {
			updateStatusPanel();
		}
	}

	/**
	 * Turns view coordinates into content coordinates by subtracting padding, then searches within
	 * one twentieth of the shorter view side. On a 720x1280 view that is 720 / 20 = 36 pixels. A
	 * found word's page and rectangles are kept for drawSelections, the dictionary popup is shown
	 * next to it, and the pages are redrawn with the outline.
	 */
	@Override
	public void onLongPress(int pageIndex, int X, int Y) {
		if (m_book == null)
			return;
		int horPadding = getHorPadding();
		int vertPadding = getVertPadding();

		int x = X - horPadding;
		int y = Y - vertPadding;
		
		float sensRatio = getWidth() > getHeight() ? getHeight() : getWidth();
		float senseRadius = sensRatio / 20;
		
		String word = m_book.checkForWord(pageIndex, x, y, (int)senseRadius);
		if (word != null) {
			m_selectedWordPageIndex = pageIndex;
			m_selectedWordFirstPart = m_book.getWordFirstPart(pageIndex, x, y, (int)senseRadius);
			m_selectedWordLastPart = m_book.getWordLastPart(pageIndex, x, y, (int)senseRadius);
			boolean isOnePage = isOnePage();
			m_dictWindow.showWord(word, m_selectedWordFirstPart, m_selectedWordLastPart, isOnePage, isLeftPage(pageIndex));
			m_pageCache.clear();
			updateCurrentPage();
		}
	}

	/**
	 * These three values come from the book once it is loaded, and from saved settings before
	 * that.
	 */
	private int getHorPadding() {return m_book == null ? new BookViewSettings().getHorPadding() : m_book.getHorPadding();}
	private int getVertPadding() {return m_book == null ? new BookViewSettings().getVertPadding() : m_book.getVertPadding();}
	private int getLineInterval() {return m_book == null ? new BookViewSettings().getLineInterval() : m_book.getLineInterval();}
	
	/**
	 * Hit radius is one tenth of the shorter view side, twice the long-press radius: 720 / 10 = 72
	 * pixels. Before loading, with tap-to-turn on, runOnEmptyHit is handed to the agent to run on
	 * a miss. After loading, it runs here when no action is found. Returns true only when an
	 * action ran.
	 */
	@Override
	public boolean onSingleTapUp(int pageNumber, int x, int y, Runnable runOnEmptyHit)
	{
		Log_debug.i("EBookView.onSingleTapUp", "begin");
		int content_x = x - getHorPadding();
		int content_y = y - getVertPadding();

		float sensRatio = getWidth() > getHeight() ? getHeight() : getWidth();
		float senseRadius = sensRatio / 10;

		Runnable runOnAreaMiss = m_book == null && isTapTurnsPage() ? runOnEmptyHit : null;
		ActiveAreaAction action = m_pageAgent.checkForActiveArea(pageNumber, content_x, content_y, (int)senseRadius , m_aaFactory, runOnAreaMiss);
		if (action != null) {
			Log_debug.i("EBookView.onSingleTapUp", "exec");
			action.exec();
			return true;
		}
		else {
			if (m_book != null && isTapTurnsPage()) {
				runOnEmptyHit.run();
			}
		}

		return false;
	}

	/**
	 * True once BookLoadingTask has stored the loaded book.
	 */
	public boolean parsingIsComplete() {
		return (m_book != null);
	}

	/**
	 * Every back press stops the progress thread and cancels loading without interrupting it. The
	 * zoom viewer then gets the first chance to consume the press, and the hyperlink stack the
	 * next. Returns false when neither consumed it, so the caller handles back itself.
	 */
	public boolean processBackButton() {

		if (mProgressTask != null) {
			mProgressTask.interrupt();
		}

		if (mBookLoadingTask != null)
			mBookLoadingTask.cancel(false);
		
		if (mImageZoomViewer != null && mImageZoomViewer.processBackButton()) {
			return true;
		}

		boolean processed = !m_hlinkPagesStack.isEmpty();
		if (processed)
			setCurrentPage(m_hlinkPagesStack.pop());
		return processed;
	}
	
	private BookLoadingTask mBookLoadingTask;
	private Thread mProgressTask;

	/**
	 * Teardown order: view resources, agent work, the standby wake lock, the loading threads, then
	 * the temp directory. An IOException while cleaning the directory is ignored.
	 */
	@Override
	public void closeAll() {

		recycle();
		m_pageAgent.cancel();
		stopStandbyLock();
		if (mProgressTask != null) {
			mProgressTask.interrupt();
		}

		if (mBookLoadingTask != null)
			mBookLoadingTask.cancel(false);

		try {
			FileUtils.cleanDirectory(TheApp.getTempDir());
		} catch (IOException e) {
			// ignored
		}		
	}
	
	/**
	 * Moves both the model and the curl index to the entry's page.
	 */
	@Override
	public void onTocItemSelected(TocItem item) {
		setCurrentPageInBook(item.page);
		setCurrentIndex(item.page);
	}

	/**
	 * Highlights the found paragraph and jumps to the page that contains it. m_book must already
	 * be loaded.
	 */
	@Override
	public void onSearchResult(String searchString, long itemParaNumber) {
		m_book.addSelectedParagraph(itemParaNumber);
		int page = m_book.getPageByParagraph(itemParaNumber);
		setCurrentPageInBook(page);
		setCurrentIndex(page);
	}

	/**
	 * The history node is cleared and a layout is requested first. The loading task is built
	 * inside a posted Runnable because its constructor captures the view's width and height at
	 * that moment.
	 */
	@Override
	public void load(final HistoryItem hitem, final long paraNmber, final boolean isBookmark, final String tocirem) {
		Tree.clearCurrentNode();
		setLayoutParams(getLayoutParams());
		post(new Runnable() {
			@Override
			public void run() {
				mBookLoadingTask = new BookLoadingTask(hitem, paraNmber, isBookmark, tocirem);
				mBookLoadingTask.FileworkExecute();
			}
		});
	}
	
	/**
	 * Maps a ratio to a page index. With 201 pages, a ratio of 0.5 gives round(0.5 * 200) = 100,
	 * and a ratio of 1 reaches the last index, 200.
	 */
	@Subscribe
	public void onMoveProgressEvent(MoveProgressEvent event) {
		if (m_book != null)
			setCurrentPage((int)Math.round(event.getRatio() * (getPagesCount() - 1)));
	}
	
	/**
	 * Runs EBook.load off the UI thread with the page size captured at construction. onPreExecute
	 * starts a thread that polls native progress, and onPostExecute installs the book and picks
	 * the start page.
	 */
	private class BookLoadingTask extends AsyncEbrTask<Void, Void, EBook> {

		private final HistoryItem m_hitem;
		private final long m_atPara;
		private final boolean mIsBookmark;
		private String mSearchTOCString;
		/**
		 * In two-page landscape each page gets half the width: a 1280-wide view loads 640-wide
		 * pages.
		 */
		private final int m_viewWidth;
		private final int m_viewHeight;

		public BookLoadingTask(HistoryItem hitem, long atPara, boolean isBookmark, String tocIitem) {
			m_hitem = hitem;
			m_atPara = atPara;
			mIsBookmark = isBookmark;
			mSearchTOCString = tocIitem;
			if (isLandscapeOrientation())
				m_viewWidth = getWidth() / 2;
			else
				m_viewWidth = getWidth();
			m_viewHeight = getHeight();
		}

		/**
		 * Holds the app wake lock until onPostExecute or onCancelled releases it. A non-negative
		 * paragraph means the book is being reopened with new settings, so the "applying settings"
		 * message is shown instead of the "loading" one.
		 */
		protected void onPreExecute() {
			TheApp.acquireWakeLock();
			if (m_atPara >= 0)
				updateStatusPanel(TheApp.RM().get_string_fmt_applying_settings());
			else {
				updateStatusPanel(TheApp.RM().get_string_fmt_loading_book());
				invalidate();
			}
			// Moves the curl view to the saved position before the book exists, so that index is
			// what is shown while loading.
			if (m_hitem.getCurrentPos() > 0)
			{
				setCurrentIndex(m_hitem.getCurrentPos());
				updateCurrentPage();
			}
			// Handler bound to the thread that runs onPreExecute. The polling thread posts its
			// updates through it.
			final Handler uiThread = new Handler();
			if (mOnTouchListener != null) {
				mOnTouchListener.setStatusBarVisible();
			}
			// Polls NativeIface.Progress every 300 ms and posts only changed values: readings of
			// 0, 35, 35, 80 post 0, 35 and 80. It stops when interrupted or cancelled. After
			// reaching 100 it sends an empty touch on the UI thread.
			mProgressTask = new Thread(new Runnable() {
				public void run() {
					NativeIface.ResetProgress();
					int lastPercent = 0;
					publishProgress(0);
					while (lastPercent < 100) {
						if (isCancelled())
							return;
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							return;
						}
						if (isCancelled())
							return;
						int percent = NativeIface.Progress();
						if (percent != lastPercent) {
							publishProgress(percent);
							lastPercent = percent;
						}
					}
					onPostExecute();
				}

				// Events go through the UI Handler rather than being posted from this worker
				// thread.
				protected void publishProgress(final int percent) {
					uiThread.post(new Runnable() {
						public void run() {
							Log.e(LOG_TAG, "percent=" + percent);
							BusProvider.post(new UpdateParsingProgressEvent(percent));
						}
					});
				}

				protected void onPostExecute() {
					uiThread.post(new Runnable() {
						public void run() {
							if (mOnTouchListener != null) {
								mOnTouchListener.OnEmptyTouch();
							}
						}
					});
				}
			});
			mProgressTask.start();
		}
		
		/**
		 * Stops polling and releases the wake lock taken in onPreExecute.
		 */
		@Override
		protected void onCancelled(EBook book) {
			mProgressTask.interrupt();
			TheApp.releaseWakeLock();
		}

		/**
		 * Loading runs at background priority. It receives the captured page size, the history
		 * item, the page agent, night mode, and the overridable font file and asset names. A null
		 * result makes onPostExecute finish the activity.
		 */
		protected EBook doInBackground(Void... v)
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			EBook res;
	    	Log.i(LOG_TAG, "Load Bukvica picture BukvicaAssetName=" + getBukvicaAssetName() + " BukvicaNightAssetName=" + getBukvicaNightAssetName());
	    	res = EBook.load(m_viewWidth, m_viewHeight, m_hitem, m_pageAgent, getNightMode()
	    			, getForceFontFilename(), getBukvicaAssetName(), getBukvicaNightAssetName());
			return res;
		}
		/**
		 * Start page priority: forced first page, forced last page, an explicit paragraph, the
		 * saved position translated to the current layout, then m_fakeCurrentPage. A TOC title,
		 * when given, overrides that choice. The wake lock is released in finally, and
		 * onParsingFinished runs afterwards whether or not a book was loaded.
		 */
		protected void onPostExecute(final EBook book) {
			if (m_reader.get() == null) {
				return;   /* Something went wrong... */
			}
			m_reader.get().dismissBusyDialog();
			// Cleared so that back presses and closeAll stop cancelling a task that has already
			// finished.
			mBookLoadingTask = null;
			if (mProgressTask != null)
				mProgressTask.interrupt();
			try {
				if (book == null) {
					m_reader.get().finish();
				} else {
					if (TheApp.RM().isStartWithOpenStatusBar()) {
						statusPanel.setVisibility(View.VISIBLE);
						if (mOnTouchListener != null) {
							mOnTouchListener.OnEmptyTouch();
							mOnTouchListener.OnStartStatusBarTimer();
						}
					}
					// Set before any page selection, so getPagesCount returns the book's count:
					// with 350 pages the forced last page is 349.
					m_book = book;
					if (m_IsFirstPageForced)
						setCurrentPage(0);
					else if (m_IsLastPageForced)
						setCurrentPage(getPagesCount() - 1);
					else {
						if (m_atPara >= 0)
							m_book.setCurrentPageByParagraph(m_atPara);
						else {
							if (m_hitem.getCurrentPos() > 0) {
								int pageIndex;
								// Saved bookmarks are translated natively by id. Otherwise the
								// saved page number is translated into the current layout.
								if (m_hitem.getStartFromBookmarks()) {
									pageIndex = NativeIface.translateBookmarkIdToPage(m_hitem.getId());
								} else {
									pageIndex = m_book.translatePageToCurrentConfig(m_hitem.getCurrentPos(), m_hitem.getId());
								}
								// A negative translation falls back to page 0.
								if (pageIndex < 0) {
									Log.e("ebook", "Cannot properly translate bookmark");
									pageIndex = 0;
								}
								m_book.setCurrentPage(pageIndex, getPagesCount());
							}
							else
								m_book.setCurrentPage(m_fakeCurrentPage, getPagesCount());
						}
					}

					// The agent gets the book before night mode and the page refresh, so the pages
					// are rendered from the real book.
					m_pageAgent.setEBook(book);
					updateNightMode();
					if (mSearchTOCString != null) {
						mSearchTOCString = mSearchTOCString.replace('\u0451', '\u0435').replaceAll(" ", "").replaceAll(" ", "");
						for (TocItem item : m_book.getTOC())
						{
							if (item.title.replace('\u0451', '\u0435').replaceAll(" ", "").replaceAll(" ", "").equalsIgnoreCase(mSearchTOCString))
							{
								setCurrentPageInBook(item.page);
								setCurrentIndex(item.page);
								break;
							}
						}
					} else
						setCurrentIndex(getCurrentPage());
					updateCurrentPage();
					updateStatusPanel();
					// getHandler returns null when the view is detached, so a new Handler is used
					// instead.
					Handler h = EBookView.this.getHandler();
					if (h == null) h = new Handler();
					
					// Empties the temp directory two seconds after loading; failures are ignored.
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							try  {
								FileUtils.cleanDirectory(TheApp.getTempDir());
							} catch (IOException e) {
								// ignored
							}						
						}
					}, 2000);
				}
			} finally {
				TheApp.releaseWakeLock();
			}
			onParsingFinished();
		}
	}

	/**
	 * Empty hook that subclasses can override to react once loading ends.
	 */
	protected void onParsingFinished() {
	}

	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
		doShowOptionsMenu();
	}
	
	/**
	 * Blocks a second options dialog while one is open. The dismiss action clears it.
	 */
	private boolean isShowingOptionsMenu = false;

	/**
	 * Without a book, or while the dictionary popup is open, a minimal waiting dialog is shown
	 * instead and the guard is cleared. Otherwise the panel is inflated, its scroll bar is
	 * registered on the bus, and the dialog is built. Its updater fills in button states and the
	 * history list. Dismissing the dialog undoes the registrations and clears the guard.
	 */
	private synchronized void doShowOptionsMenu() {
		if (isShowingOptionsMenu)
			return;
		isShowingOptionsMenu = true;
		if (m_book == null || (m_dictWindow != null && m_dictWindow.isShowing())) {
			OptionsDialog.createWaitingMinimalWithExit((Activity)getContext()).show();
			isShowingOptionsMenu = false;
			return;
		}

		if ( tmpRegistered != null)
			return;

		int layoutResId = TheApp.RM().get_layout_inbookops_button_panel();
		final View menuLo = inflate(getContext(), layoutResId, null);

		final InBookopsButtonPanel buttonPanel = (InBookopsButtonPanel)menuLo.findViewById(TheApp.RM().get_id_button_panel());

		final EbrScrollBar historyScroll = (EbrScrollBar)menuLo.findViewById(TheApp.RM().get_id_ebr_scrollbar());
		// Collects the bus registrations made for this dialog so that the dismiss action can undo
		// them.
		tmpRegistered = new Registered();
		if (null != historyScroll) {
			tmpRegistered.setEbrScrollBar(historyScroll);
			BusProvider.register(historyScroll);
		}

		final OptionsDialog dialog = new OptionsDialog(getContext()
				, menuLo
				, buttonPanel
				, new ButtonPanel.IOnPanelButtonClicked() {
					@Override
					public boolean onPanelButtonClicked(View view) {
						processOption(buttonPanel.button2op(view));
						return true;
					}
		}, new OptionsDialog.IUpdater() {
			@Override
			public void update(ButtonPanel panel) {
				boolean yes = getCurlSoundOn();
				buttonPanel.setDescription(TheApp.RM().get_id_button_curlsound(), yes);
				yes = getBackgroundInReader();
				buttonPanel.setDescription(TheApp.RM().get_id_button_background_in_reader(), yes);
				yes = getNightMode();
				buttonPanel.setDescription(TheApp.RM().get_id_button_night_mode(), yes);
				buttonPanel.setFontDescription(m_book.getFontFilename(), m_book.getFontSize());
				buttonPanel.setPagePropsDescription(getHorPadding(), getVertPadding(), getLineInterval());
				boolean allow = m_book.getTocCount() != 0;
				buttonPanel.enableButton(TheApp.RM().get_id_button_toc(), allow);
				allow = !m_book.hasBookmarkAt(getCurrentPage());
				buttonPanel.enableButton(TheApp.RM().get_id_button_put_bookmark(), allow);

				LinearLayout llLayout = (LinearLayout)menuLo.findViewById(TheApp.RM().get_id_history_list_layout());
				InBookopsHistoryListView lv = new InBookopsHistoryListView(getContext(), null);
				lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				lv.setCacheColorHint(Color.TRANSPARENT);
				lv.setEBReader(m_reader.get());
				llLayout.addView(lv);
				historyScroll.setBuddy(System.identityHashCode(lv));

				if (null != tmpRegistered) {
					tmpRegistered.setInBookopsHistoryListView(lv);
				}
				BusProvider.register(lv);
				lv.updateData();
			}
		});


		// Clears the pending updater, unregisters the views, and allows the menu to open again.
		dialog.setOnDismissAction(new Runnable() {
			public void run() {
				opsDialogHistoryUpdater = null;
				if (tmpRegistered != null) {
					tmpRegistered.unregister();
					tmpRegistered = null;
				}
				isShowingOptionsMenu = false;
			}
		});
		dialog.show();
		if (menuLo.findViewById(TheApp.RM().get_id_history_list_layout()) != null) {
			opsDialogHistoryUpdater = new Runnable() {
				@Override
				public void run() {
				}
			};
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (opsDialogHistoryUpdater == null) {
						return;
					}
					Runnable tmp = opsDialogHistoryUpdater;
					opsDialogHistoryUpdater = null;
					tmp.run();
				}
			}, 500);
		}
	}
	
	/**
	 * Tracks the bus registrations made for one options dialog. unregister works once: after the
	 * first call m_yes is false, so later calls do nothing.
	 */
	private class Registered {
		private EbrScrollBar mHistoryScroll;
		
		private InBookopsHistoryListView mHistoryList;
		
		private void setEbrScrollBar(EbrScrollBar scroll) {
			mHistoryScroll = scroll;
		}

		private void setInBookopsHistoryListView(InBookopsHistoryListView historyList) {
			mHistoryList = historyList;
		}
		
		private boolean m_yes = true;
		
		public void unregister() {
			if (m_yes) {
				if (mHistoryScroll != null) {
					BusProvider.unregister(mHistoryScroll);
				}
				InBookopsHistoryListView inBookopsHistoryList = mHistoryList;
				if (inBookopsHistoryList != null) {
					BusProvider.unregister(inBookopsHistoryList);
				}
				m_yes = false;
			}
		}
	}
	
	private Registered tmpRegistered = null;

	/**
	 * Otto calls producers when a subscriber registers. Returning null before loading means no
	 * event is delivered.
	 */
	@Produce
	public UpdateStatusProgressEvent produceUpdateStatusProgressEvent() {
		return m_book != null ? new UpdateStatusProgressEvent(m_book.getBookFilename()) : null;
	}

	/**
	 * Reads the title and positions from the file's stored entity info rather than from the live
	 * book, unlike updateStatusPanel, which posts live page values.
	 */
	@Produce
	public UpdateStatusFixedProgressEvent produceUpdateStatusFixedProgressEvent() {
		if (m_book != null) {
			eFile file = FileFactory.create(m_book.getBookFilename());
			EntityInfoExtractor infoExtractor = new EntityInfoExtractor(file);
			ItemData data = infoExtractor.extract();
			HistoryItem info = new HistoryItem(data);
			return new UpdateStatusFixedProgressEvent(data.get("book_title"), info.getCurrentPos(), info.getOverallPos());
		} else {
			return null;
		}
	}

	private Runnable opsDialogHistoryUpdater = null;
	
	/**
	 * Dispatches a panel button's operation to the matching action. QUIT leaves the book.
	 */
	private void processOption(InBookopsButtonPanel.InbookOperations inbookOperation) {
		switch (inbookOperation) {
		case FONT_PROPS: showFontDialog(); break;
		case CURL_SOUND: toggleCurlSound(); break;
		case BACKGROUND_IN_READER: toggleBackgroundInReader(); break;
		case NIGHT_MODE: toggleNightMode(); break;
		case PAGE_PROPS: showPagePropsDialog(); break;
		case GOTO_PAGE: showGotoPageDialog(); break;
		case PUT_BOOKMARK: putBookmark(); break;
		case TOC: showTOC(); break;
		case SEARCH: showSearchDialog(); break;
		case DICTIONARY: showDictionary(); break;
		case QUIT: exitBook(); break;
		}
	}
	
	/**
	 * Saves the inverted setting in the book, then applies it to the curl sound.
	 */
	private void toggleCurlSound() {
		m_book.setCurlSoundOn(!getCurlSoundOn());
		updateCurlSound();
	}
	
	/**
	 * Status bar view supplied by the host. Several dialog dismiss handlers show it again and
	 * restart its hide timer.
	 */
	protected View statusPanel = null;
	public void setStatusPanel(View statusPanel) {
		this.statusPanel = statusPanel;
		statusPanelBackgroundUpdate();
	}
	
	/**
	 * Changing the background also restyles the status bar and rebuilds every page.
	 */
	private void toggleBackgroundInReader() {
		m_book.setBackgroundInReader(!getBackgroundInReader());
		statusPanelBackgroundUpdate();
		updatePages();
		requestRender();
	}

	/**
	 * Inverts the book's night-mode flag, then updates the agent, the paints and the pages in that
	 * order.
	 */
	private void toggleNightMode() {
		m_book.setNightMode(!getNightMode());
		updateNightMode();
		updatePages();
		requestRender();
	}
	
	/**
	 * Passes the mode to the renderer and sets the text paint to white at night and black
	 * otherwise.
	 */
	protected void updateNightMode() {
		m_pageAgent.setNightMode(getNightMode());
		if (!getNightMode())
			m_paint.setColor(getResources().getColor(android.R.color.black));
		else
			m_paint.setColor(Color.WHITE);
		statusPanelBackgroundUpdate();
	}
	
	/**
	 * Shows the panel, restarts its hide timer, and picks its background. Night mode's black wins
	 * over the reader background gradient, and white is used when neither is on.
	 */
	protected void statusPanelBackgroundUpdate() {
		if (statusPanel != null) {
			statusPanel.setVisibility(View.VISIBLE);
			if (mOnTouchListener != null) {
				mOnTouchListener.OnStartStatusBarTimer();
			}
			if (getNightMode())
				statusPanel.setBackgroundColor(Color.BLACK);
			else if (getBackgroundInReader())
				statusPanel.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_background_gradient_reader()));
			else
				statusPanel.setBackgroundColor(Color.WHITE);
			updateStatusPanel();
		}
	}

	/**
	 * OK saves the selected dictionary. The secondary button deletes it after a confirmation. If
	 * the saved dictionary is missing from the list, the setting falls back to the default, which
	 * is then selected; the same check runs again after a deletion. Delete is enabled only for
	 * deletable dictionaries, rechecked on every selection change and once right after show().
	 */
	private void showDictionary() {
		final View content = inflate(getContext(), TheApp.RM().get_layout_dict_selection(), null);
		final DictionariesListView dictListView = (DictionariesListView)content.findViewById(TheApp.RM().get_id_dict_list());
		dictListView.setOnScrollableStateChangedListener((EbrScrollBar)content.findViewById(TheApp.RM().get_id_ebr_scrollbar()));
		final CommonDialog dlg = new CommonDialog(getContext()) {
            @Override
            protected View createContent(Dialog dialog) {
                return content;
            }
        };
        dlg.setHeaderIcon(TheApp.RM().get_drawable_dictsel_dlg_icon())
        .setTitle(TheApp.RM().get_string_title_dict_selection())
        .setOnDismiss(new Runnable() {
        	public void run() {
        		statusPanel.setVisibility(View.VISIBLE);
        		if (mOnTouchListener != null) {
        			mOnTouchListener.OnStartStatusBarTimer();
        		}
        	}
        })
        .setOnPositiveButton(new Runnable() {
        	public void run() {
        		GeneralSettings s = new GeneralSettings();
        		s.setCurrentDictionary(dictListView.getSelectedDictionary());
        	}
        })
        .setSecondaryButtonText(TheApp.RM().get_string_btn_delete_dict())
        .setOnSecondaryButton(new Runnable() {
        	public void run() {
        		final CommonDialog d = new CommonDialog(getContext());
        		d.setTitle(TheApp.RM().get_string_dlg_title_delete())
        		.setHeaderIcon(TheApp.RM().get_drawable_error_dlg_icon())
        		.setPositiveButtonText(TheApp.RM().get_string_dlg_button_confirm())
        		.setMessage(TheApp.RM().get_string_msg_dict_delete_confirm())
        		.setOnPositiveButton(new Runnable() {
        			public void run() {
        				DictionaryFactory.getDictionary().DeleteDict(dictListView.getSelectedDictionary(), new Runnable() {
        					public void run() {
        						dictListView.updateData();
        						GeneralSettings s1 = new GeneralSettings();
        						if (!dictListView.selectByDictName(s1.getCurrentDictionary())) {
        							s1.setDictionaryToDefault();
        				    		dictListView.selectByDictName(s1.getCurrentDictionary());
        				    	}
        					}
        				});
        			}
        		});
        		d.show();
        	}
        });
    	GeneralSettings s = new GeneralSettings();
		if (!dictListView.selectByDictName(s.getCurrentDictionary())) {
			s.setDictionaryToDefault();
    		dictListView.selectByDictName(s.getCurrentDictionary());
    	}
        dictListView.setOnSelectionChangedListener(new DictionariesListView.IOnSelectionChanged() {
			@Override
			public void onSelectionChanged() {
				dlg.getSecondaryButton().setEnabled(DictionaryFactory.getDictionary().isDeletableDict(dictListView.getSelectedDictionary()));
			}
        });
        dlg.show();
        dlg.getSecondaryButton().setEnabled(DictionaryFactory.getDictionary().isDeletableDict(dictListView.getSelectedDictionary()));
	}

	/**
	 * Input is one line of at most 80 characters, and focusing it forces the soft keyboard open.
	 * Searching starts TextSearchActivity for a result with request code 2; the TOC uses 1.
	 */
	private void showSearchDialog() {
		final EditText input = new EditText(getContext());
		input.setSingleLine();
		input.setTextSize(getResources().getDimensionPixelSize(R.dimen.dialog_input_text_size));
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(MAX_SEARCH_STRING_LENGTH)
		});
		input.setGravity(Gravity.LEFT);
		new CommonDialog(getContext()) {
            @Override
            protected View createContent(final Dialog dlg) {
            	input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            		@Override
            		public void onFocusChange(View arg0, boolean hasFocus) {
            			if (hasFocus)
            				dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            		}            		
            	});
                return input;
            }
        }.setHeaderIcon(TheApp.RM().get_drawable_search_dlg_icon())
         .setTitle(TheApp.RM().get_string_msg_title_text_search())        
        .setPositiveButtonText(TheApp.RM().get_string_dlg_button_search())
        .setOnDismiss(new Runnable() {
        	public void run() {
        		statusPanel.setVisibility(View.VISIBLE);
        		if (mOnTouchListener != null) {
        			mOnTouchListener.OnStartStatusBarTimer();
        		}
        	}
        })        
        .setOnPositiveButton(new Runnable() {
        	public void run() {
        		Intent intent = new Intent(getContext(), TextSearchActivity.class);
        		intent.putExtra("seach_string", input.getText().toString());
        		intent.putExtra("book_filename", m_book.getBookFilename());
        		m_reader.get().startActivityForResult(intent, 2);            			
        	}
        })        
        .show();
	}
	
	/**
	 * Passes the TOC and the zero-based current page, with request code 1.
	 */
	private void showTOC() {
		Intent intent = new Intent(getContext(), TocActivity.class);
		intent.putExtra("toc", m_book.getTOC());
		intent.putExtra("current_page", getCurrentPage());
		m_reader.get().startActivityForResult(intent, 1);
	}

	/**
	 * Adds a bookmark with an empty label, then refreshes the bookmark icon.
	 */
	private void putBookmark() {
		m_book.putBookmark("");		
		Toast.makeText(getContext(), TheApp.RM().get_string_msg_bookmark_set(), Toast.LENGTH_SHORT).show();
		if (mBookMarker != null)
			mBookMarker.setBookmarkState(m_book == null, m_book == null ? false : m_book.hasBookmarkAt(getCurrentPage()), getBackgroundInReader(), getNightMode());
	}
	
	/**
	 * Needs a loaded book. The icon state is read again after toggling.
	 */
	public void toggleBookmark() {
		m_book.toggleBookmark();
		if (mBookMarker != null)
			mBookMarker.setBookmarkState(m_book == null, m_book == null ? false : m_book.hasBookmarkAt(getCurrentPage()), getBackgroundInReader(), getNightMode());
	}

	/**
	 * Builds one digit picker per digit of the page count. The pickers show the current page,
	 * 1-based and zero-padded on the left: with 347 pages and index 41 they show 0, 4, 2. On OK
	 * the digits are combined and converted back to a zero-based index.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showGotoPageDialog() {

		final String pageCountStr = String.valueOf(getPagesCount());
		final int digits = pageCountStr.length(); 
		final String currentPageStr = String.valueOf(getCurrentPage() + 1);
		int currentDigits = currentPageStr.length();
		final LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		final NumberPicker[] pickers = new NumberPicker[digits];
		// Registered on every picker except the last, so a change can re-cap the pickers after it.
		class MyOnValueChangeListener implements NumberPicker.OnValueChangeListener {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				setMaxValues((Integer)picker.getTag(), newVal);
			}
			
			/**
			 * Example with 347 pages: choosing 3 in the first picker caps the second at 4, and 3
			 * then 4 caps the third at 7. Choosing 2 first lets the later pickers go up to 9. When
			 * every earlier digit is 0, the last picker's minimum becomes 1, so 000 cannot be
			 * chosen.
			 */
			public void setMaxValues(int index, int value) {
				boolean hasNonZeroInput = false;
				// A picker at its cap, with every earlier picker at its cap too, limits the later
				// pickers to the count's digits; otherwise they may go up to 9.
				boolean prefixAtCap = true;
				for (int i = 0; i < index; i++) {
					// Parses a single decimal digit from the character at that position.
					if (pickers[i].getValue() != Integer.valueOf("" + pageCountStr.charAt(i)))
						prefixAtCap = false;
				}
				if (prefixAtCap && value == Integer.valueOf("" + pageCountStr.charAt(index))) {
					for (int i = index + 1; i < digits; i++) {
						int maxCurValue = Integer.valueOf("" + pageCountStr.charAt(i));
						pickers[i].setMaxValue(maxCurValue);
					}
				} else {
					for (int i = index + 1; i < digits; i++) {
						pickers[i].setMaxValue(9);
					}
				}
				for (int i = 0; i < digits - 1; i++) {
					if (pickers[i].getValue() != 0) {
						hasNonZeroInput = true;
						break;
					}					
				}
				pickers[digits - 1].setMinValue(hasNonZeroInput ? 0 : 1);
			}
		}
		MyOnValueChangeListener valueChangeListener = new MyOnValueChangeListener();
		
		// Leading pickers with no matching digit of the current page start at 0. With 3 digits and
		// a 2-digit page, startIndex is 1, so picker 0 gets 0.
		for (int i = 0; i < digits; i++) {
			pickers[i] = new NumberPicker(getContext());
			int maxValue = Integer.valueOf("" + pageCountStr.charAt(i));
			// Every picker except the last starts capped at its own digit of the count; the last
			// may reach 9 until setMaxValues narrows it.
			pickers[i].setMaxValue(i < digits - 1 ? maxValue : 9);
			pickers[i].setTag(Integer.valueOf(i));
			if (i < digits - 1)
				pickers[i].setOnValueChangedListener(valueChangeListener);
			int startIndex = digits - currentDigits;
			if (i >= startIndex) {
				int curValue = Integer.valueOf("" + currentPageStr.charAt(i - startIndex));
				pickers[i].setValue(curValue);
			}
			else
				pickers[i].setValue(0);
			layout.addView(pickers[i]);
		}
		
		// Finishing input in one picker moves focus to the next.
		for (int i = 0; i < digits - 1; i++) {
			pickers[i].setGotoFocusOnEndInput(pickers[i + 1]);
		}
		
		// Applies the caps from the initial values once, so the limits already match the shown
		// page when the dialog opens.
		for (int i = 0; i < digits; i++) {
			valueChangeListener.setMaxValues(i, pickers[i].getValue());
		}

		new CommonDialog(getContext()) {
            @Override
            protected View createContent(Dialog dialog) {
                return layout;
            }
        }
        .setHeaderIcon(TheApp.RM().get_drawable_goto_page_dlg_icon())
        .setTitle(TheApp.RM().get_string_msg_title_goto_page())
        .setPositiveButtonText(TheApp.RM().get_string_dlg_button_goto())
        .setOnDismiss(new Runnable() {
        	public void run() {
        		statusPanel.setVisibility(View.VISIBLE);
        		if (mOnTouchListener != null) {
        			mOnTouchListener.OnStartStatusBarTimer();
        		}
        	}
        })        
        .setOnPositiveButton(new Runnable() {
        	public void run() {
        		for (int i = 0; i < digits; i++) {
        			pickers[i].requestFocus();
        		}
        		// Digits 3, 4, 2 give 3*100 + 4*10 + 2*1 = 342, and navigation goes to index 341.
        		int page = 0;
        		for (int i = 0; i < digits; i++) {
        			int pow = digits - i - 1;
        			int value = pickers[i].getValue();
        			page = page + (int)(value * Math.pow(10, pow));
        		}
        		setCurrentPage(page - 1);
        	}
        })        
        .show();
	}
	
	/**
	 * New paddings and line interval take effect by reopening the book. The settings are saved,
	 * EntityMan.launch reopens the book at the same paragraph that getParagraphToOpen returns, and
	 * this activity finishes. Cancel only shows the status bar again.
	 */
	private void showPagePropsDialog() {
		PagePropsDialog.showPagePropsDialog(getContext(), m_book.getHorPadding(), m_book.getVertPadding(), m_book.getLineInterval(), new PagePropsDialog.OnResultListener() {
			
			@Override
			public void onPositive(int hor, int vert, int para) {
				HistoryItem hitem = m_book.cloneStartingHistoryItem(); //скорее всего можно просто выбрать hitem@
				BookViewSettings settings = new BookViewSettings();
				settings.setHorPadding(hor);
				settings.setVertPadding(vert);
				settings.setLineInterval(para);
				EntityMan.launch((Context) m_reader.get(), hitem, m_book.getParagraphByPage(getCurrentPage()) + 1);		
				m_reader.get().finish();
			}

			@Override
			public void onCancel() {
				statusPanel.setVisibility(View.VISIBLE);
				if (mOnTouchListener != null) {
					mOnTouchListener.OnStartStatusBarTimer();
				}
			}
			
		});
	}

	/**
	 * If the dialog is cancelled without being applied and the book's font file no longer exists,
	 * the font setting is reset to the default and the book is reopened. wasPositive stops a
	 * cancel that follows OK from doing this.
	 */
	public void showFontDialog() {
		FontDialog.showFontDialog(getContext(), m_book.getFontSize(), m_book.getFontFilename(), (new BookViewSettings()).isAlwaysBold(), new FontDialog.OnResultListener() {
			
			boolean wasPositive = false;
			
			@Override
			public void onPositive(String fontName, int fontSize, boolean isBold) {
				wasPositive = true;
				setFont(fontName, fontSize, isBold);
			}

			@Override
			public void onCancel() {
				if (!wasPositive && !FontManager.exists(m_book.getFontFilename())) {
					HistoryItem hitem = m_book.cloneStartingHistoryItem(); //скорее всего можно просто выбрать hitem@
					(new BookViewSettings()).setFontFilenameToDefault();
					EntityMan.launch((Context) m_reader.get(), hitem, m_book.getParagraphByPage(getCurrentPage()) + 1);		
					m_reader.get().finish();
				}
			}
			
		});
	}
	
	/**
	 * Saves the font name, size and bold flag, then reopens the book at the current paragraph and
	 * finishes this activity.
	 */
	public void setFont(String fontName, int fontSize, boolean isBold) {
		HistoryItem hitem = m_book.cloneStartingHistoryItem(); //скорее всего можно просто выбрать hitem@
		BookViewSettings settings = new BookViewSettings();
		settings.setFontFilename(fontName);
		settings.setFontSize(fontSize);
		settings.setIsAlwaysBold(isBold);
		EntityMan.launch((Context) m_reader.get(), hitem, m_book.getParagraphByPage(getCurrentPage()) + 1);		
		m_reader.get().finish();		
	}

	/**
	 * Saves only the font size, then reopens the book the same way.
	 */
	public void setFont(int zoomLevel) {
		HistoryItem hitem = m_book.cloneStartingHistoryItem(); //скорее всего можно просто выбрать hitem@
		BookViewSettings settings = new BookViewSettings();
		settings.setFontSize(zoomLevel);
		EntityMan.launch((Context) m_reader.get(), hitem, m_book.getParagraphByPage(getCurrentPage()) + 1);		
		m_reader.get().finish();		
	}
	
	@Override
	public void registerOnBus(ScopedBus scopedBus) {
		scopedBus.register(this);
	}

	@Override
	public void unregisterOnBus(ScopedBus scopedBus) {
		scopedBus.unregister(this);
	}

	/**
	 * Ring of six slots that pairs CurlPages with the page index each one is waiting for; an empty
	 * slot holds Integer.MIN_VALUE. With more than six pending pages, the oldest slot is
	 * overwritten and that page is no longer tracked.
	 */
	private CurlPage[] mPandingPages = new CurlPage[6];
	private int[] mPangingIndexes = new int[6];
	private int mLastPangingPage = 0;

	/**
	 * Returns at most two waiting pages and empties their slots. A third match throws
	 * ArrayIndexOutOfBoundsException, which is caught and logged, and the remaining slots are not
	 * scanned.
	 */
	private CurlPage[] getPandingPage(int pageIndex) {
		CurlPage[] pages = new CurlPage[2];
		int n = 0;
		try {
			for (int i = 0; i < mPangingIndexes.length; i++) {
				if (mPangingIndexes[i] == pageIndex) {
					pages[n] = mPandingPages[i];
					mPangingIndexes[i] = Integer.MIN_VALUE;
					n++;
				}
			}
		} catch(ArrayIndexOutOfBoundsException exc) {
			exc.printStackTrace();
		}
		return pages;
	}
	
	/**
	 * Skips a page that is already waiting for the same index, so repeated loads do not fill the
	 * ring with duplicates.
	 */
	private void setPandingPage(int pageIndex, CurlPage page) {
		for (int i = 0; i < mPangingIndexes.length; i++) {
			if (mPangingIndexes[i] == pageIndex && mPandingPages[i] == page) {
				return;
			}
		}
		mPandingPages[mLastPangingPage] = page;
		mPangingIndexes[mLastPangingPage] = pageIndex;
		// Wraps around: after slot 5 the next write goes to slot 0.
		mLastPangingPage++;
		if (mLastPangingPage >= mPangingIndexes.length)
			mLastPangingPage = 0;
	}
	
	
	protected class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {
			return getPagesCount();
		}

		/**
		 * A ready bitmap gets the word selection drawn on it. Otherwise the page is recorded as
		 * pending and a sandglass image of the requested size is shown until the agent's callback
		 * replaces it. If that allocation throws, including OutOfMemoryError, a 1x1 bitmap filled
		 * with a fixed color is returned.
		 */
		public Bitmap loadBitmap(CurlPage page, int width, int height, int index) {
			Bitmap bitmap = get(index, width, height);
			if (bitmap != null) {
				drawSelections(bitmap, index);
			} else {
				setPandingPage(index, page);
				try {
					bitmap = Bitmap.createBitmap(width, height, TheApp.getSafeBitmapConfig());
					PageAgent.drawSandglass(bitmap, getNightMode(), getBackgroundInReader());
				} catch (Throwable throwable) {
					Log_debug.e(LOG_TAG, "loadBitmap OutOfMemoryError " + throwable.toString());
					MemoryUtils.gcAfterOOM();
					throwable.printStackTrace();
					bitmap = Bitmap.createBitmap(1, 1, TheApp.getSafeBitmapConfig());
					try {
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.rgb(0xe9, 0xde, 0xc6));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

		/**
		 * Draws only on the page that holds the selected word. Each rectangle is copied and
		 * shifted by the padding: a rectangle at (10,20) with paddings 15 and 30 is drawn at
		 * (25,50).
		 */
		private void drawSelections(Bitmap bitmap, int index) {
			if ((m_selectedWordPageIndex == index) && ((m_selectedWordFirstPart != null) || (m_selectedWordLastPart != null))) {
				Canvas canvas = new Canvas(bitmap);
				int horPadding = m_book.getHorPadding();
				int vertPadding = m_book.getVertPadding();
				if (m_selectedWordFirstPart != null) {
					Rect resultedRect = new Rect(m_selectedWordFirstPart);
					resultedRect.offset(horPadding, vertPadding);
					canvas.drawRect(resultedRect, m_selRectPaint);
					Log.e("updatePage", "WORD draw m_selectedWordFirstPart=" + String.valueOf(m_selectedWordFirstPart));
				}
				if (m_selectedWordLastPart != null) {
					Rect resultedRect = new Rect(m_selectedWordLastPart);
					resultedRect.offset(horPadding, vertPadding);
					canvas.drawRect(resultedRect, m_selRectPaint);
				}
			}
		}

		/**
		 * In two-page mode an even index is shifted down by one on both sides: index 4 loads pages
		 * 3 and 4, and index 5 loads pages 5 and 6. setColor with 2 uses gray at night or the
		 * reader background color only in one-page mode; two-page mode always uses white.
		 */
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			
			if (isOnePage() ) {
				Bitmap pageFront = loadBitmap(page, width, height, index);
				updatePageByBitmap(page, index, pageFront);
			} else {
				int pageFrontIndex = index;
				int pageBackIndex = index + 1;
				if (pageFrontIndex % 2 == 0) {
					pageBackIndex--;
					pageFrontIndex--;
				}
				Bitmap pageFront = loadBitmap(page, width, height, pageFrontIndex);
				updatePageByBitmap(page, index, pageFront);
				Bitmap pageBack = loadBitmap(page, width, height, pageBackIndex);
				updatePageByBitmap(page, pageBackIndex, pageBack);
			}
			if (isOnePage() && getNightMode())
				page.setColor(Color.GRAY, 2);
			else if (isOnePage() && getBackgroundInReader())
				page.setColor(getBackgroundColor(), 2);
			else
				page.setColor(Color.WHITE, 2);
		}
		
		/**
		 * Indices outside [0, page count) get a blank page in the current background, or a 1x1
		 * bitmap if memory runs out. Valid indices are ordered from PageAgent. A null result from
		 * orderPage sends loadBitmap down the sandglass path.
		 */
		public Bitmap get(int page, int width, int height) {
			MemoryUtils.gc();
			Bitmap bitmap = null;
			if (page < 0 || page >= getPageCount()) {
				// outside the book: blank page in the current background
				try {
					bitmap = Bitmap.createBitmap(width, height, TheApp.getSafeBitmapConfig()); 
					Canvas canvas = new Canvas(bitmap);
					if (!getNightMode()) {
						if (getBackgroundInReader()) {
							TheApp.DrawBackground(canvas, width, height);
						} else {
							canvas.drawColor(Color.WHITE);
						}
					}
					else {
						canvas.drawColor(Color.BLACK);
					}
				} catch (OutOfMemoryError e) {
					Log_debug.e(LOG_TAG, "get (page<0 || page>=getPageCount())==true OutOfMemoryError " + e.toString());
					MemoryUtils.gcAfterOOM();
					e.printStackTrace();
					bitmap = Bitmap.createBitmap(1, 1, TheApp.getSafeBitmapConfig());
				}
			}
			else {
				bitmap = m_pageAgent.orderPage(page);
			}
			
			return bitmap;
		}
		
		/**
		 * Does no work in either case.
		 */
		@Override
		public void loadNext() {
			if (m_book == null)
				return;
		}
		
		@Override
		public boolean getCurlSoundOn() {
			return EBookView.this.getCurlSoundOn();
		}
		
		/**
		 * Empty here. onLongPress calls it before redrawing.
		 */
		public void clear() {
		}
	}

	/**
	 * Fixed color used for one-page back sides with the reader background on, and for the zoom
	 * viewer background. Subclasses may override it.
	 */
	protected int getBackgroundColor() {
		return Color.rgb(0xe6, 0xdc, 0xc6);
	}

	protected void drawPage(Bitmap bitmap, int page) {
        m_pageAgent.drawPage(bitmap, page);
	}

	/**
	 * True only when the device is in landscape and the two-pages setting is on.
	 */
	protected boolean isLandscapeOrientation() {
		return TheApp.isLandscapeOrientation() && ((new BookViewSettings()).isTwoPagesInLandscape());
	}

	/**
	 * Keeps the model's page in step with the curl index after a turn, which also refreshes the
	 * status panel.
	 */
	protected void onPageChanged(int fromIndex, int toIndex) {
		setCurrentPageInBook(toIndex);
	}

	public boolean getCurlSoundOn() {
		return m_book == null ? new BookViewSettings().getCurlSoundOn() : m_book.getCurlSoundOn();
	}
	public boolean getBackgroundInReader() {
		return m_book == null ? new BookViewSettings().getBackgroundInReader() : m_book.getBackgroundInReader();		
	}
	/**
	 * Always reads saved settings, even after a book is loaded, unlike the getters beside it.
	 */
	public boolean getNightMode() {
		return new BookViewSettings().getNightMode();
	}

	/**
	 * Returns 700 ms when animation is on and 0 otherwise, from the book once loaded.
	 */
	protected int getAnimationDurationTime() {
		boolean isAnimation = m_book == null ? new BookViewSettings().isAnimation() : m_book.isAnimation();
		return isAnimation ? mAnimationDurationTime : 0;
	}

	@Override
	protected boolean isTapTurnsPage() {
		return m_book == null ? new BookViewSettings().isTapTurnsPage() : m_book.isTapTurnsPage();
	}

	protected String getBukvicaAssetName() {
		return "bukvica.png";
	}
	
	protected String getBukvicaNightAssetName() {
		return "bukvica_night.png";
	}

	/**
	 * In portrait, or with one page, the current page is captured at full view size. In two-page
	 * landscape the current and next pages are drawn side by side into an ARGB_8888 bitmap and
	 * each temporary page is recycled afterwards. On big low-memory screens the shot is half size:
	 * a 1280x800 view gives 640x400, and each 640x800 page is scaled into 320x400.
	 */
	@Override
 	public Bitmap getScreenShot() {
		int screenshotWidth = getWidth();
		int screenshotHeight = getHeight();
		if (TheApp.isBigScreenAndLowMemory()) {
			screenshotWidth /= 2;
			screenshotHeight /= 2;
		}
 		Bitmap res;
 		if (!isLandscapeOrientation())
 			res = m_pageCache.loadBitmap(null, getWidth(), getHeight(), getCurrentPage());
 		else {
 			Bitmap temp;
 			res = Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
 			Canvas canvas = new Canvas(res);
 			Rect from = new Rect(0, 0, getWidth() / 2, getHeight());
 			if (TheApp.isBigScreenAndLowMemory()) {
 				temp = m_pageCache.loadBitmap(null, getWidth() / 2, getHeight(), getCurrentPage());
	 			Rect to = new Rect(0, 0, screenshotWidth / 2, screenshotHeight);
	 			canvas.drawBitmap(temp, from, to, null);
	 			temp.recycle();
 				temp = m_pageCache.loadBitmap(null, getWidth() / 2, getHeight(), getCurrentPage() + 1);
	 			to = new Rect(screenshotWidth / 2, 0, screenshotWidth, screenshotHeight);
	 			canvas.drawBitmap(temp, from, to, null);
	 			temp.recycle();
 			} else {
 				temp = m_pageCache.loadBitmap(null, getWidth() / 2, getHeight(), getCurrentPage());
 				canvas.drawBitmap(temp, 0, 0, null);
 				temp.recycle();
 				temp = m_pageCache.loadBitmap(null, getWidth() / 2, getHeight(), getCurrentPage() + 1);
 				canvas.drawBitmap(temp, screenshotWidth / 2, 0, null);
 				temp.recycle();
 			}
 		}
 		return res;
	}

	/**
	 * Returns null until a book is loaded.
	 */
	@Override
	public HistoryItem cloneStartingHistoryItem() {
		Log.e(LOG_TAG, "setCurrentPos cloneStartingHistoryItem");
		return m_book == null ? null : m_book.cloneStartingHistoryItem();
	}

	private boolean isFullImage() {
		return m_book == null ? new BookViewSettings().isFullImageEnabled() : m_book.isFullImage();
	}
	
	/**
	 * The same paragraph value that the relaunching dialogs pass to EntityMan.launch. It needs a
	 * loaded book.
	 */
	@Override
	public long getParagraphToOpen() {
		return m_book.getParagraphByPage(getCurrentPage()) + 1;
	}

	/**
	 * Null means no font override; subclasses may return a file name to force one.
	 */
	protected String getForceFontFilename() {
		return null;
	}

	/**
	 * Returns 1000 while no book is loaded, so the curl view has indices to work with before
	 * loading ends.
	 */
	protected int getPagesCount() {
		return m_book != null ? m_book.getPagesCount() : 1000;
	}
	
	/**
	 * Turns an active-area type and its parameter map into an action. It returns null for
	 * unhandled types or when the parameters yield no action, and onSingleTapUp treats null as a
	 * miss.
	 */
	private class ActiveAreaFactory extends ActiveAreaActionFactory {
		protected ActiveAreaAction create(ActiveAreaAction.Type aaType, HashMap<String, Object> aaParams)
		{
			ActiveAreaAction action = null;
			
			// Image paragraphs become actions only when full-image mode is off or the new viewer
			// is enabled. The zoom action receives the decoded bitmap as it is, while the popup
			// action requires decoding to have succeeded.
			if ((aaType == ActiveAreaAction.Type.IMAGE_PARAGRAPH) && (!isFullImage() || TheApp.RM().isNewImageViewerEnabled())) {
				byte[] buffer = (byte[])aaParams.get("paragraph_image");
				String paraTitle = (String)aaParams.get("paragraph_title");
				Bitmap img_bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				if (TheApp.RM().isNewImageViewerEnabled()) {
					action = new ShowParagraphImageZoomAction(img_bitmap, paraTitle);
				} else if (img_bitmap != null) {
					action = new ShowParagraphImageAction(img_bitmap, paraTitle);
				}
			}
			else if (aaType == ActiveAreaAction.Type.NOTE) {
				// page_width and page_height are divided by 1000 before use: 720000 becomes 720.
				int curPage = (Integer)aaParams.get("start_page");
				int realHeight = (Integer)aaParams.get("end_page");
				int viewWidth = (Integer)aaParams.get("page_width");
				int viewHeight = (Integer)aaParams.get("page_height");
				viewWidth /= 1000;
				viewHeight /= 1000;
				action = new ShowNoteAction(curPage, realHeight, viewWidth, viewHeight);
			}
			else if (aaType == ActiveAreaAction.Type.HYPERLINK) {
				int destPage = (Integer)aaParams.get("hyperlink_page");
				// A target page of -1 yields no action, so the tap counts as a miss.
				if (destPage != -1)
					action = new GotoPageAction(destPage);
			}
			else if (aaType == ActiveAreaAction.Type.EXTERNAL_HYPERLINK) {
				String url = (String)aaParams.get("hyperlink_url");
				action = new ShowUrlAction(url);
			}
			
			return action;
		}
		
		/**
		 * Reuses one ImageZoomViewer, created on first use over the reader's root view.
		 * processBackButton lets it consume back presses.
		 */
		private class ShowParagraphImageZoomAction extends ActiveAreaAction {
			private Bitmap m_paraImage;
			private String m_title;
			
			ShowParagraphImageZoomAction(Bitmap paraImage, String title) {
				super(ActiveAreaAction.Type.IMAGE_PARAGRAPH);
				m_paraImage = paraImage;
				m_title = title;
			}
			
			public void exec() {
				if (mImageZoomViewer == null)
					mImageZoomViewer = new ImageZoomViewer(m_reader.get().getRootView());
				mImageZoomViewer.setBackgroundColor(getBackgroundColor());
				mImageZoomViewer.show(m_paraImage);
			}
		}
		

		/**
		 * Shows the image and optional title in a cancelable popup. Tapping the content dismisses
		 * it, dismissal recycles the bitmap, and onStop resumes the touch listener.
		 */
		private class ShowParagraphImageAction extends ActiveAreaAction {
			private Bitmap m_paraImage;
			private String m_title;
			
			ShowParagraphImageAction(Bitmap image, String title) {
				super(ActiveAreaAction.Type.IMAGE_PARAGRAPH);
				m_paraImage = image;
				m_title = title;
			}
			
			public void exec() {
				
				final View view = inflate(getContext(), TheApp.RM().get_layout_image_paragraph_view(), null);
				final ImageView image = (ImageView)view.findViewById(TheApp.RM().get_id_para_image());
				TextView title = (TextView) view.findViewById(TheApp.RM().get_id_para_title());
				title.setTypeface(FontManager.getFont(FontManager.FontFlavour.NORMAL));
				image.setImageBitmap(m_paraImage);
				if (m_title != null) {
					title.setText(m_title);
				} else {
					title.setVisibility(View.GONE);
				}
				final FrameLayout lo = new FrameLayout(getContext());
				lo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				lo.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_image_popup_border()));
				lo.addView(view);
				final DialogFragment dlgFrag = new DialogFragment() {
					public Dialog onCreateDialog(Bundle savedInstanceState) {
		    
						Dialog dialog = new Dialog(getContext(), R.style.Theme_PopupBox);
						dialog.setContentView(lo);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						return dialog;
					}

					@Override
					public void onStop() {
						super.onStop();
						if (mOnTouchListener != null) {
							mOnTouchListener.onResume();
						}
					}
					
					public void onDismiss(DialogInterface dialog) {
						super.onDismiss(dialog);
						image.setImageBitmap(null);
						MiscDraw.recycleBitmapForce(m_paraImage);
						m_paraImage = null;
					}
				};
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgFrag.dismiss();
					}
				});
				if (m_reader.get() == null) {
					return;
				}
				dlgFrag.show(m_reader.get().getSupportFragmentManager(), "ImageParaDialogFragment");
			}
		}
		
		/**
		 * Shows the URL underlined in blue inside a popup. Tapping it dismisses the popup and
		 * opens the address with ACTION_VIEW.
		 */
		private class ShowUrlAction extends ActiveAreaAction {
			private String mUrl;

			ShowUrlAction(String url) {
				super(ActiveAreaAction.Type.EXTERNAL_HYPERLINK);
				mUrl = url;
			}
			
			public void exec() {
				TextView text = new TextView(getContext());
				text.setTextColor(Color.BLUE);
				SpannableString mUrlHyperlinked = new SpannableString(mUrl);
				mUrlHyperlinked.setSpan(new UnderlineSpan(), 0, mUrl.length(), 0);
				text.setText(mUrlHyperlinked);
				text.setClickable(true);
				final ScrollView scrollView = new ScrollView(getContext());
				scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.setPadding(NOTES_HOR_PADDING, NOTES_VERT_PADDING, NOTES_HOR_PADDING, NOTES_VERT_PADDING);
				scrollView.addView(text);
				final FrameLayout lo = new FrameLayout(getContext());
				lo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				lo.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_image_popup_border()));
				lo.addView(scrollView);
				final DialogFragment dlgFrag = new DialogFragment() {
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						Dialog dialog = new Dialog(getContext(), R.style.Theme_PopupBox);
						dialog.setContentView(lo);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						return dialog;
					}
					
					@Override
					public void onStop() {
						super.onStop();
						if (mOnTouchListener != null) {
							mOnTouchListener.onResume();
						}
					}
				};
				if (m_reader.get() == null) {
					return;
				}
				dlgFrag.show(m_reader.get().getSupportFragmentManager(), "NoteDialogFragment");
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgFrag.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(mUrl));
						getContext().startActivity(intent);
					}
				});
			}
		}

		/**
		 * Renders the note page natively into a view-sized bitmap, black in night mode (passing
		 * 255) and white otherwise. Only the left 80 percent of the width is shown, and tapping
		 * the view dismisses the popup and recycles the bitmap.
		 */
		private class ShowNoteAction extends ActiveAreaAction {
			private Bitmap m_page;
			private int m_realHeight;
			private int m_viewWidth;
			private int m_viewHeight;
			private Rect m_rect;
			private int m_curPage;
			
			ShowNoteAction(int curPage, int realHeight, int viewWidth, int viewHeight) {
				super(ActiveAreaAction.Type.NOTE);
				m_viewWidth = viewWidth;
				m_viewHeight = viewHeight;
				// Clip rectangle covering 80 percent of the width: a width of 720 gives 720 * 80 /
				// 100 = 576.
				m_rect = new Rect(0, 0, Integer.valueOf(m_viewWidth) * 80 / 100, m_viewHeight);
				m_curPage = curPage;
			}
			
			public void exec() {
				m_page = Bitmap.createBitmap(m_viewWidth, m_viewHeight, TheApp.getSafeBitmapConfig());
				int isNight = 0;
				if (getNightMode()) {
					m_page.eraseColor(Color.BLACK);
					isNight = 255;
				}
				else
					m_page.eraseColor(Color.WHITE);
				
				m_realHeight = NativeIface.Draw(m_page, isNight, m_curPage, 0); 

				View view = new View(getContext()) {
					@Override
					protected void onDraw(Canvas canvas) {
						canvas.drawBitmap(m_page, m_rect, m_rect, null);
					}
					@Override
					protected void onMeasure(int widthSpec, int heightSpec) {
						super.onMeasure(widthSpec, heightSpec);
						setMeasuredDimension(m_viewWidth * 80 / 100, m_viewHeight);
					}
				};
				final ScrollView scrollView = new ScrollView(getContext());
				scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				scrollView.setPadding(NOTES_HOR_PADDING, NOTES_VERT_PADDING, NOTES_HOR_PADDING, NOTES_VERT_PADDING);
				scrollView.addView(view);
				final FrameLayout lo = new FrameLayout(getContext());
				lo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				lo.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_image_popup_border()));
				lo.addView(scrollView);
				final DialogFragment dlgFrag = new DialogFragment() {
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						Dialog dialog = new Dialog(getContext(), R.style.Theme_PopupBox);
						dialog.setContentView(lo);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						return dialog;
					}
					
					@Override
					public void onStop() {
						super.onStop();
						if (mOnTouchListener != null) {
							mOnTouchListener.onResume();
						}
					}
				};
				if (m_reader.get() == null) {
					return;
				}
				dlgFrag.show(m_reader.get().getSupportFragmentManager(), "NoteDialogFragment");
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlgFrag.dismiss();
						MiscDraw.recycleBitmapForce(m_page);
					}
				});
			}

		}
		
		/**
		 * Pushes the current page before jumping, so the back button can return to it through
		 * m_hlinkPagesStack.
		 */
		private class GotoPageAction extends ActiveAreaAction {
			private int m_destPage;
			
			GotoPageAction(int destPage) {
				super(ActiveAreaAction.Type.HYPERLINK);
				m_destPage = destPage;
			}
			
			public void exec() {
				m_hlinkPagesStack.push(getCurrentPage());
				setCurrentPage(m_destPage);
			}
		}
	}

	/**
	 * Created lazily by the zoom action and consulted first by processBackButton.
	 */
	private ImageZoomViewer mImageZoomViewer;
}
