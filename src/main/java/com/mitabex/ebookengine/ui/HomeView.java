/*
 * Home screen that shows the current book, up to three recent books from the reading history, and
 * three counter buttons that open the bookshelf, top-list and online screens. update rebuilds the
 * book area from ReadingHistory and runs on resume and on every UpdateHomeEvent. onUpdateStatus
 * copies the stored counters from GeneralSettings onto the buttons. The view takes part in the
 * event bus as both producer and subscriber. It caches the views it creates, so a slot whose
 * entity type is unchanged is updated in place rather than rebuilt.
 */
package com.mitabex.ebookengine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.IBusComponentHomeScreen;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateHomeEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusImageEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.online.OnlineActivity;
import com.mitabex.ebookengine.top10x10.ActivityBookShelfCategory;
import com.mitabex.ebookengine.top10x10.ActivityTop10x10Category;
import com.mitabex.ebookengine.ui.itemview.ItemViewFactory;
import com.mitabex.ebookengine.ui.itemview.SimpleHomeView;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

public class HomeView extends ScreenView implements IBusComponentHomeScreen {

    /**
     * Cached view for the current book and the entity type it was built for; update reuses the
     * view only while the type matches.
     */
    private SimpleHomeView mCurView = null;
    private EntityMan.EntityType mCurViewType = EntityMan.EntityType.UNKNOWN;
    /**
     * Per-slot caches for the three history frames, where index i shows history entry i + 1. A
     * slot's type goes back to UNKNOWN when it shows the empty placeholder, which forces a rebuild
     * next time.
     */
    private final SimpleHomeView mHistViews[] = {null, null, null};
    private final EntityMan.EntityType mHistViewTypes[] = {EntityMan.EntityType.UNKNOWN, EntityMan.EntityType.UNKNOWN, EntityMan.EntityType.UNKNOWN};

    protected NumButton btnBookShelf;
    protected NumButton livejournalButton;
    protected NumButton btnTop10x10;

    public HomeView(Context context) {
        super(context);
    }

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        btnBookShelf = (NumButton) findViewById(TheApp.RM().get_id_button_book_shelf());

        btnBookShelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBookShelfActivity();
            }
        });

        // A -1 id means there is no such button to look up, so findViewById and the listener are
        // skipped in that case.
        if (TheApp.RM().get_id_button_fandorin_audio_books() != -1) {
            findViewById(TheApp.RM().get_id_button_fandorin_audio_books()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getContext().startActivity(TheApp.RM().generateContentActivityIntent(
                            getContext(),
                            null
                    ));
                }
            });
        }

        btnTop10x10 = (NumButton) findViewById(TheApp.RM().get_id_button_top_10x10());
        btnTop10x10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTop100Activity();
            }
        });

        livejournalButton = (NumButton) findViewById(TheApp.RM().get_id_button_akunin_online());
        livejournalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOnlineActivity();
            }
        });

        // Fills the counters once all three NumButtons are bound. The event argument is never
        // read, so null is passed.
        onUpdateStatus(null);
    }

    /**
     * Clears the badge and the stored count before starting the activity, so the counter reads
     * zero when this screen resumes. The cast requires the view to live inside an Activity
     * context.
     */
    protected void startBookShelfActivity() {
        Activity parentActivity = (Activity) getContext();
        btnBookShelf.setNumber(0);
        GeneralSettings settings = new GeneralSettings();
        settings.setBookShelfUpdateCount(0);

        Intent intentBookShelf = new Intent(getContext(), ActivityBookShelfCategory.class);
        parentActivity.startActivity(intentBookShelf);
    }

    protected void startTop100Activity() {
        Activity parentActivity = (Activity) getContext();
        btnTop10x10.setNumber(0);
        GeneralSettings settings = new GeneralSettings();
        settings.setTop10x10UpdateCount(0);

        Intent intentTop100 = new Intent(getContext(), ActivityTop10x10Category.class);
        parentActivity.startActivity(intentTop100);
    }

    /**
     * Follows the same steps as startBookShelfActivity and startTop100Activity, except that the
     * stored online count is cleared through resetOnlineUpdateCount.
     */
    protected void startOnlineActivity() {
        Activity parentActivity = (Activity) getContext();
        livejournalButton.setNumber(0);
        GeneralSettings settings = new GeneralSettings();
        settings.resetOnlineUpdateCount();

        Intent intentOnline = new Intent(getContext(), OnlineActivity.class);
        parentActivity.startActivity(intentOnline);
    }

    /*********************************************
     * IBusComponentHomeScreen methods
     *********************************************/

    @Produce
    public UpdateStatusImageEvent produceUpdateStatusImageEvent() {
        // Otto calls this producer when a subscriber for UpdateStatusImageEvent registers. The
        // bitmap is decoded again on each call, so every new subscriber gets its own Bitmap
        // instance.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), TheApp.RM().get_drawable_mitabex());
        UpdateStatusImageEvent evt = new UpdateStatusImageEvent(bmp);
        return evt;
    }

    @Produce
    public UpdateHomeEvent produceUpdateHomeEvent() {
        // Supplies a fresh event to each new UpdateHomeEvent subscriber, so subscribers such as
        // onUpdateHome refresh as soon as they register.
        return new UpdateHomeEvent();
    }

    @Subscribe
    public void onUpdateStatus(UpdateCounters evt) {
        // Reads the three counts from a new GeneralSettings on each call, so the badges show the
        // stored values. The event is never read, which is why update and onFinishInflate call
        // this with null.
        GeneralSettings settings = new GeneralSettings();
        livejournalButton.setNumber(settings.getOnlineUpdateCount());
        btnTop10x10.setNumber(settings.getTop10x10UpdateCount());
        btnBookShelf.setNumber(settings.getBookShelfUpdateCount());
    }

    @Subscribe
    public void onUpdateHome(UpdateHomeEvent evt) {
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the book area each time the screen resumes, which picks up history changes made
        // while it was paused.
        update();
    }

    @Override
    public void registerOnBus(ScopedBus eventBus) {
        eventBus.register(this);
    }

    @Override
    public void unregisterOnBus(ScopedBus eventBus) {
        eventBus.unregister(this);
    }

    private void update(){

        MemoryUtils.LogLag("HomeView start");

        FrameLayout curbook = (FrameLayout)findViewById(TheApp.RM().get_id_current_book_frame());

        // hist[0] is shown as the current book, and hist[1] to hist[3] fill the three history
        // slots. With an empty history, the help file takes the current-book place.
        String hist[] = new ReadingHistory().getHistory();


        final eFile book;
        if(hist.length > 0) {
            book = FileFactory.create(hist[0]);
        } else {
            book = EntityMan.getHelpFile();
        }

        final int id[] = new int[3];
        id[0] = TheApp.RM().get_id_home_hist1();
        id[1] = TheApp.RM().get_id_home_hist2();
        id[2] = TheApp.RM().get_id_home_hist3();


        // Slot i shows hist[i + 1] when that entry exists. For example, with hist.length == 2,
        // slot 0 shows hist[1], while slots 1 and 2 get the empty placeholder.
        for(int i = 2; i >= 0; --i) {
            if( (i + 1) < hist.length) {

                final eFile b = FileFactory.create(hist[i + 1]);
                final EntityMan.EntityType type = EntityMan.getEntityType(b);

                FrameLayout frame = (FrameLayout)findViewById(id[i]);
                // Reuses the cached view when it holds the same entity type, updating it with the
                // new file instead of creating a new one.
                if(mHistViews[i] != null && type == mHistViewTypes[i]) {
                    Log_debug.d("HomeView", "mHistViews["+i+"].UpdateWithoutRecreate");
                    mHistViews[i].update(b);
                } else {
                    Log_debug.d("HomeView", "mHistViews["+i+"].CREATE");
                    mHistViews[i] = (SimpleHomeView) ItemViewFactory.createViewFor(
                            getContext(), ItemViewFactory.FactoryVariety.HOME_HISTORY, b);
                    mHistViewTypes[i] = type;

                    // On a type change, the frame is cleared before the new view is added. The
                    // border drawable for slot i + 1 is applied only when its id is not -1.
                    frame.removeAllViews();
                    if(TheApp.RM().get_drawable_home_history_book_border(i + 1) != -1) {
                        frame.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_home_history_book_border(i + 1)));
                    }
                    frame.addView(mHistViews[i]);
                }

                // The listener is set on every pass, whether the view was reused or rebuilt, so a
                // click opens the file currently in that slot.
                frame.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EntityMan.launch((android.app.Activity) getContext(), b.getAbsolutePath());
                    }
                });

            } else {
                // Clearing the cache here makes the next non-empty pass create a new view, because
                // the frame's contents are replaced by the placeholder below.
                mHistViews[i] = null;
                mHistViewTypes[i] = EntityMan.EntityType.UNKNOWN;

                ImageView iv = new ImageView(getContext());
                iv.setImageResource(TheApp.RM().get_drawable_home_history_empty());
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LinearLayout.LayoutParams v1lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                // LayoutParams margins are in pixels, so the placeholder sits 15 px inside the
                // frame on every side.
                v1lp.bottomMargin = 15;
                v1lp.topMargin = 15;
                v1lp.leftMargin = 15;
                v1lp.rightMargin = 15;
                iv.setLayoutParams(v1lp);

                FrameLayout frame = (FrameLayout)findViewById(id[i]);
                frame.removeAllViews();
                if(TheApp.RM().get_drawable_home_history_book_border(i + 1) != -1) {
                    frame.setBackgroundDrawable(getResources().getDrawable(TheApp.RM().get_drawable_home_history_book_border(i + 1)));
                }

                frame.addView(iv);
            }
        }

        final eFile curBook = book;
        final EntityMan.EntityType curType = EntityMan.getEntityType(curBook);

        // Follows the same reuse rule as the history slots. On a type change, the old view is
        // removed and recycled, and a CURRENT-variety view takes its place.
        if(mCurView != null && curType == mCurViewType) {
            Log_debug.d("HomeView", "CurView.UpdateWithoutRecreate");
            mCurView.update(curBook);
        } else {
            Log_debug.d("HomeView", "CurView.CREATE");
            mCurViewType = curType;
            curbook.removeAllViews();
            if(mCurView != null) {
                mCurView.recycle();
            }
            mCurView = (SimpleHomeView) ItemViewFactory.createViewFor(
                    getContext(), ItemViewFactory.FactoryVariety.CURRENT, curBook);
            curbook.addView(mCurView);
        }

        curbook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EntityMan.launch((android.app.Activity) getContext(), curBook.getAbsolutePath());
            }
        });

        // The counters are also refreshed at the end of every rebuild.
        onUpdateStatus(null);

        MemoryUtils.LogLag("HomeView end");
    }

    @Subscribe
    public void onShowOptionsMenu(ShowOptionsMenuEvent evt) {
        // item 0 opens the achievements screen, if the app has one
        if(evt.mItemId == 0 &&
                TheApp.RM().get_layout_activity_achievement() != -1) {
            Intent i = new Intent(getContext(), AchievementActivity.class);
            getContext().startActivity(i);
        }
    }

    @Override
    public boolean isYourChild(Object childCandidat) {
        return childCandidat == this;
    }
}
