/*
 * Shows the player's playlist and turns a tap into playback control: tapping the current track
 * toggles pause and play, and tapping another moves the player to it and starts playing. Player
 * progress events from the Otto bus drive redraws, and the options menu does nothing.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.eventbus.UpdatePlayerProgressEvent;
import com.squareup.otto.Subscribe;

public class PlayListView extends eBookListView {
    private static final String LOG_TAG = "PlayListView";

    public PlayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayListView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        setAdapter(new PlayListAdapter(getContext()));
    }

    @Override
    public boolean onSingleTapUp(int index, View v) {
        Log.e(LOG_TAG, "onSingleTapUp index=" + index);
        AudioFile audioFile;
        PlayListAdapter adapter = (PlayListAdapter) getAdapter();
        audioFile = (AudioFile) adapter.getItem(index);
        AudioPlayer player = adapter.getPlayer();
        // AudioFile.equals decides whether the tap hit the loaded track; isPlaying is checked on
        // the player class, not the instance.
        if (audioFile.equals(player.getCurrentAudioFile())) {
            if (AudioPlayer.isPlaying()) {
                player.pause();
            } else
                player.play();
        } else {
            player.moveTo(audioFile);
            player.play();
        }
        return true;
    }

    /**
     * Starts at -1, so the first progress event always redraws the whole list.
     */
    private int m_prevPlayingIndex = -1;

    /**
     * When the playing index changes, every row is redrawn so that both the old and the new track
     * update; otherwise only the current row is refreshed.
     */
    @Subscribe
    public void onUpdatePlayerProgressEvent(UpdatePlayerProgressEvent ev) {
        int curIndex = getPlayingIndex();

        if (curIndex != m_prevPlayingIndex) {
            notifyDataSetChanged();
            m_prevPlayingIndex = curIndex;
        } else
            ((PlayListAdapter) getAdapter()).updateItem(curIndex);

    }

    private int getPlayingIndex() {
        return ((PlayListAdapter) getAdapter()).getPlayingIndex();
    }

    @Override
    protected void showOptionsMenu() {
    }

}

// vim:ts=4:sw=4
