/*
 * Shows the pages of a static ImageAlbum in a ViewPager, with one fragment per page and a copy of
 * each end image padded onto the other end so paging wraps around. With n images, the adapter has
 * n + 2 positions, and position p shows image p % n. When page 0 or page n + 1 is selected, the
 * view jumps without animation to page n or page 1, which show the same images. Fragments are
 * static and reach the album and the tap listener only through the static fields, so load must run
 * before any fragment builds its view. Taps at the screen edges turn pages when the setting allows
 * it, and bookmarks are toggled and stored on the shared HistoryItem.
 */
package com.mitabex.ebookengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.ui.Bookmarker;
import com.mitabex.ebookengine.ui.animation.CurlPageTransformer;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.OptionsDialog;
import com.squareup.otto.Subscribe;

import java.io.File;

public class ImageAlbumView extends ViewPager implements IReaderView {
	static final String LOG_TAG = "ImageAlbumView";

	/**
	 * Static so the static ImageFragment can read it in onCreateView; closeAll nulls it for every
	 * instance.
	 */
	private static ImageAlbum m_album;
	private HistoryItem m_hitem = null;
	private File m_hitemFile = null;
	private IOnPageChangedListener m_pageChangedListener;
	private Bookmarker mBookMarker = null;
	private View statusPanel = null;
	private ImageFragmentPagerAdapter adapter;
	/**
	 * Static for the same reason as m_album. Each init or attach overwrites it, so every fragment
	 * uses the listener of the most recently created or attached view. Detaching clears it.
	 */
	private static View.OnTouchListener mOnTouchListener;
	/**
	 * This instance's own tap handler; onAttachedToWindow publishes it to the static field that
	 * fragments attach.
	 */
	private View.OnTouchListener mImageTouchListener;
	private IReaderView.OnTouchListener mIReaderViewOnTouchListener = null;

	public ImageAlbumView(Context context) {
		super(context);
		init(context);
	}

	public ImageAlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The file is where toggleBookmark stores the history item after each change.
	 */
	public void setHistoryItem(HistoryItem hitem, File file) {
		m_hitem = hitem;
		m_hitemFile = file;
	}

	@Override
	public void setBookmarker(Bookmarker bookmarker) {
		mBookMarker = bookmarker;
	}

	private void init(Context context) {
		// FragmentStatePagerAdapter adds page fragments into the pager by its id, so a pager with
		// no id needs one set.
		if (getId() == NO_ID)
			setId(R.id.IMAGE_ALBOM_VIEW_ID);
		// The context must be an EbrActivity, because its support fragment manager owns the page
		// fragments.
		adapter = new ImageFragmentPagerAdapter(((EbrActivity) context).getSupportFragmentManager());
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageSelected(final int position) {
				Log_debug.d(LOG_TAG, "onPageSelected, position = " + position);
				// The position is reduced modulo the image count, so the wrap pages report real
				// indices. For example, with 3 images, position 3 reports page 0 and position 4
				// reports page 1.
				if (m_pageChangedListener != null)
					m_pageChangedListener.onPageChanged(position % getPagesCount());
				m_album.setCurrentIndex(position % getPagesCount());

				// for current page
				if (m_hitem != null && mBookMarker != null )
					mBookMarker.setBookmarkState(false, hasBookmarkAt(getCurrentPage()), false, false);
				// The jump is posted so that it runs after this callback returns, not during the
				// current selection. Position 0 shows image 0, as does position n, and position n
				// + 1 shows image 1, as does position 1.
				if (position == 0)
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							setCurrentItem(getPagesCount(), false);
						}
					});
				if (position >= getPagesCount() + 1)
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							setCurrentItem(1, false);
						}
					});
			}
		});

		// The same listener goes to the static field and to this instance, so later attachments
		// can restore it.
		mOnTouchListener = mImageTouchListener = new View.OnTouchListener() {

			private PointF touch = null;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A reader-level listener that returns true consumes the event before any tap
				// handling.
				if (mIReaderViewOnTouchListener != null) {
					if (mIReaderViewOnTouchListener.OnTouch(event.getX(), event.getY(), event.getAction()) == true)
						return true;
				}

				if (isTapTurnsPage() == true) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						touch = new PointF(event.getX(), event.getY());
						// Returning true on DOWN keeps the view receiving the later UP event,
						// which the tap test needs.
						return true;
					} else if (action == MotionEvent.ACTION_UP) {
						// The movement is measured as |dx| + |dy| against twice the touch slop.
						// With a slop of 8 px, the limit is 16, so a move of 5 + 6 = 11 still
						// counts as a tap.
						if (Math.abs(event.getX() - touch.x) + Math.abs(event.getY() - touch.y) < 2 * ViewConfiguration
								.get(TheApp.getContext()).getScaledTouchSlop())
							onSingleTapConfirmed(event);
						return true;
					} else if (action == MotionEvent.ACTION_MOVE) {
						return false;
					}
				}
				return false;
			}
		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching makes this view's handler the one that newly created fragments use.
		mOnTouchListener = mImageTouchListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The static field is cleared only if it still holds this view's handler, so a newer
		// view's listener survives.
		if (mOnTouchListener == mImageTouchListener)
			mOnTouchListener = null;
		super.onDetachedFromWindow();
	}

	public void setOnPageChangedListener(IOnPageChangedListener listener) {
		m_pageChangedListener = listener;
	}

	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent data) {
		OptionsDialog.createMinimalWithExit((Activity) getContext()).show();
	}

	public void goToPage(int pageNumber) {
		// Negative numbers wrap from the end, so -1 becomes n - 1. Since the album index equals
		// the pager position, index + 1 lands on the wrapped copy.
		this.setCurrentItem(pageNumber < 0 ? pageNumber + getPagesCount() : pageNumber);
		if (m_pageChangedListener != null)
			m_pageChangedListener.onPageChanged(m_album.getCurrentIndex());
	}

	public int getPagesCount() {
		// Zero while no album is loaded.
		return (m_album == null) ? 0 : m_album.getImageCount();
	}

	public int getCurrentPage() {
		return m_album.getCurrentIndex();
	}

	@Override
	public void closeAll() {
		if (m_album != null) {
			m_album.close();
			m_album = null;
		}
	}

	@Override
	public void load(HistoryItem hitem, long paragraph, boolean needAnim, String pageProperties) {
		m_hitem = hitem;
		// The album is sized to the display. Its current index becomes the starting pager
		// position.
		m_album = ImageAlbum.load(hitem.getFilename(), TheApp.getDisplayWidth(), TheApp.getDisplayHeight());
		if (TheApp.isHoneycombOrLater_12())
			setPageTransformer(true, new CurlPageTransformer());
		setAdapter(adapter);
		this.setCurrentItem(m_album.getCurrentIndex());
	}

	@Override
	public boolean parsingIsComplete() {
		return true;
	}

	@Override
	public boolean processBackButton() {
		return false;
	}

	@Override
	public void registerOnBus(ScopedBus busOtto) {
		busOtto.register(this);
	}

	@Override
	public void unregisterOnBus(ScopedBus busOtto) {
		busOtto.unregister(this);
	}

	@Override
	public boolean getNightMode() {
		return false;
	}

	@Override
	public boolean getBackgroundInReader() {
		BookViewSettings settings = new BookViewSettings();
		return settings.getBackgroundInReader();
	}

	@Override
	public void setStatusPanel(View v) {
		statusPanel = v;
		statusPanelBackgroundUpdate();
	}

	private void statusPanelBackgroundUpdate() {
		if (statusPanel != null) {
			// Night mode is always false here, so the choice falls to the reader-background
			// setting, else white.
			if (getNightMode())
				statusPanel.setBackgroundColor(Color.BLACK);
			else if (getBackgroundInReader())
				statusPanel.setBackgroundDrawable(getResources().getDrawable(
						TheApp.RM().get_drawable_background_gradient_reader()));
			else
				statusPanel.setBackgroundColor(Color.WHITE);
			statusPanel.invalidate();
		}
	}

	@Override
	public void cancelLongTouch() {
	}

	@Override
	public void onTocItemSelected(TocItem item) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void setOnTouchListener(IReaderView.OnTouchListener listener) {
		mIReaderViewOnTouchListener = listener;
	}

	@Override
	public Bitmap getScreenShot() {
		return m_album.getImage(getCurrentPage());
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (isTapTurnsPage()) {
			RectF bounds = new RectF(0, 0, getWidth(), getHeight());
			PointF touchPoint = new PointF(e.getX(), e.getY());
			// The forward zones are tested first, so a corner in both sets goes forward. For
			// example, at 600x700 a tap at (50, 650) is in the bottom band (y >= 600), so it moves
			// forward.
			if (isForwardZone(touchPoint, bounds)) {
				goToPage(m_album.getCurrentIndex() + 1);
				return true;
			} else if (isBackwardZone(touchPoint, bounds)) {
				goToPage(m_album.getCurrentIndex() - 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public void toggleBookmark() {
		if (m_hitem == null)
			return;
		final int currentPage = getCurrentPage();
		// The bookmark state is keyed by the album's current index.
		if (m_hitem.hasBookmarkAt(currentPage)) { // delete
			m_hitem.deleteBookmark(m_hitem);
			if (mBookMarker != null)
				mBookMarker.setBookmarkState(false, false, false, false);
		} else { // add
			// The new bookmark is a copy of the history item, given an empty name.
			HistoryItem copy = m_hitem.copy();
			copy.setName("");
			m_hitem.addBookmark(copy);
			if (mBookMarker != null)
				mBookMarker.setBookmarkState(false, true, false, false);
		}
		// The item is stored after every toggle, whether a bookmark was added or deleted.
		m_hitem.store(m_hitemFile);
	}

	protected boolean isTapTurnsPage() {
		BookViewSettings settings = new BookViewSettings();
		return settings.isTapTurnsPage();
	}

	private boolean isRightZone(PointF point, RectF bounds) {
		// The right sixth: with width 600, x >= 500.
		return point.x >= bounds.left + 5 * bounds.width() / 6;
	}

	private boolean isBottomZone(PointF point, RectF bounds) {
		// The bottom seventh: with height 700, y >= 600.
		return point.y >= bounds.top + 6 * bounds.height() / 7;
	}

	private boolean isLeftZone(PointF point, RectF bounds) {
		// The left sixth: with width 600, x < 100.
		return point.x < bounds.left + bounds.width() / 6;
	}

	private boolean isTopZone(PointF point, RectF bounds) {
		// The top seventh: with height 700, y < 100.
		return point.y < bounds.top + bounds.height() / 7;
	}

	private boolean isForwardZone(PointF point, RectF bounds) {
		return isRightZone(point, bounds) || isBottomZone(point, bounds);
	}

	private boolean isBackwardZone(PointF point, RectF bounds) {
		return isLeftZone(point, bounds) || isTopZone(point, bounds);
	}

	private boolean hasBookmarkAt(int pos) {
		return m_hitem == null ? false : m_hitem.hasBookmarkAt(pos);
	}

	@Override
	public HistoryItem cloneStartingHistoryItem() {
		return m_hitem.copy();
	}

	@Override
	public long getParagraphToOpen() {
		return 0;
	}

	public interface IOnPageChangedListener {
		void onPageChanged(int page);
	}

	@Override
	public void onSearchResult(String searchPattern, long currentSearchOffset) {

	}

	@Override
	public void setFirstPageForced() {
	}

	@Override
	public void setLastPageForced() {

	}

	private class ImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

		public ImageFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The fragment number is the position minus one, so position 0 gives -1. The fragment
			// adds the one back when it picks its image.
			return ImageFragment.newInstance(position - 1);
		}

		@Override
		public int getCount() {
			// Two extra positions hold the wrap-around copies of the end images.
			return getPagesCount() + 2;
		}

	}

	public static class ImageFragment extends Fragment {
		private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
		private static final String SAVE_PAGE_NUMBER = "save_page_number";

		private Bitmap mBmp;

		private int mPageNumber;

		private static ImageFragment newInstance(int pageNumber) {
			ImageFragment fragment = new ImageFragment();
			Bundle args = new Bundle();
			args.putInt(ARGUMENT_PAGE_NUMBER, pageNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A saved page number takes precedence over the creation arguments when the fragment
			// is recreated.
			if (savedInstanceState != null) {
				mPageNumber = savedInstanceState.getInt(SAVE_PAGE_NUMBER);
				Log_debug.d(LOG_TAG, "savedInstanceState.getInt=" + mPageNumber);
			} else {
				mPageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
				Log_debug.d(LOG_TAG, "onCreate mPageNumber=" + mPageNumber);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(TheApp.RM().get_layout_image_album_fragment(), null);
			// The modulo maps the shifted number to an image index. With 3 images, a page number
			// of -1 gives (-1 + 1 + 3) % 3 = 0, and 3 gives 1.
			mBmp = m_album.getImage((mPageNumber + 1 + m_album.getImageCount()) % m_album.getImageCount());
			ImageView mImageView = (ImageView) view.findViewById(TheApp.RM().get_id_image());
			mImageView.setImageBitmap(mBmp);
			// The handler is read from the static field when the view is built, so it is the last
			// one published by an attached view, or null.
			mImageView.setOnTouchListener(mOnTouchListener);

			return view;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt(SAVE_PAGE_NUMBER, mPageNumber);
		}

		@Override
		public void onDestroy() {
			// The bitmap taken from the album is recycled when the fragment is destroyed.
			MiscDraw.recycleBitmap(mBmp);
			super.onDestroy();
			Log_debug.d(LOG_TAG, "onDestroy mPageNumber=" + mPageNumber);
		}
	}
}
