/*
 * Manages one shared audio playlist and drives playback through a bound AudioPlayerService.
 * getInstance creates the single instance, which binds to the service and queues
 * OnPlayerReadyListener callbacks until the binding completes. load builds a playlist from a file,
 * directory or stream and prepares the current item. It also installs completion and
 * remote-control callbacks that move through the list via setCurrentIndex and prepareCurrentIndex.
 * While playback runs, a repeating task posts progress events on the bus and saves the current
 * position into the playing AudioFile. m_playList holds the name-sorted order, and getPlayList
 * returns either that array or a shuffled copy; m_curIndex always indexes into the array
 * getPlayList returns.
 */
package com.mitabex.ebookengine.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.LastAudioFinishedEvent;
import com.mitabex.ebookengine.eventbus.UpdatePlayerProgressEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.Pair;
import com.squareup.otto.Produce;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Singletone. a play list manager and a player
 */
public class AudioPlayer implements AudioFile.IInfoUpdateObserver {
    /**
     * True only between onServiceConnected and onServiceDisconnected; every call that uses
     * mService through the public API checks this first, except load and prepareCurrentIndex's
     * callers, which expect the service to be bound already.
     */
    protected boolean mBound = false;
    protected AudioPlayerService mService;
    private ServiceConnection mConnection;
    /**
     * Index of the item last passed to play, or -1 after a new playlist is built; play uses it to
     * record a previous/next pair in the reading history.
     */
    protected int m_prevIndex = -1;
    /**
     * Position in getPlayList(), not in m_playList, so it must be remapped whenever the shuffled
     * view is rebuilt.
     */
    private int m_curIndex = 0;
    private boolean m_loop;
    private boolean m_shuffle;
    /**
     * Playlist in case-insensitive name order, as built by preparePlayListFrom with shuffling off.
     */
    protected AudioFile[] m_playList;
    /**
     * When non-null, replaces each item's own title in the data passed to the service.
     */
    private String mForcedTitle;
    private static final String LOG_TAG = "AudioPlayer";

    private final static int PROGRESS_UPDATE_PERIOD = 1000;
    /**
     * Bound to the looper of the thread that constructs the singleton; it reschedules
     * m_progressTask.
     */
    private final Handler m_handler = new Handler();
    /**
     * Cached sum of item durations, refreshed whenever the playlist changes or an item reports new
     * info.
     */
    private long m_overallDuration = 0;
    /**
     * When false, play skips writing to ReadingHistory.
     */
    private boolean mIsPutToHistory = true;


    /**
     * Each run posts a progress event and saves the current position into the current AudioFile.
     * It reschedules itself every PROGRESS_UPDATE_PERIOD ms only while the service reports
     * playing, so a pause or stop ends the chain after one more run.
     */
    protected final Runnable m_progressTask = new Runnable() {
        @Override
        public void run() {
            if (isEmpty()) {
                return;
            }
            UpdatePlayerProgressEvent event = new UpdatePlayerProgressEvent();
            BusProvider.post(event);
            AudioFile audioFile = getCurrentAudioFile();
            if (audioFile != null) {
                audioFile.setCurrentPos(getCurrentPosition());
                audioFile.store();
            }
            if (isPlayingPrivate()) {
                m_handler.postDelayed(this, PROGRESS_UPDATE_PERIOD);
            }
        }
    };

    public void setIsPutToHistory(boolean isPutToHistory) {
        mIsPutToHistory = isPutToHistory;
    }

    /**
     * A stream yields a one-item list. For a file, its parent directory is listed; a directory
     * path is listed as is. Only names accepted by AudioFile.isKnown are kept. An unreadable
     * directory (null listing) gives an empty array. Shuffling works in place because
     * Arrays.asList is backed by the files array.
     */
    public static AudioFile[] preparePlayListFrom(eFile path, boolean shuffleItems) {
        if (path.isStream()) {
            return new AudioFile[] { AudioFileFactory.getInstance().create(path) };
        }

        eFile dir;
        dir = path.isDirectory() ? path : FileFactory.create(path.getParentFile());
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return AudioFile.isKnown(filename);
            }
        });
        if (files == null) {
            files = new File[0];
        }
        if (shuffleItems) {
            Collections.shuffle(Arrays.asList(files));
        } else {
            Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        }
        ArrayList<AudioFile> playList = new ArrayList<AudioFile>();
        for (int i = 0; i < files.length; ++i) {
            playList.add(AudioFileFactory.getInstance().create(files[i]));
        }
        return playList.toArray(new AudioFile[playList.size()]);
    }

    /**
     * Set only by getInstance; the service connection reads listeners through it.
     */
    protected static AudioPlayer s_instance;

    /**
     * Listeners waiting for the service binding; each is called once and then removed in
     * onServiceConnected.
     */
    protected ArrayList<OnPlayerReadyListener> mOnPlayerReadyListeners = new ArrayList<>();

    /**
     * Lazily built view over m_playList; null means reshuffle must run on the next getPlayList
     * call.
     */
    protected AudioFile[] mShuffledPlayList = null;

    /**
     * Returns false when the singleton was never created, without creating or binding it.
     */
    public static boolean isPlaying() {
        if (s_instance == null)
        {
            return false;
        } else {
            return s_instance.isPlayingPrivate();
        }
    }

    /**
     * Loads the loop and shuffle flags from saved settings and starts the service binding. mBound
     * is still false here, so the bind request is always issued; BIND_AUTO_CREATE starts the
     * service if it is not running.
     */
    protected AudioPlayer() {
        GeneralSettings settings = new GeneralSettings();
        m_loop = settings.getPlayerLoop();
        m_shuffle = settings.getPlayerShuffle();
        m_playList = new AudioFile[0];
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Bound to AudioPlayerService; cast the IBinder and get the service instance
                AudioPlayerService.AudioPlayerServiceBinder binder = (AudioPlayerService.AudioPlayerServiceBinder) service;
                mService = binder.getService();
                mBound = true;
                // Draining through the iterator removes each listener after its callback, so a
                // listener is never notified twice.
                Iterator<OnPlayerReadyListener> i = s_instance.mOnPlayerReadyListeners.iterator();
                while (i.hasNext()) {
                    OnPlayerReadyListener listener = i.next();
                    listener.OnPlayerReady(AudioPlayer.this);
                    i.remove();
                }

                Log_debug.i(LOG_TAG, "BIND ok");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
                Log_debug.i(LOG_TAG, "UNBIND ok");
            }
        };

        if (!mBound) {
            Log_debug.i(LOG_TAG, "BINDING");
            Intent intent = new Intent(TheApp.getContext(), AudioPlayerService.class);
            TheApp.getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public interface OnPlayerReadyListener {
        void OnPlayerReady(AudioPlayer player);
    }

    /**
     * On the first call the listener is queued until the binding completes. Later calls post the
     * callback through a Handler when already bound, so the listener always runs after getInstance
     * returns. If the service is still connecting, the listener is queued instead.
     */
    public static AudioPlayer getInstance(final OnPlayerReadyListener listener) {
        if (s_instance == null) {
            s_instance = new AudioPlayer();
            s_instance.mOnPlayerReadyListeners.add(listener);
            BusProvider.register(s_instance);
        } else {
            if (s_instance.mBound) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnPlayerReady(s_instance);
                    }
                });
            } else {
                s_instance.mOnPlayerReadyListeners.add(listener);
            }
        }
        return s_instance;
    }

    public interface OnPlayerLoadedListener {
        void onPlayerLoaded(String curentPath, Integer currentIndex);
    }

    /**
     * Hook for subclasses: returning true makes load return true at once, skipping playlist
     * building.
     */
    protected boolean isCustomUrl(String curentPath, long currentPos, final OnPlayerLoadedListener listener) {
        return false;
    }

    /**
     * A local path builds a playlist around the file, seeks to currentPos and installs callbacks.
     * It returns whether any playable item was found, and the listener is notified either way. A
     * stream URL needs network access; without it, load returns false and the listener is not
     * called. mService is used without a bound check, so callers are expected to wait for
     * OnPlayerReady.
     */
    public synchronized boolean load(String curentPath, String forcedTitle, final long currentPos, final OnPlayerLoadedListener listener) {
        mForcedTitle = forcedTitle;
        if (isCustomUrl(curentPath, currentPos, listener)) {
            return true;
        }

        if (!FileFactory.isStream(curentPath)) {
            preparePlaylist(curentPath);
            boolean loaded = !isEmpty();
            if (loaded) {
                getCurrentAudioFile().setCurrentPos(currentPos);
                prepareCurrentIndex();

                // Seeks to the position after it is stored on the AudioFile, so the value read
                // back is the one that was passed in.
                mService.seekTo((int) getCurrentAudioFile().getCurrentPos());

                mService.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer mp) {
                        if (getPlayList().length == 0) {
                            stop();
                            return;
                        }

                        // With loop off, setCurrentIndex clamps at the last index, so moveToNext
                        // returns false only at the end of the list. With loop on, it returns
                        // false only for a one-item list, where index 0 wraps to 0.
                        boolean lastAudioFinished = !moveToNext();
                        if (lastAudioFinished) {
                            AudioPlayer.this.stop();
                            BusProvider.post(new LastAudioFinishedEvent());
                        }
                        // Because && binds tighter than ||, moveToFirst runs only after the last
                        // item ends; it always rewinds to item 0, but play follows only with loop
                        // on. Example: with one item and loop on, the item stops,
                        // LastAudioFinishedEvent is posted, then it restarts from the beginning.
                        if (!lastAudioFinished || moveToFirst() && isLoop()) {
                            play();
                        }
                    }
                });

                mService.setOnPlayingResumedByEventListener(new AudioPlayerService.OnPlayingResumedByEventListener() {
                    @Override
                    public void onPlayingResumedByEvent() {
                        // Restarts the progress chain, which stopped rescheduling itself while
                        // playback was halted.
                        m_progressTask.run();
                    }

                    @Override
                    public void toPrev() {
                        moveToPrev();
                        play();
                    }

                    @Override
                    public void toNext() {
                        moveToNext();
                        play();
                    }
                });
            }

            if (listener != null) {
                listener.onPlayerLoaded(null, null);
            }
            return loaded;
        } else {
            // Same flow as the local branch, but the resulting list always holds exactly one item,
            // so no emptiness check is needed.
            if (MiscNetwork.checkInternetAndShowMessage(null)) {
                preparePlaylist(curentPath);
                getCurrentAudioFile().setCurrentPos(currentPos);
                prepareCurrentIndex();

                mService.seekTo((int) getCurrentAudioFile().getCurrentPos());

                mService.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(IMediaPlayer mp) {
                        if (getPlayList().length == 0) {
                            stop();
                            return;
                        }
                        boolean lastAudioFinished = !moveToNext();
                        if (lastAudioFinished) {
                            AudioPlayer.this.stop();
                            BusProvider.post(new LastAudioFinishedEvent());
                        }
                        if (!lastAudioFinished || moveToFirst() && isLoop()) {
                            play();
                        }
                    }
                });

                mService.setOnPlayingResumedByEventListener(new AudioPlayerService.OnPlayingResumedByEventListener() {
                    @Override
                    public void onPlayingResumedByEvent() {
                        m_progressTask.run();
                    }

                    @Override
                    public void toPrev() {
                        moveToPrev();
                        play();
                    }

                    @Override
                    public void toNext() {
                        moveToNext();
                        play();
                    }
                });

                if (listener != null) {
                    listener.onPlayerLoaded(null, null);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Otto calls this producer when a subscriber registers, so new subscribers receive a progress
     * event right away.
     */
    @Produce
    public UpdatePlayerProgressEvent updatePlayerProgressEventProducer() {
        return new UpdatePlayerProgressEvent();
    }

    /**
     * Saves the live playback position into the current item first, so the bookmark captures where
     * playback actually is.
     */
    public synchronized void addBookmark() {
        if (isEmpty()) {
            return;
        }
        AudioFile audioFile = getCurrentAudioFile();
        audioFile.setCurrentPos(getCurrentPosition());
        audioFile.addBookmark();
    }

    public synchronized boolean isEmpty() {
        return getPlayList().length == 0;
    }

    /**
     * Returns null for an empty playlist; otherwise m_curIndex is kept in range by
     * setCurrentIndex.
     */
    public synchronized AudioFile getCurrentAudioFile() {
        if (isEmpty() || getPlayList().length == 0) {
            return null;
        }
        return getPlayList()[m_curIndex];
    }

    public synchronized String getCurrentAudioFilePath() {
        if (getPlayList() == null || getPlayList().length == 0) {
            return null;
        }
        return getCurrentAudioFile().getAbsolutePath();
    }

    public synchronized int getCurrentIndex() {
        return m_curIndex;
    }

    private synchronized boolean isPlayingPrivate() {
        if (!mBound) return false;
        return mService.isPlaying();
    }

    public synchronized long getCurrentDuration() {
        if (!mBound) return 0;
        return mService.getDuration();
    }

    public synchronized long getCurrentPosition() {
        if (!mBound) return 0;
        return mService.getCurrentPosition();
    }

    public synchronized void seekTo(long pos) {
        if (mBound) {
            try {
                mService.seekTo((int) pos);
                m_progressTask.run();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * pos is a fraction of the current item's duration; for example, 0.25 of 200000 ms seeks to
     * 50000 ms.
     */
    public synchronized void seekTo(float pos) {
        long calculatedPos = Math.round(getCurrentDuration() * pos);
        if (mBound) {
            mService.seekTo((int) calculatedPos);
            m_progressTask.run();
        }
    }

    /**
     * Sums per-item durations in playlist order; items whose duration is not yet known add
     * whatever getDuration returns.
     */
    public synchronized long getOverallDuration() {
        if (isEmpty()) return 0;
        long duration = 0;
        for (AudioFile audioFile : getPlayList()) {
            duration += audioFile.getDuration();
        }
        return duration;
    }

    /**
     * Adds the full durations of items before the current one, plus the live position. Example:
     * durations 60000 and 90000, current index 2 at 5000 ms, gives 155000.
     */
    public synchronized long getOverallPosition() {
        if (isEmpty()) return 0;
        long position = 0;
        for (int idx = 0; idx < getPlayList().length; ++idx) {
            if (idx == m_curIndex) {
                position += getCurrentPosition();
                break;
            }
            position += getPlayList()[idx].getDuration();
        }
        return position;
    }

    /**
     * Converts each item's bookmark offset to a position on the whole-playlist timeline by adding
     * the durations of the items before it.
     */
    public synchronized List<Long> getOverallBookmarks() {
        List<Long> bookmarks = new ArrayList<Long>();
        long duration = 0;
        for (AudioFile audioFile : getPlayList()) {
            List<Pair<String, Long>> bkms = audioFile.getBookmarks();
            for (Pair<String, Long> pair : bkms) {
                bookmarks.add(pair.second + duration);
            }
            duration += audioFile.getDuration();
        }
        return bookmarks;
    }

    /**
     * History is written before m_prevIndex is updated, so the pair recorded is the previous item
     * and the one now starting. The progress task runs once the service reports prepared and again
     * after one period, and then keeps itself going while playing.
     */
    public synchronized void play() {
        if (isEmpty()) return;
        try {
            if (mIsPutToHistory && getPlayList().length != 0) {
                ReadingHistory history = new ReadingHistory();
                if (m_prevIndex >= 0) {
                    history.putToHistory(getPlayList()[m_prevIndex], getPlayList()[m_curIndex]);
                } else {
                    history.putToHistory(getPlayList()[m_curIndex]);
                }
            }
            m_prevIndex = m_curIndex;
            if (mBound) {
                mService.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer mp) {
                    m_progressTask.run();
                    }
                });
                new Handler().postDelayed(m_progressTask, PROGRESS_UPDATE_PERIOD);
                mService.start(true);
            }
        } catch (IllegalStateException e) {
        }
    }

    public synchronized void pause() {
        if (isEmpty()) return;
        try {
            if (mBound) {
                mService.pause();
            }
            UpdatePlayerProgressEvent event = new UpdatePlayerProgressEvent();
            BusProvider.post(event);
        } catch (IllegalStateException e) {
        }
    }

    public synchronized void stop() {
        try {
            if (mBound) {
                mService.stop();
            }
        } catch (IllegalStateException e) {
        }
    }


    /**
     * Always prepares item 0, even when it is already current, which reloads it from its start in
     * the service.
     */
    public synchronized boolean moveToFirst() {
        if (isEmpty()) return false;
        setCurrentIndex(0);
        prepareCurrentIndex();
        return true;
    }

    /**
     * Prepares the new item only when the index actually changed; otherwise the current item is
     * left untouched.
     */
    public synchronized boolean moveToNext() {
        if (isEmpty()) return false;
        boolean indexChanged = false;
        int prevIndex = m_curIndex;
        int newIndex = setCurrentIndex(m_curIndex + 1);
        if (newIndex != prevIndex) {
            indexChanged = true;
        }
        if (indexChanged) {
            prepareCurrentIndex();
        }
        return indexChanged;
    }

    /**
     * At the first item with loop off, the index cannot change, so the current item is restarted
     * from 0 instead.
     */
    public synchronized boolean moveToPrev() {
        if (isEmpty()) return false;
        boolean indexChanged = false;
        int prevIndex = m_curIndex;
        int newIndex = setCurrentIndex(m_curIndex - 1);
        if (newIndex != prevIndex) {
            indexChanged = true;
        }
        if (indexChanged) {
            prepareCurrentIndex();
        } else {
            seekTo(0L);
        }
        return indexChanged;
    }

    public synchronized void moveTo(int idx) {
        if (isEmpty()) return;
        setCurrentIndex(idx);
        prepareCurrentIndex();
    }

    /**
     * Matches by equals; if no item matches, nothing changes.
     */
    public synchronized void moveTo(AudioFile af) {
        for (int idx = 0; idx < getPlayList().length; ++idx) {
            if (af.equals(getPlayList()[idx])) {
                moveTo(idx);
                break;
            }
        }
    }

    public synchronized void setLoop(boolean loop) {
        GeneralSettings settings = new GeneralSettings();
        settings.setPlayerLoop(loop);
        m_loop = loop;
    }

    public synchronized boolean isLoop() {
        return m_loop;
    }

    /**
     * Remembers the current item's path before rebuilding the view, then finds that path in the
     * new order so the same file stays current. If no match is found, index 0 is used.
     */
    public synchronized void setShuffle(boolean shuffle) {
        GeneralSettings settings = new GeneralSettings();
        settings.setPlayerShuffle(shuffle);
        m_shuffle = shuffle;
        String newIndexFileName = getCurrentAudioFilePath();
        reshuffle();
        int newIdx = 0;
        for (int idx = 0; idx < getPlayList().length; ++idx) {
            String curFileName = getPlayList()[idx].getAbsolutePath();
            if (newIndexFileName.equals(curFileName)) {
                newIdx = idx;
                break;
            }
        }
        recalcOverallDuration();
        setCurrentIndex(newIdx);
    }

    /**
     * With shuffle on, the copy keeps m_playList in name order so turning shuffle off restores it.
     * With shuffle off, the view is the same array as m_playList.
     */
    private void reshuffle() {
        if (m_shuffle) {
            mShuffledPlayList = new AudioFile[m_playList.length];
            for (int i = 0; i < m_playList.length; i++) {
                mShuffledPlayList[i] = m_playList[i];
            }

            Collections.shuffle(Arrays.asList(mShuffledPlayList));
        } else {
            mShuffledPlayList = m_playList;
        }

    }

    public synchronized boolean isShuffle() {
        return m_shuffle;
    }

    public synchronized AudioFile[] getPlayList() {
        if (mShuffledPlayList == null) {
            reshuffle();
        }
        return mShuffledPlayList;
    }

    /**
     * The lookup returns the live playlist instance when present, so the rename is visible to the
     * loaded playlist as well as stored.
     */
    public synchronized void renameBookmark(HistoryItem historyItem, String newName) {
        AudioFile audioFile = findInPlaylistOrLoad(historyItem.getFilename());
        if (audioFile != null) {
            audioFile.renameBookmark(historyItem, newName);
        }
    }

    public synchronized void deleteBookmark(HistoryItem historyItem) {
        AudioFile audioFile = findInPlaylistOrLoad(historyItem.getFilename());
        if (audioFile != null) {
            audioFile.deleteBookmark(historyItem);
        }
    }

    /**
     * Binary search needs a sorted array, so a sorted copy is searched, leaving the playlist order
     * untouched. The match relies on AudioFile's natural ordering agreeing with file identity. If
     * there is no match, a freshly created AudioFile for the path is returned instead.
     */
    private AudioFile findInPlaylistOrLoad(String filepath) {
        AudioFile modelAF = AudioFileFactory.getInstance().create(filepath);
        AudioFile[] sortedActive = API8.Arrays_copyOf(getPlayList(), getPlayList().length);
        Arrays.sort(sortedActive);
        int idx = Arrays.binarySearch(sortedActive, modelAF);
        if (idx >= 0)
            return sortedActive[idx];
        else
            return modelAF;
    }

    /**
     * With loop on, stepping past either end wraps around. With loop off, the index is clamped.
     * Example with 3 items: loop turns 3 into 0 and -1 into 2; no loop turns 5 into 2 and -1 into
     * 0. An empty list clamps to max(0, -1) = 0.
     */
    protected int setCurrentIndex(int newIndex) {
        if (isLoop() && newIndex >= getPlayList().length) {
            m_curIndex = 0;
        } else if (isLoop() && newIndex < 0) {
            m_curIndex = getPlayList().length - 1;
        } else {
            m_curIndex = Math.max(0, Math.min(newIndex, getPlayList().length - 1));
        }
        return m_curIndex;
    }

    private String getDataSource() {
        return getCurrentAudioFile().getStreamUrl();
    }

    private String getTitle() {
        return mForcedTitle == null ? getCurrentAudioFile().getTitle() : mForcedTitle;
    }

    /**
     * Does nothing until bound or with an empty list. Stop and reset return the service player to
     * a state where a new source can be set. Any failure to set or prepare the source is
     * swallowed, leaving the player unprepared.
     */
    protected void prepareCurrentIndex() {
        if (!mBound) return;
        if (isEmpty()) return;
        if (isPlayingPrivate()) {
            mService.stop();
        }

        mService.reset();
        try {
            mService.setDataSource(getDataSource(), getTitle());
            mService.prepare();
        } catch (RuntimeException e) {
            // preparation failures are ignored
        } catch (IOException e) {
            // preparation failures are ignored
        }
    }

    /**
     * Clearing mShuffledPlayList makes the following getPlayList rebuild the view, reshuffling if
     * shuffle is on. The current index is found in that rebuilt order. A directory path matches no
     * file, so playback starts at index 0.
     */
    private void preparePlaylist(eFile path) {
        m_playList = preparePlayListFrom(path, false);
        mShuffledPlayList = null;
        m_prevIndex = -1;
        int curIdx = 0;
        for (int idx = 0; idx < getPlayList().length; ++idx) {
            AudioFile af = getPlayList()[idx];
            af.setInfoUpdateObserver(this);
            if (path.equals(af.getFile())) {
                curIdx = idx;
            }
        }
        recalcOverallDuration();
        setCurrentIndex(curIdx);
    }

    /**
     * A stream becomes a one-item list with index 0; any other path is treated as a local file or
     * directory.
     */
    private void preparePlaylist(String url) {
        if (FileFactory.isStream(url)) {
            m_playList = new AudioFile[1];
            mShuffledPlayList = null;
            m_playList[0] = AudioFileFactory.getInstance().create(url);
            m_prevIndex = -1;
            recalcOverallDuration();
            setCurrentIndex(0);
        } else {
            preparePlaylist(FileFactory.create(url));
        }
    }

    protected long recalcOverallDuration() {
        m_overallDuration = 0;
        for (AudioFile audioFile : getPlayList()) {
            m_overallDuration += audioFile.getDuration();
        }
        return m_overallDuration;
    }

    /**
     * Keeps the cached total in step when an item learns its duration after the playlist was
     * built.
     */
    @Override
    public void onAudioFileInfoUpdated(AudioFile audioFile) {
        recalcOverallDuration();
    }

    /**
     * Picks the alternative player only for URLs with one fixed host prefix, and only on API level
     * 16 or later.
     */
    public static boolean isExoPlayer(String url) {
        return url.startsWith("https://kroogi.com") && TheApp.isJellybeanOrLater_16();

    }

    /**
     * The result depends only on isExoPlayer; all other URLs get StandartMediaPlayer.
     */
    public static IMediaPlayer createMediaPlayer(String url) {
        IMediaPlayer mp;
        if (isExoPlayer(url)){
            mp = new ExoMediaPlayer();
        } else {
            mp = new StandartMediaPlayer();
        }
        return mp;
    }

    public void cancelPrepare(){
    }
}
