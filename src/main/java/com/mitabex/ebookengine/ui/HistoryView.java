/*
 * Screen that shows the reading history as a list with a separate scrollbar and wires both into
 * the event bus. After inflation it looks up the list and scrollbar and sets the scrollbar as the
 * list's scroll-state listener. registerOnBus puts the view, list and scrollbar on the bus;
 * unregisterOnBus removes them in reverse order and then recycles the list. Pause and resume are
 * passed on to the list.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.ui.list.eBookListView;

public class HistoryView extends ScreenView implements IBusComponentHomeScreen {

    private eBookListView lv;
    private EbrScrollBar lvScroll;

    public HistoryView(Context context) {
        super(context);
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs from onFinishInflate because the child views exist only after inflation; until then lv
     * and lvScroll are null.
     */
    private void init(Context context) {
        lv = (eBookListView) findViewById(TheApp.RM().get_id_history_list_view());
        lvScroll = (EbrScrollBar) findViewById(TheApp.RM().get_id_ebr_scrollbar());
        lv.setOnScrollableStateChangedListener(lvScroll);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    /*********************************************
     * IBusComponentHomeScreen interface
     *********************************************/

    @Override
    public void registerOnBus(ScopedBus eventBus) {
        eventBus.register(this);
        eventBus.register(lv);
        eventBus.register(lvScroll);
    }

    @Override
    public void unregisterOnBus(ScopedBus eventBus) {
        eventBus.unregister(lvScroll);
        eventBus.unregister(lv);
        eventBus.unregister(this);
        lv.recycle();
    }

    @Override
    public boolean isYourChild(Object childCandidat) {
        return childCandidat == lv ||
                childCandidat == lvScroll;
    }

    @Override
    public void onPause() {
        lv.onPause();
    }

    @Override
    public void onResume() {
        lv.onResume();
    }
}
