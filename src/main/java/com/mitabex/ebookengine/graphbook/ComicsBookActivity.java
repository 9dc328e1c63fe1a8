/*
 * Shows comic archives, which GraphBook routes here for cbr and cbz, in an ImageAlbumView added to
 * the base layout's frame. Each page change is written back through saveCurrentPage. Touches go
 * first to a brightness coordinator. While the activity is resumed, bus events open the options
 * menu or jump to a page chosen as a fraction of the page count.
 */
package com.mitabex.ebookengine.graphbook;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.mitabex.ebookengine.IReaderView;
import com.mitabex.ebookengine.ImageAlbumView;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.ui.brightness.BrightnessCoordinator;
import com.squareup.otto.Subscribe;

public class ComicsBookActivity extends GraphBookActivity {

	private ImageAlbumView m_imgView;
	private BrightnessCoordinator mBrightnessCoordinator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// m_hitem and m_hitemFile are already filled by the base onCreate, which is why this code
		// must run after super.onCreate.
		m_imgView = new ImageAlbumView(this);
		m_imgView.setHistoryItem(m_hitem, m_hitemFile);

		m_imgView.load(getHitem(), getHitem().getCurrentPos(), false, null);
		m_imgView.setOnPageChangedListener(new ImageAlbumView.IOnPageChangedListener() {
			@Override
			public void onPageChanged(int newPage) {
				saveCurrentPage(newPage);
			}
		});

		FrameLayout mainFrame = (FrameLayout) findViewById(TheApp.RM().get_id_book_view_frame());
		mainFrame.addView(m_imgView);

		m_imgView.setBookmarker(mBookmarkCorner);

		// Posted so that it runs later on the UI thread, after onCreate returns. The page count is
		// then taken as the book's overall position before the stored page is reopened.
		m_imgView.post(new Runnable() {
			@Override
			public void run() {
				getHitem().setOverallPos(m_imgView.getPagesCount());
				goToPage(getHitem().getCurrentPos());
			}
		});

		mBrightnessCoordinator = new BrightnessCoordinator(this, m_imgView, mAdditionalBrightnessView) {
			@Override
			public void cancelLongTouch() { m_imgView.cancelLongTouch(); }
		};

		m_imgView.setOnTouchListener(new IReaderView.OnTouchListener() {
			@Override
			public boolean OnTouch(float origX, float origY, int action) {
				// When the brightness gesture consumes the touch it stops here; returning false
				// leaves the touch to the view's own handling.
				if (mBrightnessCoordinator.onTouchBrightness(ComicsBookActivity.this, origX, origY, action, m_imgView.getWidth(), m_imgView.getHeight()))
					return true;

				// let next commands work as may be
				return false;
			}

			@Override public void OnEmptyTouch() {}
			@Override public void OnFinishInit() {}
			@Override public void OnStartStatusBarTimer() {}
			@Override public void setStatusBarVisible() {}
			@Override public void onResume() {}
		});
	}

	@Override
	protected void goToPage(int pageNum) {
		m_imgView.goToPage(pageNum);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Registered in onResume and removed here, so bus events reach this activity only while it
		// is in the foreground.
		BusProvider.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against a failure in onCreate before the view was assigned.
		if (m_imgView != null)
			m_imgView.closeAll();
	}

	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
		super.doShowOptionsMenu();
	}

	@Subscribe
	public void onMoveProgressEvent(MoveProgressEvent event) {
		int maxProgr = m_imgView.getPagesCount();
		// Maps the ratio onto zero-based page indexes. For 11 pages, a ratio of 0.5 gives
		// round(0.5 * 10) = 5, and a ratio of 1 gives the last index, 10.
		int newProgr = Math.round(event.getRatio() * (maxProgr - 1));
		m_imgView.goToPage(newProgr);
	}

	@Override
	protected void toggleBookmark() {
		m_imgView.toggleBookmark();
	}

}
