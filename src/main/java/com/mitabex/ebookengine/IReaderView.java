package com.mitabex.ebookengine;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.ebookengine.eventbus.IBusComponent;
import com.mitabex.ebookengine.ui.Bookmarker;

/**
 * Contract for the reader's page view; as an IBusComponent it also takes part in the event bus.
 */
public interface IReaderView extends IBusComponent{

	/**
	 * Открыть кинигу по книжной позиции с возможным позиционированием на параграф
	 */
	void load(HistoryItem pos, long paragraph, boolean forceReloadingIndex, String progress);

    Bitmap getScreenShot();
    boolean getNightMode();
    /**
     * Same signatures as View's size getters, so an implementing View satisfies them without extra
     * code.
     */
    int getWidth();
    int getHeight();

    void	onResume();

	HistoryItem cloneStartingHistoryItem();

	void toggleBookmark();

	/**
	 * Перейти на указанное место по строке поиска
	 */
	void onSearchResult(String query, final long pos);

	void     onPause();
	/**
	 * Обработка нажатия на кнопку "назад".
	 * @return false, если дальше не куда идти
	 */
	boolean	processBackButton();
	/**
	 * Listener the view reports touches and lifecycle steps to, installed through
	 * setOnTouchListener.
	 */
	interface OnTouchListener{
		boolean	OnTouch(float x, float y, int action);
		void	OnEmptyTouch();
		void	onResume();
		void	OnFinishInit();
		void	OnStartStatusBarTimer();
        void	setStatusBarVisible();
	}
	void onTocItemSelected(TocItem item);

	void setOnTouchListener(OnTouchListener listener);

	boolean getBackgroundInReader();
    void setBookmarker(Bookmarker bookmarker);

    void setStatusPanel(View statusPanel);

	void setLastPageForced();
	void setFirstPageForced();
	void closeAll();
	boolean parsingIsComplete();
	long getParagraphToOpen();
    /**
     * If long touch is started but isn't complete, it will be canceled
     */
    void cancelLongTouch();
    /**
     * Declared here so holders of the interface can forward raw MotionEvents.
     */
    boolean onTouchEvent(MotionEvent event);
}
