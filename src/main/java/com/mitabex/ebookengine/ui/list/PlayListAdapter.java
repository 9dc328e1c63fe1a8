/*
 * Feeds the audio player's playlist to the list: the items are the AudioFile array that the player
 * returns, and each row is drawn by the playlist item factory with the player attached so it can
 * show playback state. The player is fetched in the constructor with a ready callback that reloads
 * the array and redraws the list; until then the playlist is empty. Item data is cached per file
 * and filled lazily in updateView, and onInfoChanged stores new data before refreshing the
 * matching row.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;

public class PlayListAdapter extends eBookListAdapter {
    private static final String LOG_TAG = "PlayListAdapter";

    /**
     * Row data that carries the player next to the item's map, so the view factory can read both.
     */
    public static class PlayListItemData extends ItemData {
        public AudioPlayer mPlayer;

        public PlayListItemData(ItemData data, AudioPlayer player) {
            super(data.asMap());
            mPlayer = player;
        }
    }

    private AudioFile[] m_playlist;
    private AudioPlayer mPlayer;

    public PlayListAdapter(Context context) {
        super(context);
        // Starts as an empty array rather than null, so the length reads zero before the player is
        // ready.
        m_playlist = new AudioFile[0];
        mPlayer = null;
        mPlayer = TheApp.RM().getAudioPlayerInstance(new AudioPlayer.OnPlayerReadyListener() {
            public void OnPlayerReady(AudioPlayer player) {
                updateData();
                notifyDataSetChanged();
            }
        });
    }

    public int getItemsCount() {
        if (m_playlist == null)
            return 0;

        return m_playlist.length;
    }

    /**
     * Indexes past the end of the playlist are ignored. Missing data is built by the factory and
     * cached under the AudioFile before the row is drawn; with a null holder only the cache is
     * filled.
     */
    protected void updateView(ViewHolder holder, int index) {
        Log.e(LOG_TAG, "updateView index=" + index);

        if (index >= m_playlist.length)
            return;

        ItemData info = getDataItem(m_playlist[index]);
        AudioFile f = m_playlist[index];

        if (info == null) {
            info = getFactory().getData(f.getFile(), this);
            updateSingleDataItem(m_playlist[index], info);
        }

        if (holder != null)
            getFactory().update(f.getFile(), holder, new PlayListItemData(info, mPlayer));
    }

    /**
     * Clears every cached item, since the cache was keyed to the old list, then takes the player's
     * current playlist.
     */
    protected void updateData() {
        resetAllData();
        m_playlist = mPlayer.getPlayList();
    }

    public Object getItem(int index) {
        return m_playlist[index];
    }

    public void onInfoChanged(String path, ItemData info) {
        Log.e(LOG_TAG, "onInfoChanged");
        updateSingleDataItem(path, info);
        updateItem(path);
    }

    /**
     * The player's current track index, which PlayListView compares across progress events.
     */
    protected int getPlayingIndex() {
        return mPlayer.getCurrentIndex();
    }

    @Override
    protected ItemViewFactory getFactory() {
        return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.PLAYLIST);
    }

    /**
     * Refreshes only the row whose absolute path equals the given object; if no row matches, the
     * whole list is redrawn.
     */
    @Override
    protected void updateItem(Object o) {
        for (int i = 0; i < m_playlist.length; i++) {
            if (m_playlist[i].getAbsolutePath().equals(o)) {
                updateItem(i);
                return;
            }
        }

        notifyDataSetChanged();
    }

    protected AudioPlayer getPlayer() {
        return mPlayer;
    }
}

// vim:ts=4:sw=4
