/*
 * Hosts the audio player screen around one shared AudioPlayer, which it keeps in a static field
 * and obtains asynchronously on first use. On a fresh start with extras, loadExtras shows a
 * spinning progress layout while the player loads a file or stream, then inflates the player
 * layout, calls setupContentView and starts playback. Bus events, received only between onResume
 * and onPause, drive updateProgress, which redraws times, progress bars, titles and the play/pause
 * icon from the player state. Title and cover overrides are static so they survive activity
 * recreation. Both updateProgress and the cover runnable retry on a 1000 ms delay until the layout
 * is ready or measured.
 */
package com.mitabex.ebookengine;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.LastAudioFinishedEvent;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.MetaInfoReadyEvent;
import com.mitabex.ebookengine.eventbus.UpdatePlayerProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.squareup.otto.Subscribe;

public class AudioPlayerActivity extends EbrActivity {
    private static final String LOG_TAG = "AudioPlayerActivity";

    /**
     * Intent extra keys read by loadExtras, isUnboughtAudio and showBuyDialog.
     */
    public static final String EXTRA_PUT_TO_HISTORY = "isPutToHistory";
    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_STREAM_URL = "stream_url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_IS_BOUGHT = "isBuyed";
    public static final String EXTRA_BUY_PRESSED = "buy_pressed";
    public static final String EXTRA_COVER_RESID = "coverResId";
    public static final String EXTRA_COVER_URI = "coverUri";
    public static final String EXTRA_HISTORY_ITEM = "history_item";

    public static final int REQUEST_CODE_PLAYLIST = 0;

    /**
     * Overrides taken from the extras by loadExtras; -1 means no cover resource. Being static,
     * they keep their values across recreation, when loadExtras returns before reading the extras
     * again.
     */
    private static String mTitleForced;
    private static int mCoverResIdForced = -1;
    private static String mCoverUriForced;

    /**
     * Passed to the player and used to enable the bookmark button; defaults to true when the extra
     * is absent.
     */
    private boolean mIsPutToHistory = true;

    /**
     * True only while the meta-info queue reports EMPTY; until then updateProgress hides the
     * overall time, percent and progress bar.
     */
    private boolean m_ready = false;
    /**
     * Set as the last step of setupContentView; updateProgress keeps rescheduling itself until
     * this is true, because before that the view fields are still null.
     */
    private boolean isContentViewSetuped = false;
    /**
     * Once a cover has been laid out with a nonzero width, updateCover does nothing on later
     * calls.
     */
    private boolean isCoverRendered = false;
    /**
     * File whose embedded full cover mUpdateCover extracts; null leads to the default audio cover.
     */
    private String mCoverFilename = null;

    private CoverImageView cover;
    private TextView m_chapter, m_title, m_author;
    private TextView m_curElapsed, m_overallElapsed;
    private TextView m_curDuration, m_overallDuration, m_overallPercent;
    private ProgressWidget m_progress, m_overallProgress;

    /**
     * Compared with equals in updateProgress, so the cover is refreshed only when the player
     * switches to a different AudioFile.
     */
    private AudioFile m_curFile; // Для отслеживания смены файла

    /**
     * Shared by every instance of this activity and fetched only once; later instances reuse it
     * directly.
     */
    private static AudioPlayer mPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryUtils.gc();

        // With no player yet, loadExtras runs from the ready callback; otherwise it runs
        // immediately. A non-null savedInstanceState marks a recreation, for which the extras are
        // not reloaded and playback is not restarted.
        if (mPlayer == null) {
            mPlayer = TheApp.RM().getAudioPlayerInstance(
                    new AudioPlayer.OnPlayerReadyListener() {
                        @Override
                        public void OnPlayerReady(AudioPlayer player) {
                            loadExtras(savedInstanceState != null);
                        }
                    });
        } else {
            loadExtras(savedInstanceState != null);
        }

        // Posted through a Handler so the visibility event goes out on a later pass of the main
        // looper, after onCreate has returned.
        new Handler().post(new Runnable() {
            public void run() {
                BusProvider.getInstance().post(
                        new UpdateStatusOptionsVisibilityEvent(false));
            }
        });
    }

    private void loadExtras(final boolean isRotate) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // On recreation or with no extras, the player layout is shown for whatever the player
        // already holds. Playback is started only when this is not a recreation.
        if (isRotate || extras == null) {
            setContentView(TheApp.RM().get_layout_audio_player_activity());
            setupContentView();
            if (!isRotate)
                mPlayer.play();
            updateProgress();
            return;
        }

        // Stored before loading so that updateProgress and mUpdateCover can apply them once the
        // player is ready.
        mTitleForced = extras.getString(EXTRA_TITLE);
        mCoverResIdForced = extras.getInt(EXTRA_COVER_RESID, -1);
        mCoverUriForced = extras.getString(EXTRA_COVER_URI);
        mIsPutToHistory = extras.getBoolean(EXTRA_PUT_TO_HISTORY, true);
        mPlayer.setIsPutToHistory(mIsPutToHistory);

        String filename = null;
        int bookmark = 0;
        // Only the first unflattened history item is used; it supplies both the filename and the
        // start position.
        if (extras.containsKey(EXTRA_HISTORY_ITEM)) {
            HistoryItem item = HistoryItem.unflatten(extras
                    .getString(EXTRA_HISTORY_ITEM))[0];
            filename = item.getFilename();
            bookmark = item.getCurrentPos();
        }

        // An explicit filename, or failing that a stream URL, replaces the history filename but
        // keeps its bookmark. For example, a history position of 5000 together with EXTRA_FILENAME
        // loads the new file at position 5000.
        if (extras.containsKey(EXTRA_FILENAME))
            filename = extras.getString(EXTRA_FILENAME);
        else if (extras.containsKey(EXTRA_STREAM_URL))
            filename = extras.getString(EXTRA_STREAM_URL);

        // Spins the progress indicator one full counterclockwise turn around its centre every 1000
        // ms, repeating until the content view is replaced.
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        setContentView(TheApp.RM().get_layout_progress_layout());
        findViewById(TheApp.RM().get_id_progress())
                .startAnimation(rotateAnimation);

        if (!mPlayer.load(filename, mTitleForced, bookmark,
                new AudioPlayer.OnPlayerLoadedListener() {
                    @Override
                    public void onPlayerLoaded(String filename, Integer coverResId) {
                        // A load that leaves the playlist empty closes the screen instead of
                        // showing an empty player.
                        if (mPlayer.isEmpty()) {
                            finish();
                            return;
                        }
                        // A cover resource reported by the loader takes precedence over the one
                        // from the extras.
                        if (coverResId != null)
                            mCoverResIdForced = coverResId;
                        setContentView(TheApp.RM().get_layout_audio_player_activity());
                        setupContentView();
                        // isRotate is always false on this path, because the recreation case
                        // returned earlier, so playback always starts here.
                        if (!isRotate)
                            mPlayer.play();
                        updateProgress();
                    }
                })) {
            // Загрузить не удалось - закрываем плеер
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }
    }

    /**
     * Aborts a pending prepare so the player does not go on loading after the screen has closed.
     */
    public void onClickCancel(View v) {
        if (mPlayer != null) {
            mPlayer.cancelPrepare();
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscriptions are active only while resumed, so events posted during a pause are missed
        // until the next progress event.
        BusProvider.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }

    @Override
    protected void onDestroy() {
        EbrActivity.recycleTagedImagesFromView(cover);
        super.onDestroy();
    }

    @Subscribe
    public void onLastAudioFinished(LastAudioFinishedEvent event) {
        // The buy prompt appears only when this screen was opened with EXTRA_IS_BOUGHT explicitly
        // set to false.
        if (isUnboughtAudio())
            showBuyDialog();
    }

    @Subscribe
    public void onPlayerProgressEvent(UpdatePlayerProgressEvent ev) {
        updateProgress();
    }

    @Subscribe
    public void onMetaInfoQueueState(MetaInfoQueueStateEvent ev) {
        // The progress is redrawn only on a change of readiness, which is what shows or hides the
        // overall statistics.
        boolean prevReady = m_ready;
        m_ready = ev.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY;

        if (prevReady != m_ready)
            updateProgress();
    }

    /**
     * A missing bundle or a missing key counts as bought, so this returns true only when
     * EXTRA_IS_BOUGHT is present and false.
     */
    private boolean isUnboughtAudio() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean fromBuy = false;
        if (extras != null)
            fromBuy = !(extras.getBoolean(EXTRA_IS_BOUGHT, true));
        return fromBuy;
    }

    @Subscribe
    public void onMetaInfoReadyEvent(MetaInfoReadyEvent ev) {
        updateCover(ev.getFilename());
    }

    /**
     * Must run after the player layout has been set with setContentView. It caches the views,
     * applies the bold font and binds every control to the shared player.
     */
    private void setupContentView() {
        final AudioPlayer player = mPlayer;

        Typeface typeface = FontManager.getFont(FontManager.FontFlavour.BOLD);
        player.getPlayList();

        ((TextView) findViewById(TheApp.RM().get_id_header_text()))
                .setTypeface(typeface);
        findViewById(TheApp.RM().get_id_button_goback())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        MemoryUtils.gcOnClose();
                    }
                });

        m_overallElapsed = (TextView) findViewById(TheApp.RM()
                .get_id_overall_time_elapsed());
        m_overallDuration = (TextView) findViewById(TheApp.RM()
                .get_id_overall_duration());
        m_overallPercent = (TextView) findViewById(TheApp.RM()
                .get_id_overall_percent());
        m_overallProgress = (ProgressWidget) findViewById(TheApp.RM()
                .get_id_overall_progress());

        // The overall description and progress bar start hidden; updateProgress shows them only
        // when m_ready is true and the overall duration is nonzero.
        findViewById(TheApp.RM().get_id_progress_description()).setVisibility(
                View.GONE);
        m_overallProgress.setVisibility(View.GONE);

        m_overallElapsed.setTypeface(typeface);
        m_overallDuration.setTypeface(typeface);
        m_overallPercent.setTypeface(typeface);

        m_author = (TextView) findViewById(TheApp.RM().get_id_author());
        m_author.setTypeface(typeface);
        m_title = (TextView) findViewById(TheApp.RM().get_id_title());
        m_title.setTypeface(typeface);
        m_chapter = (TextView) findViewById(TheApp.RM().get_id_chapter());
        m_chapter.setTypeface(typeface);
        m_curElapsed = (TextView) findViewById(TheApp.RM().get_id_time_elapsed());
        m_curDuration = (TextView) findViewById(TheApp.RM().get_id_duration());
        m_progress = (ProgressWidget) findViewById(TheApp.RM().get_id_progress());

        m_curElapsed.setTypeface(typeface);
        m_curDuration.setTypeface(typeface);
        m_progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Seeks to a fraction of the track width; x = 199 on a 400 px bar gives (199 + 1)
                // / 400 = 0.5. Returning false leaves the event unconsumed.
                player.seekTo((motionEvent.getX() + 1.0f) / view.getWidth());
                updateProgress();
                return false;
            }
        });

        final View btnPlaylist = findViewById(TheApp.RM().get_id_playlist());
        CheckBox btnShuffle = (CheckBox) findViewById(TheApp.RM()
                .get_id_shuffle());
        CheckBox btnLoop = (CheckBox) findViewById(TheApp.RM().get_id_loop());
        final View btnBookmark = findViewById(TheApp.RM().get_id_bookmark());
        final View btnPrev = findViewById(TheApp.RM().get_id_prev_track());
        final View btnNext = findViewById(TheApp.RM().get_id_next_track());

        btnBookmark.setVisibility(View.VISIBLE);
        // Bookmarks can be added only when history saving is on for this session.
        btnBookmark.setEnabled(mIsPutToHistory);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.addBookmark();
                updateProgress();
            }
        });

        btnPlaylist.setEnabled(true);
        btnShuffle.setEnabled(true);
        btnLoop.setEnabled(true);
        btnPrev.setEnabled(true);
        btnNext.setEnabled(true);

        btnPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlayList();
            }
        });

        // The checked state is set before the listener is attached, so the initial state does not
        // call setShuffle; the same holds for loop below.
        btnShuffle.setChecked(player.isShuffle());
        btnShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                player.setShuffle(isChecked);
            }
        });

        btnLoop.setChecked(player.isLoop());
        btnLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                player.setLoop(isChecked);
            }
        });

        // Prev and next also start playback, so skipping while paused resumes playing.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.moveToPrev();
                player.play();
                updateProgress();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.moveToNext();
                player.play();
                updateProgress();
            }
        });

        ((ImageView) findViewById(TheApp.RM().get_id_play_pause()))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AudioPlayer.isPlaying())
                            player.pause();
                        else
                            player.play();

                        updateProgress();
                    }
                });

        // The buy button starts the content activity built from this screen's intent and closes
        // the player; showBuyDialog reaches the same path by calling performClick on this button.
        if (isUnboughtAudio()) {
            // это дополнительное окно "плеера", пришёл с книги, которая не
            // покупалась
            View book_btn = findViewById(TheApp.RM().get_id_button_buy());
            book_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = TheApp.RM().generateContentActivityIntent(
                            AudioPlayerActivity.this, getIntent());
                    finish();
                    startActivity(i);
                }
            });
            book_btn.setVisibility(View.VISIBLE);
        }

        isContentViewSetuped = true;
    }

    /**
     * Redraws the whole player UI from the current player state. It is called from the bus
     * handlers, the control listeners and after loading.
     */
    private void updateProgress() {
        if (!isContentViewSetuped) {
            // Разметка ещё не загружена - повторим позже
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            }, 1000);
            return;
        }
        final AudioPlayer player = mPlayer;

        // Player times are in milliseconds and are truncated to whole seconds; 90500 ms becomes
        // 90.
        long overallElapsed = player.getOverallPosition() / 1000;
        long overallDuration = player.getOverallDuration() / 1000;
        long curElapsed = player.getCurrentPosition() / 1000;
        long curDuration = player.getCurrentDuration() / 1000;

        AudioFile af = player.getCurrentAudioFile();
        if (af != null) {
            // A stream whose stored duration is still 1000 ms receives the player's real duration
            // and the forced title and cover, then is stored. This is done once, unless the real
            // duration is itself 1000 ms.
            if (af.isStream() && af.getDuration() == 1000) {
                af.setDuration(player.getCurrentDuration());
                if (mTitleForced != null)
                    af.setTitle(mTitleForced);
                else {
                    af.setTitle(af.getTitle());
                }
                if (mCoverResIdForced != -1)
                    af.setCoverResId(mCoverResIdForced);
                if (mCoverUriForced != null)
                    af.setCoverUri(mCoverUriForced);

                af.store();
            }
            // Because of isCoverRendered, a change of file only redraws the cover if no cover has
            // been rendered yet.
            if (!af.equals(m_curFile)) {
                m_curFile = af;
                updateCover(af.getAbsolutePath());
            }
            m_author.setText(af.getAuthor());
            if (mTitleForced != null)
                m_title.setText(mTitleForced);
            else
                m_title.setText(af.getTitle());
            m_title.setVisibility(View.VISIBLE);
            // With no chapter text, the file's name is shown in its place.
            if (API8.isEmpty(af.getChapter()))
                m_chapter.setText(af.getFile().getName());
            else
                m_chapter.setText(af.getChapter());
            m_chapter.setVisibility(View.VISIBLE);
        } else {
            // With no current file, only a forced title can be shown, and the cover falls back to
            // the default.
            if (mTitleForced != null) {
                m_title.setText(mTitleForced);
                m_title.setVisibility(View.VISIBLE);
                m_chapter.setVisibility(View.GONE);
            } else {
                m_title.setVisibility(View.GONE);
                m_chapter.setVisibility(View.GONE);
            }
            updateCover(null);
        }
        // INVISIBLE rather than GONE keeps the overall row's space in the layout while meta-info
        // is still loading.
        m_overallDuration.setVisibility(m_ready ? View.VISIBLE : View.INVISIBLE);
        m_overallElapsed.setVisibility(m_ready ? View.VISIBLE : View.INVISIBLE);
        m_overallPercent.setVisibility(m_ready ? View.VISIBLE : View.INVISIBLE);
        m_overallProgress.setVisibility(m_ready ? View.VISIBLE
                : View.INVISIBLE);

        if (m_ready) {
            m_overallDuration.setText(AudioFile
                    .durationStringFromSeconds(overallDuration));
            m_overallElapsed.setText(AudioFile
                    .durationStringFromSeconds(overallElapsed));

            // For example, 1800 s elapsed of 3600 s gives 50%. With a zero duration the float
            // division yields NaN, Math.round turns it into 0, and the bar is hidden below.
            long percent = Math.round(100.0f * overallElapsed / overallDuration);
            m_overallPercent.setText(percent + "%");

            // The maximum is duration minus one, so 3600 s maps to positions 0 to 3599. Bookmarks
            // are in milliseconds and are converted to seconds to match.
            m_overallProgress.setMaxPosition(((int) overallDuration) - 1);
            m_overallProgress.setPosition((int) overallElapsed);
            m_overallProgress.clearMarks();
            for (Long mark : player.getOverallBookmarks())
                m_overallProgress.addMark(mark.intValue() / 1000);
            m_overallProgress.invalidate();

            findViewById(TheApp.RM().get_id_progress_description())
                    .setVisibility(overallDuration == 0 ? View.GONE : View.VISIBLE);
            m_overallProgress
                    .setVisibility(overallDuration == 0 ? View.GONE : View.VISIBLE);
        }

        m_curElapsed.setText(AudioFile.durationStringFromSeconds(curElapsed));
        m_curDuration.setText(AudioFile.durationStringFromSeconds(curDuration));

        // The same seconds scale is used for the current track; a zero duration gives a maximum of
        // -1.
        m_progress.setMaxPosition(((int) curDuration) - 1);
        m_progress.setPosition((int) curElapsed);
        m_progress.invalidate();

        ImageView btnPlayPause = (ImageView) findViewById(TheApp.RM()
                .get_id_play_pause());
        // The icon shows the action a tap performs: pause while playing, play otherwise.
        if (AudioPlayer.isPlaying())
            btnPlayPause.setImageDrawable(getResources().getDrawable(
                    TheApp.RM().get_drawable_player_pause()));
        else
            btnPlayPause.setImageDrawable(getResources().getDrawable(
                    TheApp.RM().get_drawable_player_play()));
    }

    /**
     * Only called when isUnboughtAudio is true, which requires non-null extras, so the getString
     * on extras below has a bundle to read.
     */
    private void showBuyDialog() {
        DialogFragment df = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle bundle) {
                Intent intent = AudioPlayerActivity.this.getIntent();
                Bundle extras = intent.getExtras();

                final Dialog dlg = new Dialog(AudioPlayerActivity.this,
                        R.style.Theme_PopupBox);
                final View view = View.inflate(AudioPlayerActivity.this, TheApp
                        .RM().get_layout_buy_dialog(), null);
                dlg.setContentView(view);
                dlg.setCancelable(true);

                TextView tv = ((TextView) view.findViewById(TheApp.RM()
                        .get_id_title()));
                tv.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
                tv.setText(extras.getString(EXTRA_BOOK_NAME));
                tv = ((TextView) view.findViewById(TheApp.RM().get_id_message()));
                tv.setTypeface(FontManager.getFont(FontManager.FontFlavour.NORMAL));

                view.findViewById(TheApp.RM().get_id_button_back())
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                            }
                        });

                view.findViewById(TheApp.RM().get_id_button_buy())
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                                // Buying is delegated to the activity's buy button, so the dialog
                                // and the button share one purchase path.
                                AudioPlayerActivity.this.findViewById(TheApp.RM().get_id_button_buy())
                                        .performClick();
                            }
                        });
                return dlg;
            }
        };

        df.show(getSupportFragmentManager(), "BuyDialog");
    }

    /**
     * Passes the current track index to the playlist screen; it is started with startActivity, not
     * for a result.
     */
    private void showPlayList() {
        Intent intent = new Intent(this, PlayListActivity.class);
        intent.putExtra("current_index",
                mPlayer.getCurrentIndex());
        startActivity(intent);
    }

    /**
     * The filename is stored for the runnable before it is scheduled. Once a cover has been
     * rendered, later calls are ignored.
     */
    private void updateCover(String filename) {
        if (!isCoverRendered) {
            mCoverFilename = filename;
            // Обновляем обложку сразу и ещё раз через 2 секунды
            TheApp.runOnUiThread(mUpdateCover);
            TheApp.runOnUiThreadDelayed(mUpdateCover, 2000);
        }
    }

    /**
     * Sizes and fills the cover view. Forced resources or URIs get a square with the shorter side
     * of the available area; an extracted cover keeps its aspect ratio; otherwise the default
     * cover is used.
     */
    private Runnable mUpdateCover = new Runnable() {
        @Override
        public void run() {
            cover = (CoverImageView) findViewById(TheApp.RM().get_id_cover_page());
            // Leaves the cover untouched when the current layout has no cover view, for example
            // the progress layout shown during loading.
            if (cover == null)
                return;
            cover.setCoverType(CoverImageView.CoverType.BIG);
            EbrActivity.recycleTagedImagesFromView(cover);
            View coverLayout = findViewById(TheApp.RM().get_id_cover_page_layout());
            View vinil = findViewById(TheApp.RM().get_id_cover_page_vinil());
            View frame = findViewById(TheApp.RM().get_id_player_frame());

            // The available area is the cover layout minus the frame padding; when the vinyl view
            // exists, only 60% of the width is used. For example, 500x400 becomes 300x400.
            if (coverLayout != null && frame != null) {
                int w = coverLayout.getWidth() - frame.getPaddingLeft()
                        - frame.getPaddingRight();
                int h = coverLayout.getHeight() - frame.getPaddingTop()
                        - frame.getPaddingBottom();

                if (vinil != null)
                    w *= 0.6f;

                int coverW, coverH;
                if (mCoverResIdForced != -1) {
                    cover.setImageResource(mCoverResIdForced);
                    coverW = w;
                    coverH = h;
                    // Square fit: a 300x400 area yields a 300x300 cover.
                    if (coverW >= coverH) {
                        coverW = h;
                    } else {
                        coverH = w;
                    }
                } else if (mCoverUriForced != null) {
                    cover.setCoverSource(mCoverUriForced, true);
                    coverW = w;
                    coverH = h;
                    if (coverW >= coverH) {
                        coverW = h;
                    } else {
                        coverH = w;
                    }
                } else {
                    String full_cover = null;
                    // The full cover is read from the file's metadata under the key
                    // book_cover_page_full; a null result selects the default audio cover.
                    if (mCoverFilename != null) {
                        full_cover = (new EntityInfoExtractor(
                                FileFactory.create(mCoverFilename),
                                EntityInfoExtractor.WhatInfo.FULL_COVER_ONLY))
                                .extract().get("book_cover_page_full");
                    }

                    int bitmapW, bitmapH;
                    if (full_cover != null) {
                        Bitmap coverBitmap = ItemViewFactory.setCover(
                                FileFactory.create(mCoverFilename), cover, full_cover,
                                ItemViewFactory.CoverType.PLAYER_COVER);
                        // When setCover returns no bitmap, a 64x64 size is assumed, which the
                        // sizing below treats as square.
                        bitmapW = coverBitmap != null ? coverBitmap.getWidth()
                                : 64;
                        bitmapH = coverBitmap != null ? coverBitmap.getHeight()
                                : 64;
                    } else {
                        cover.setImageResource(TheApp.RM()
                                .get_drawable_default_audio_cover());
                        bitmapW = bitmapH = 64;
                    }
                    // Вписываем обложку с сохранением пропорций
                    if (w >= h) {
                        coverH = h;
                        if (full_cover != null)
                            coverW = (int) ((float) h * bitmapW / bitmapH);
                        else
                            coverW = h;
                    } else {
                        coverW = w;
                        if (full_cover != null)
                            coverH = (int) ((float) w * bitmapH / bitmapW);
                        else
                            coverH = w;
                    }
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        coverW, coverH);
                // The vinyl view keeps its natural width but matches the cover height.
                LinearLayout.LayoutParams vinilParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, coverH);
                cover.setLayoutParams(layoutParams);
                if (vinil != null)
                    vinil.setLayoutParams(vinilParams);
                coverLayout.requestLayout();
                // A zero width means the layout has not been measured yet, so the sizes computed
                // here are not final and another attempt is scheduled.
                isCoverRendered = coverW != 0;
                if (!isCoverRendered) // Размер ещё не известен - повторим позже
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateCover(mCoverFilename);
                        }
                    }, 1000);
            }
        }
    };
}
