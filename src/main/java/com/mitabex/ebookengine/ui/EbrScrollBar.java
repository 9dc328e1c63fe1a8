/*
 * A custom-drawn scroll indicator that paints a black rounded slider over a background drawable.
 * State arrives either directly through the IOnScrollableStateChangedListener callback or through
 * Otto bus events. Bus events are accepted only when their scrollableId equals the buddy id set
 * with setBuddy. setState clamps the values and invalidates, and onDraw sizes and places the
 * slider in proportion to position, total and visible amounts. The bar removes itself from layout
 * when the resource manager enables the list's native vertical scroll bar.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_Bookmarks;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_FileMan;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_History;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_audiobooks;
import com.mitabex.ebookengine.eventbus.ScrollableStateChangedEvent_fandorin;
import com.squareup.otto.Subscribe;

public class EbrScrollBar extends View implements IOnScrollableStateChangedListener
{
    private final static int
        VERTICAL = 0,
        HORIZONTAL = 1;
    /**
     * Inset in pixels between the track edge and the slider on each side.
     */
    private final static int SLIDER_GAP = 3;
    private final static int SLIDER_CORNER = 4;
    private Paint m_sliderPaint;
    private final int m_orientation;
    /**
     * m_posCount stays at least 1 through setState, so the divisions in calcSliderBounds never
     * divide by zero. A buddy id of 0 matches only events whose scrollableId is 0.
     */
    private int m_buddyId = 0,
        m_threshold,
        m_posCount = 1,
        m_currentPos = 0,
        m_visibleCount = 0;
    
    public EbrScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_sliderPaint = new Paint();
        m_sliderPaint.setAntiAlias(true);
        m_sliderPaint.setColor(0xFF000000);
        m_sliderPaint.setStyle(Paint.Style.FILL);

        // Reads attributes from the custom namespace, so this constructor needs non-null attrs. A
        // missing orientation gives VERTICAL.
        m_orientation = attrs.getAttributeIntValue("http://com.mitabex.ebookengine/schema", "orientation", VERTICAL);
        m_threshold = attrs.getAttributeIntValue("http://com.mitabex.ebookengine/schema", "pos_count_threshold", 10);
        
        setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_scroll_bar_background()));
        // With the native scroll bar in use this view is GONE, taking no layout space.
        if( TheApp.RM().isListViewVerticalScrollBarEnabled() ) this.setVisibility( View.GONE );
    }
    
    public void setBuddy(int buddyId) {
        m_buddyId = buddyId;
    }
    
    /**
     * Clamps position into 0..posCount-1 and total to at least 1. For example, position 500 with
     * total 400 becomes 399, and a total of 0 becomes 1.
     */
    public void setState(int currentPos, int posCount, int visibleCount) {
        m_posCount = Math.max(1, posCount);
        m_currentPos = Math.max(0, Math.min(currentPos, m_posCount-1));
        m_visibleCount = visibleCount;
        invalidate();
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent e) {
        // Callers pass the list's System.identityHashCode to setBuddy, because that is the id the
        // lists put in each event.
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent_Bookmarks e) {
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent_fandorin e) {
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent_audiobooks e) {
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent_FileMan e) {
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Subscribe public void onScrollableStateChanged(ScrollableStateChangedEvent_History e) {
        if (m_buddyId == e.scrollableId)
            setState(e.currentPos, e.posCount, e.visibleCount);
    }
    
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        RectF rect = calcSliderBounds();
        canvas.drawRoundRect(rect, SLIDER_CORNER, SLIDER_CORNER, m_sliderPaint);
    }
    
    /**
     * The track is the view size minus 3 pixels on each side. For example, vertically with height
     * 206 (H=200), position 330, total 400 and visible 100, y = 3+200*330/400 = 168 and h =
     * 200*100/400-3 = 47.
     */
    private RectF calcSliderBounds() {
        float x, y, w, h;
        
        if (m_orientation == VERTICAL) {
            final float H = getHeight() - 2*SLIDER_GAP;
            // A total of 1 pins the slider to the start of the track.
            y = 3 + ((m_posCount > 1) ? H * m_currentPos / m_posCount : 0);
            x = 3;
            w = getWidth() - 2*SLIDER_GAP;
            h = H * m_visibleCount / m_posCount - SLIDER_GAP;
        } else {
            final float W = getWidth() - 2*SLIDER_GAP;
            x = 3 + ((m_posCount > 1) ? W * m_currentPos / m_posCount : 0);
            y = 3;
            w = W * m_visibleCount / m_posCount - SLIDER_GAP;
            h = getHeight() - 2*SLIDER_GAP;
        }
        
        return new RectF(x, y, x+w, y+h);
    }

    @Override
    public void onScrollableStateChanged(int currentPos, int posCount, int visibleCount) {
        setState(currentPos, posCount, visibleCount);
    }

}
