// Stand-in for ExoPlayer v1's player implementation (com.google.android.exoplayer): keeps state, plays no sound.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Becomes ready as soon as it is prepared. Its renderers carry no media, so the duration stays
 * unknown and the position moves only by seeking. Listeners are called on the main thread.
 */
final class ExoPlayerImpl implements ExoPlayer {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
	private boolean mPlayWhenReady;
	private int mState = STATE_IDLE;
	private long mPositionMs;

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public void prepare(TrackRenderer... renderers) {
		mPositionMs = 0;
		setState(STATE_READY);
	}

	@Override
	public void setPlayWhenReady(final boolean playWhenReady) {
		if (mPlayWhenReady == playWhenReady)
			return;
		mPlayWhenReady = playWhenReady;
		final int state = mState;
		mHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : mListeners) {
					listener.onPlayerStateChanged(playWhenReady, state);
					listener.onPlayWhenReadyCommitted();
				}
			}
		});
	}

	@Override
	public boolean getPlayWhenReady() {
		return mPlayWhenReady;
	}

	@Override
	public void seekTo(long positionMs) {
		mPositionMs = positionMs;
	}

	@Override
	public void stop() {
		setState(STATE_IDLE);
	}

	@Override
	public void release() {
		mState = STATE_IDLE;
		mListeners.clear();
	}

	@Override
	public long getDuration() {
		return UNKNOWN_TIME;
	}

	@Override
	public long getCurrentPosition() {
		return mPositionMs;
	}

	private void setState(final int state) {
		if (mState == state)
			return;
		mState = state;
		final boolean playWhenReady = mPlayWhenReady;
		mHandler.post(new Runnable() {
			public void run() {
				for (Listener listener : mListeners)
					listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}
}
