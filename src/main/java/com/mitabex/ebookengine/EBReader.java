/*
 * Hosts a book or image-album reader view and controls the screen chrome around it. onCreate works
 * out which history item, paragraph and bookmark flag to open, taking them from the intent or from
 * saved state. It then calls init, either at once or 1000 ms after a splash layout. init builds
 * the layout, registers the reader view on a scoped event bus, loads the book and adds a
 * brightness coordinator. From then on, touch callbacks from the reader view, a delayed runnable
 * and two translate animations share mTouchedTime and the status panel's visibility. Together they
 * slide the status panel in and out and show or hide the system bars.
 */
package com.mitabex.ebookengine;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusVisibilityEvent;
import com.mitabex.ebookengine.ui.Bookmarker;
import com.mitabex.ebookengine.ui.brightness.BrightnessCoordinator;
import com.mitabex.ebookengine.utils.Assertion;

public class EBReader extends EbrActivity {

    /**
     * Keys used both in the launching intent and in the saved-state bundle. onCreate and
     * onSaveInstanceState must agree on the history-item and paragraph keys.
     */
    public static final String EXTRA_READER_HISTORY_ITEM = "history_item";
    public static final String EXTRA_READER_PARAGRAPH = "paragraph";
    public static final String EXTRA_READER_IS_BOOKMARK = "is_bookmark";
    public static final String EXTRA_READER_TOC_SEARCH_STRING = "search_toc_string";
    public static final String EXTRA_READER_TOC_SEARCH_STRING_ON_FIRST_PAGE = "OPEN_ON_FIRST_PAGE";
    public static final String EXTRA_READER_TOC_SEARCH_STRING_ON_LAST_PAGE = "OPEN_ON_LAST_PAGE";
    public static final String EXTRA_TOC = "toc";
    public static final String EXTRA_TOC_CURRENT_PAGE = "current_page";
    public static final String EXTRA_TOC_SELECTED_ITEM = "selected_toc_item";
    /**
     * Request codes that onActivityResult switches on to tell a table-of-contents result from a
     * text-search result.
     */
    public static final int REQUEST_CODE_TOC = 1;
    public static final int REQUEST_CODE_SEARCH = 2;
    public static final int REQUEST_ID = 118;

    public static final String EXTRA_TEXT_SEARCH_BOOK_FILENAME = "book_filename";
    public static final String EXTRA_TEXT_SEARCH_STRING = "seach_string";
    public static final String EXTRA_TEXT_SEARCH_SELECTED_PARAGRAPH = "search_selected_paragraph";

    private static final boolean isResizeInFullScreen = false;

    protected View covering_view;
    protected View statusPanel;

    protected IReaderView m_readerView;
    private DialogFragment m_busyDialog;

    /**
     * Paragraph to open. -1 means no paragraph selected
     */
    private long paraToOpen;
    private boolean isBookmark;

    private final ScopedBus m_scopedBus = new ScopedBus();

    private Animation mAnimationHide = null, mAnimationShow = null;
    /**
     * Time of the last interaction that keeps the status panel on screen. mHideStatusRunnable
     * measures elapsed time against it. Setting it to Long.MAX_VALUE makes the elapsed time
     * negative, so the panel is never hidden until the value is reset.
     */
    private long mTouchedTime = System.currentTimeMillis();
    private final Handler mHandler = new Handler();
    protected static final int VIEW_INVISIBLE = 8;
    private static final long STATUSPANEL_IN_SCREEN_TIME = 3000;
    /**
     * Hides the status panel once it has gone STATUSPANEL_IN_SCREEN_TIME without interaction. If
     * the panel was touched recently, it reposts itself for only the time that remains, rather
     * than a full period.
     */
    private Runnable mHideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (statusPanel.getVisibility() == View.VISIBLE) {
                // While the panel is locked, each run counts as a fresh touch, so the runnable
                // keeps rescheduling and never hides the panel.
                if (mIsStatusPanelLocked) {
                    mTouchedTime = System.currentTimeMillis();
                }
                // Example: touched 1200 ms ago gives 1200 < 3000, so the runnable runs again after
                // 3000 - 1200 = 1800 ms.
                if (System.currentTimeMillis() - mTouchedTime < STATUSPANEL_IN_SCREEN_TIME) {
                    mHandler.postDelayed(mHideStatusRunnable, 
                            STATUSPANEL_IN_SCREEN_TIME - (System.currentTimeMillis() - mTouchedTime));
                } else if (statusPanel.getAnimation() == null
                        || !statusPanel.getAnimation().hasStarted()
                        || statusPanel.getAnimation().hasEnded()) {
                    // The hide animation only starts when no animation is running on the panel, so
                    // a slide already in progress is not restarted.
                    statusPanel.startAnimation(mAnimationHide);
                }
            }
        }
    };

    /**
     * Set in onDestroy so that an init still waiting on the 1000 ms splash delay returns without
     * building views for a destroyed activity.
     */
    protected boolean isCancelAllInitProcess = false;

    /**
     * Is status panel animation used
     */
    protected boolean isAnimationStatusPanel = false;
    /**
     * Is status panel located at bottom of reader
     */
    protected boolean isStatusPanelAtBottom = true;

    /**
     * When true, mHideStatusRunnable keeps refreshing mTouchedTime instead of hiding the panel.
     */
    private boolean mIsStatusPanelLocked = false;
    /**
     * Root of the inflated reader layout, assigned in createReaderView. It stays null until init
     * runs.
     */
    private ViewGroup mRoot;

    private View mAdditionalBrightnessView;
    //  It is displayed in full screen mode if true.
    private boolean isFullScreen = true;
    //  Search string in TOC or null if not.
    protected String searchTOCString;
    //  History item.
    protected HistoryItem startingHitem;
    //  Brightness coordinator.
    private BrightnessCoordinator mBrightnessCoordinator;

    /**
     * EBReader root view. <br>
     * Top View of current activity.
     */
    public ViewGroup getRootView() {
        return mRoot;
    }

    /**
     * Lock status panel to prevent it from hiding.
     */
    public void lockStatusPanel(boolean isStatusPanelLocked) {
        // Resetting the touch time means that after an unlock the panel still stays up for a full
        // STATUSPANEL_IN_SCREEN_TIME.
        mIsStatusPanelLocked = isStatusPanelLocked;
        mTouchedTime = System.currentTimeMillis();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Initial full screen mode.
        isFullScreen = new GeneralSettings().getFullScreen();
        searchTOCString = null;
        Bundle b;
        String flatHistoryItem;
        isBookmark = false;

        // Fresh launch: everything comes from the intent extras. The last-page marker is treated
        // as no TOC search string, while the first-page marker is passed on to load unchanged.
        if (savedInstanceState == null) {
            b = getIntent().getExtras();
            flatHistoryItem = b.getString(EXTRA_READER_HISTORY_ITEM);
            searchTOCString = b.getString(EXTRA_READER_TOC_SEARCH_STRING);
            if (EXTRA_READER_TOC_SEARCH_STRING_ON_LAST_PAGE.equals(searchTOCString)) {
                searchTOCString = null;
            }
            isBookmark = b.getBoolean(EXTRA_READER_IS_BOOKMARK);

        } else {
            // Restored launch: onSaveInstanceState writes the history item only when the reader
            // view could supply one. Without it, the intent is read again, and the paragraph is
            // then also taken from the intent.
            flatHistoryItem = savedInstanceState.getString(EXTRA_READER_HISTORY_ITEM);
            if (flatHistoryItem == null) {
                // No history item in the saved state, fall back to the intent extras
                b = getIntent().getExtras();
                flatHistoryItem = b.getString(EXTRA_READER_HISTORY_ITEM);
                isBookmark = b.getBoolean(EXTRA_READER_IS_BOOKMARK);
            } else {
                // The saved bundle supplies the paragraph. isBookmark stays false in this case,
                // because onSaveInstanceState does not store it.
                b = savedInstanceState;
            }
        }

        // Only the first unflattened history item is opened.
        startingHitem = HistoryItem.unflatten(flatHistoryItem)[0];

        // -1 means no specific paragraph. It is kept when the chosen bundle has no paragraph key.
        paraToOpen = -1;
        if (b.containsKey(EXTRA_READER_PARAGRAPH)) {
            paraToOpen = b.getLong(EXTRA_READER_PARAGRAPH);
        }

        // Applies the configured start-up system-bar state. ShowHideSystemStatusBar ignores this
        // when full-screen mode is off.
        if (TheApp.RM().isStartWithOpenStatusBar()) {
            ShowHideSystemStatusBar(true);
        } else {
            ShowHideSystemStatusBar(false);
        }

        // The splash is shown first and init is delayed 1000 ms. The final savedInstanceState is
        // captured by the runnable, so the restored bookmark and paragraph still apply after the
        // delay.
        if (TheApp.RM().isProgressBarOnBookOpen()) {
            inflateProgressSplash();
            TheApp.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {

                    init(savedInstanceState);
                }

            }, 1000);
        } else {
            init(savedInstanceState);
        }
    }

    /**
     * Inflate splash screen.
     */
    protected void inflateProgressSplash() {
        // m_readerView is still null here, so getNightMode and getBackgroundInReader read the
        // stored settings.
        if (getNightMode()) {
            setContentView(TheApp.RM().get_layout_activity_splash_night());
        } else if (getBackgroundInReader()) {
            setContentView(TheApp.RM().get_layout_activity_splash_color());
        } else {
            setContentView(TheApp.RM().get_layout_activity_splash_white());
        }
    }

    /**
     * Creates the reader view and loads the book.
     *
     * @param savedInstanceState - saved state of the activity.
     * @return - true if the reader view was created.
     */
    protected boolean init(Bundle savedInstanceState) {
        // Stops a deferred init from running after onDestroy.
        if (isCancelAllInitProcess) {
            return false;
        }
        // Create reader view, basing on loaded book type
        View view = createReaderView(startingHitem.getFilename());
        // A null view means createReaderView found no usable layout and has already called
        // finish().
        if (view == null) {
            return false;
        }

        // Inflate interface and load book
        setContentView(view);
        // The reader view joins the scoped bus before load, and onResume/onPause of this activity
        // resume or pause that bus.
        m_readerView.registerOnBus(m_scopedBus);
        m_readerView.load(startingHitem, paraToOpen, isBookmark, searchTOCString);
        //  Create a brightness coordinator if enabled.
        if (isBrightnessCoordinatorEnabled()) {
            // The coordinator receives the root view and the optional extra brightness view. A
            // long press in progress is cancelled through the reader view when the coordinator
            // asks for it.
            mBrightnessCoordinator = new BrightnessCoordinator(this, view, mAdditionalBrightnessView) {
                @Override
                public void cancelLongTouch() {

                    m_readerView.cancelLongTouch();
                }
            };
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the current position so that onCreate can reopen it. If there is no reader view or
        // no history item, nothing is saved and onCreate falls back to the intent.
        if (m_readerView != null) {
            final HistoryItem hi = m_readerView.cloneStartingHistoryItem();
            if (hi != null) {
                savedInstanceState.putString(EXTRA_READER_HISTORY_ITEM, hi.flatten());
                savedInstanceState.putLong(EXTRA_READER_PARAGRAPH, m_readerView.getParagraphToOpen());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with paused() in onPause, so bus delivery follows the activity's resumed state.
        m_scopedBus.resumed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reader view's onResume/onPause are tied to this activity's start and stop, not to
        // its resume and pause.
        if (m_readerView != null) {
            m_readerView.onResume();
        }
        if (mBrightnessCoordinator != null) {
            // Reapplies the coordinator's brightness each time the activity becomes visible.
            // onStop undoes it with resetBrightness.
            mBrightnessCoordinator.setBrightness(this);
        }
    }

    @Override
    protected void onPause() {
        m_scopedBus.paused();
        // Leaving while the book is still being parsed closes the reader view, so the parse does
        // not continue in the background.
        if (m_readerView != null && !m_readerView.parsingIsComplete()) {
            m_readerView.closeAll();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (m_readerView != null) {
            m_readerView.onPause();
        }
        if (mBrightnessCoordinator != null) {
            mBrightnessCoordinator.resetBrightness(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The cancel flag and the callback removal stop both the deferred init and any pending
        // hide from touching views after destruction.
        isCancelAllInitProcess = true;
        mHandler.removeCallbacks(mHideStatusRunnable);
        if (m_readerView != null) {
            m_readerView.closeAll();
        }
        super.onDestroy();
    }

    public void doFinish() {
        // In non-landscape orientation on API 12 or later with enough memory, a screenshot of the
        // page is handed to the closing cover screen. Otherwise the covering view is shown over
        // the page before finishing.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && TheApp.isHoneycombOrLater_12() && !TheApp.isMemoryClassLow()) {
            EbrCoverCloseActivity.setBitmapUnderCover(m_readerView.getScreenShot());

        } else {
            if (covering_view != null) {
                covering_view.setVisibility(View.VISIBLE);
            }
        }

        finish();
        // Turns off the default activity transition, so the exit is controlled only by the cover
        // logic above.
        overridePendingTransition(0, 0);
    }

    /**
     * The reader view handles back first. Only when it does not consume the press does the
     * activity finish and close the book. With no reader view, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (m_readerView != null && !m_readerView.processBackButton()) {
            doFinish();
            m_readerView.closeAll();
        }
    }

    /**
     * Inflate reader layout and do basic UI settings.
     *
     * @param filename - book name.
     * @return - view inflated from inflated layout.
     */
    private View createReaderView(String filename) {
        // The layout is chosen in this order: a subclass layout from alternativeInflate, then the
        // e-book layout, then the image-album layout. A resource id of -1 means that layout is not
        // provided.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isStatusPanelAtBottom = true;

        mRoot = (ViewGroup) alternativeInflate(inflater);
        if (mRoot == null) {
            // Choose layout basing on file type, then inflate layout
            if (EBook.isKnown(filename) && (TheApp.RM().get_layout_ebook_view() != -1)) {
                mRoot = (ViewGroup) inflater.inflate(TheApp.RM().get_layout_ebook_view(), null);
                // Only the e-book layout slides the status panel in and out. Image albums leave it
                // static.
                isAnimationStatusPanel = true;
            } else if ((ImageAlbum.isKnown(filename)) && (TheApp.RM().get_layout_image_album_view() != -1)) {
                mRoot = (ViewGroup) inflater.inflate(TheApp.RM().get_layout_image_album_view(), null);
            }
        }
        if (mRoot == null) {
            // With no layout the activity finishes at once. init sees the null result and returns
            // false.
            finish();
            return null;
        }

        // Found through the reader_view id and cast, so the layout must place an IReaderView under
        // that id.
        m_readerView = (IReaderView) mRoot.findViewById(TheApp.RM().get_id_reader_view());
        TheApp.disableHardware(mRoot);
        TheApp.disableHardware(mRoot.findViewById(TheApp.RM().get_id_reader_view()));

        covering_view = mRoot.findViewById(TheApp.RM().get_id_covering_view());

        mAdditionalBrightnessView = mRoot.findViewById(TheApp.RM().get_id_brightness_view());

        // Make corner bookmark bookmarker work (not always)
        if (TheApp.RM().get_id_bookmark_corner() != -1) {
            m_readerView.setBookmarker(new Bookmarker((ImageView) mRoot.findViewById(TheApp.RM().get_id_bookmark_corner()),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            m_readerView.toggleBookmark();
                        }
                    }));
        }

        // Create callback which perform different actions, such as hiding status panel after timeout
        m_readerView.setOnTouchListener(new IReaderView.OnTouchListener() {

            @Override
            public boolean OnTouch(float x, float y, int eventCode) {
                // The brightness coordinator sees each touch first. If it consumes the touch, the
                // subclass hook onTouch is not called.
                if (mBrightnessCoordinator != null) {
                    if (mBrightnessCoordinator.onTouchBrightness(EBReader.this, x, y,
                            eventCode, m_readerView.getWidth(), m_readerView.getHeight())) {
                        return true;
                    }
                }
                return onTouch(x, y, eventCode);
            }

            @Override
            public void OnStartStatusBarTimer() {
                // Starts the hide countdown from the beginning. An earlier posting of the same
                // runnable is not removed.
                mHandler.postDelayed(mHideStatusRunnable, STATUSPANEL_IN_SCREEN_TIME);
            }

            @Override
            public void OnFinishInit() {
                // remove the view covering the window
                if (covering_view != null) {
                    // Once the reader finishes initialising, the covering view is removed so the
                    // page becomes visible.
                    covering_view.setVisibility(View.GONE);
                }
            }

            @Override
            public void OnEmptyTouch() {

                // A tap on an empty area toggles the panel. It is set to GONE before showing, and
                // the show animation's start listener makes it VISIBLE. Subscribers learn the new
                // state from UpdateStatusVisibilityEvent.
                if (statusPanel.getVisibility() != View.VISIBLE) {
                    statusPanel.setVisibility(View.GONE);
                    statusPanel.startAnimation(mAnimationShow);
                    m_scopedBus.post(new UpdateStatusVisibilityEvent(true));
                    ShowHideSystemStatusBar(true);

                } else {
                    // The system bars are hidden later, by the hide animation's end listener.
                    statusPanel.startAnimation(mAnimationHide);
                    m_scopedBus.post(new UpdateStatusVisibilityEvent(false));
                }
                // Restarts the 3000 ms countdown that the hide runnable compares against.
                mTouchedTime = System.currentTimeMillis();
            }

            @Override
            public void setStatusBarVisible() {
                // Long.MAX_VALUE pins the panel visible: now minus MAX_VALUE is negative, so the
                // runnable never reaches the hide branch.
                mTouchedTime = Long.MAX_VALUE;
            }

            @Override
            public void onResume() {
                // Hides the system bars again whenever the reader view reports a resume.
                ShowHideSystemStatusBar(false);
            }

        });

        statusPanel = mRoot.findViewById(TheApp.RM().get_id_status_panel_bottom());
        TheApp.disableHardware(statusPanel);
        // The panel starts visible. With animation enabled, the hide countdown below slides it
        // away after 3000 ms.
        statusPanel.setVisibility(View.VISIBLE);
        updateStatusPanelBackground();

        m_readerView.setStatusPanel(statusPanel);
        Assertion.check(m_readerView != null, "EBReader layout doesn't contain a view with id 'reader_view'. Check your code!");
        if (isAnimationStatusPanel) {
            createAnimation();
            // createAnimation must run before the first scheduled hide, because the runnable
            // starts mAnimationHide.
            mHandler.postDelayed(mHideStatusRunnable, STATUSPANEL_IN_SCREEN_TIME);
        }

        return mRoot;
    }

    protected void updateStatusPanelBackground() {
        // Matches the panel to the reader's background setting: a gradient drawable when the
        // reader has a background, white otherwise.
        if (m_readerView.getBackgroundInReader()) {
            statusPanel.setBackgroundDrawable(this.getResources().getDrawable(TheApp.RM().get_drawable_background_gradient_reader()));
        } else {
            //  No background in reader, use white.
            statusPanel.setBackgroundColor(Color.WHITE);
        }
    }

    public void resetTouchedTime() {
        // Lets other components restart the panel's 3000 ms countdown, for example while the user
        // works with the panel.
        mTouchedTime = System.currentTimeMillis();
    }

    /**
     * Called when the user touched the screen.
     *
     * @param x         - x-coordinate of touched point.
     * @param y         - y-coordinate of touched point.
     * @param eventCode - code of touch event.
     * @return - true if the touch was handled.
     */
    protected boolean onTouch(float x, float y, int eventCode) {
        // Subclass hook. Returning false leaves the touch to the reader view.
        return false;
    }

    /**
     * @return current reader view
     */
    public IReaderView getReaderView() {
        return m_readerView;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true keeps a menu attached, so onPrepareOptionsMenu is called when the menu
        // key is pressed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Returning false tells Android not to display the system menu. Instead, the request
        // travels over the bus as a ShowOptionsMenuEvent.
        m_scopedBus.post(new ShowOptionsMenuEvent(-1));
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled TOC or search screen leaves the reader unchanged. Otherwise data is expected
        // to carry extras.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        final Bundle b = data.getExtras();
        switch (requestCode) {
            case REQUEST_CODE_TOC:
                // A missing selected item is ignored.
                final TocItem selectedItem = (TocItem) b.getParcelable(EXTRA_TOC_SELECTED_ITEM);
                if (selectedItem != null) {
                    m_readerView.onTocItemSelected(selectedItem);
                }
                break;
            case REQUEST_CODE_SEARCH:
                final String seachString = b.getString(EXTRA_TEXT_SEARCH_STRING);
                // getLong returns 0 when the search screen did not put a paragraph.
                final long selectedParagraph = b.getLong(EXTRA_TEXT_SEARCH_SELECTED_PARAGRAPH);
                m_readerView.onSearchResult(seachString, selectedParagraph);
                break;
            default:
                break;
        }
    }

    public void showBusyDialog() {
        // A centred sandglass image chosen by night mode serves as the dialog content.
        final ImageView sandglass = new ImageView(this);
        sandglass.setScaleType(ScaleType.CENTER);
        if (m_readerView.getNightMode()) {
            sandglass.setImageResource(TheApp.RM().get_drawable_sandglass_night_frame());
        } else {
            sandglass.setImageResource(TheApp.RM().get_drawable_sandglass_frame());
        }
        // The dialog cannot be dismissed by the user, by back or by touching outside. It stays up
        // until dismissBusyDialog, which needs the reference kept here.
        m_busyDialog = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final Dialog dialog = new Dialog(EBReader.this, R.style.Theme_PopupBox);
                dialog.setContentView(sandglass);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        };
        m_busyDialog.setCancelable(false);
        m_busyDialog.show(getSupportFragmentManager(), "BusyDialogFragment");
    }

    /**
     * Hide busy dialog fragment.
     */
    public void dismissBusyDialog() {
        // Safe to call repeatedly. The reference is cleared, so a second call does nothing.
        if (m_busyDialog != null) {
            m_busyDialog.dismiss();
            m_busyDialog = null;
        }
    }

    public boolean getNightMode() {
        // Before the reader view exists, for example while the splash is shown, the stored
        // book-view settings are used.
        if (m_readerView == null) {
            return new BookViewSettings().getNightMode();
        }
        return m_readerView.getNightMode();
    }

    /**
     * Gets setting's background in reader.
     *
     * @return
     * Returns background settings.
     */
    protected boolean getBackgroundInReader() {
        // Same fallback as getNightMode: stored settings until the reader view exists.
        if (m_readerView == null) {
            return new BookViewSettings().getBackgroundInReader();
        }
        return m_readerView.getBackgroundInReader();
    }

    /**
     * Create status panel appearing and disappearing animation.
     */
    private void createAnimation() {

        // The panel slides by its own height: down (+1.0) when it sits at the bottom, up (-1.0)
        // when at the top. Either way it moves off screen.
        if (isStatusPanelAtBottom) {
            mAnimationHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
        } else {
            mAnimationHide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
        }

        // Hiding takes 500 ms. The panel only becomes GONE and the system bars hide once the slide
        // ends.
        mAnimationHide.setDuration(500);
        mAnimationHide.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                statusPanel.setVisibility(View.GONE);
                ShowHideSystemStatusBar(false);
            }
        });


        // Showing is the reverse slide, from one panel height off screen back to 0.
        if (isStatusPanelAtBottom) {
            mAnimationShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            mAnimationShow = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
        }

        // Showing takes 400 ms. When it ends the hide countdown is scheduled, so each show is
        // followed by an automatic hide after 3000 ms without interaction.
        mAnimationShow.setDuration(400);
        mAnimationShow.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                statusPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHandler.postDelayed(mHideStatusRunnable, STATUSPANEL_IN_SCREEN_TIME);
            }
        });

    }

    /**
     * Switches the system bars and action bar together. On API 16 and later, the layout-stable and
     * layout-fullscreen flags are kept in both states, so the content does not reflow when the
     * bars appear. On API 19 and later, hiding also hides navigation in immersive mode. Older
     * versions toggle the window's FLAG_FULLSCREEN, and on API 14 and later also the navigation
     * bar.
     */
    @TargetApi(11)
    /**
     * Shows and hides status bar on full screen mode.
     */
    private void ShowHideSystemStatusBar(boolean isShow) {
        if (!isFullScreen) {
            // When full screen mode switched off we do not process button status bar modes(open\close)
            return;
        }

        if (TheApp.isJellybeanOrLater_16()) {
            if (isShow) {
                getWindow().getDecorView().setSystemUiVisibility(TheApp.isAndroid_4_4_OrLater_19() ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }

            } else {
                getWindow().getDecorView().setSystemUiVisibility(TheApp.isAndroid_4_4_OrLater_19() ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE) : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN));
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

        } else {
            if (isShow) {
                if (TheApp.isIceCreamSandwichOrLater_14())
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                if (TheApp.isIceCreamSandwichOrLater_14())
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

        }
    }

    /**
     * Lets subclasses inflate their own root view instead of the default layout.
     *
     * @param inflater - {@link LayoutInflater inflater} to use.
     * @return custom root {@link View}, or <code>null</code> to inflate the default layout.
     */
    protected View alternativeInflate(LayoutInflater inflater) {
        // Returning null selects the layout by file type in createReaderView. A subclass may also
        // change isStatusPanelAtBottom here before the animations are built.
        return null;
    }

    /**
     * Check if activity should create brightness coordinator.
     *
     * @return true is enabled
     */
    protected boolean isBrightnessCoordinatorEnabled() {
        // When false, init creates no coordinator, so touches go straight to onTouch and
        // brightness is never set or reset.
        return true;
    }

}
