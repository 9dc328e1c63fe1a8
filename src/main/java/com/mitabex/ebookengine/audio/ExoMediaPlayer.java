/*
 * Adapts ExoPlayer to IMediaPlayer for streams built by HlsRendererBuilder. Each reset replaces
 * the ExoPlayer and its PlayerControl and re-adds one shared listener. That listener turns the end
 * of a playing stream into onCompletion and the first ready state into a one-shot onPrepared.
 * setDataSource hands the path to HlsRendererBuilder, and onRenderers prepares the player with the
 * renderer it receives. A seek made before the duration is known is remembered and repeated from
 * getCurrentPosition.
 */
package com.mitabex.ebookengine.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

/**
 * An {@link IMediaPlayer} implementation using the library ExoPlayer
 * 
 */
public class ExoMediaPlayer implements IMediaPlayer {

	private static final String LOG_TAG = "ExoMediaPlayer";
	/**
	 * One renderer only, matching the single renderer passed to player.prepare.
	 */
	public static final int RENDERER_COUNT = 1;

	private ExoPlayer player;
	private PlayerControl playerControl;

	private OnCompletionListener mOnCompletionListener;
	private OnPreparedListener mOnPreparedListener;

	/**
	 * Pending seek target in milliseconds; -1 means no seek is pending.
	 */
	private int mSeekTo = -1;
	private ExoPlayer.Listener mListener = new ExoPlayer.Listener() {

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			Log.e(LOG_TAG, "onPlayerError", error);
			// Clearing playWhenReady makes isPlaying report false after an error.
			player.setPlayWhenReady(false);
		}
		
		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			Log.e("ExoMediaPlayer", "onPlayerStateChanged playWhenReady=" + playWhenReady + " playbackState=" + playbackState);
			
			// Called when playback reaches end of stream
			if (playWhenReady == true && playbackState == ExoPlayer.STATE_ENDED) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(ExoMediaPlayer.this);
				}
			}

			// Called when playback becomes ready to start from new position
			// (e.g. after a seek or change in track selection)
			if (playbackState == ExoPlayer.STATE_READY) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(ExoMediaPlayer.this);
					// Cleared after firing, so ready states after later seeks or rebuffering do
					// not report preparation again; each new source needs a new listener.
					mOnPreparedListener = null;
				}
			}
		}

		@Override
		public void onPlayWhenReadyCommitted() {
		}
	};

	Handler getMainHandler() {
		return TheApp.mainThreadHandler;
	}

	void onRenderersError(Exception e) {
		e.printStackTrace();
	}

	/**
	 * reset() creates the ExoPlayer with its listener, and the PlayerControl.
	 */
	public ExoMediaPlayer() {
		reset();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public void seekTo(int milliSeconds) {
		// A duration of 0 means the stream is not ready, so the target is kept for
		// getCurrentPosition to repeat.
		if (getDuration() == 0) {
			mSeekTo = milliSeconds;
		}
		playerControl.seekTo(milliSeconds);
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener OnPreparedListener) {
		mOnPreparedListener = OnPreparedListener;
	}

	@Override
	public boolean isPlaying() {
		return playerControl.isPlaying();
	}

	@Override
	public long getDuration() {
		return playerControl.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		// Example: seekTo(30000) at duration 0 stores 30000; a later call at duration 120000
		// repeats seekTo(30000), which stores nothing, then clears the mark to -1.
		if (mSeekTo != -1 && getDuration() != 0) {
			seekTo(mSeekTo);
			mSeekTo = -1;
		}
		return playerControl.getCurrentPosition();
	}

	@Override
	public void start() {
		Log.e(LOG_TAG, "start");
		player.setPlayWhenReady(true);
		playerControl.start();
	}

	@Override
	public void pause() {
		Log.e(LOG_TAG, "pause");
		player.setPlayWhenReady(false);
		playerControl.pause();
	}

	@Override
	public void stop() {
		Log.e(LOG_TAG, "stop");
		player.setPlayWhenReady(false);
		player.stop();
	}

	@Override
	public void reset() {
		if (player != null) {
			player.release();
		}
		// One renderer, 1000 ms buffered before playback starts and 5000 ms buffered before it
		// resumes after a rebuffer.
		player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
		player.addListener(mListener);
		playerControl = new PlayerControl(player);
	}

	/**
	 * No-op: this player holds no wake lock, so the service's PARTIAL_WAKE_LOCK request has no
	 * effect here.
	 */
	@Override
	public void setWakeMode(Context applicationContext, int partialWakeLock) {
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		// Nothing to do - call automatic in setDataSource to play immediately
	}

	@Override
	public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		Log.e(LOG_TAG, "setDataSource path="+path);
		HlsRendererBuilder hlsRendererBuilder = new HlsRendererBuilder(TheApp.getContext(), Util.getUserAgent(TheApp.getContext(), "eBookPlayer"), path);
		hlsRendererBuilder.cancel();
		hlsRendererBuilder.buildRenderers(this);
		Log.e(LOG_TAG, "setDataSource end");
	}

	@Override
	public boolean isNeedToRecreate(String path) {
		// Releases this player before returning true, so the caller must replace the instance.
		if (AudioPlayer.isExoPlayer(path)) {
			return false;
		} else {
			release();
			return true;
		}
	}

	void onRenderers(TrackRenderer renderer, BandwidthMeter bandwidthMeter) {
		// Prepares with the renderer built for the current path; playback begins once
		// playWhenReady is true.
		player.prepare(renderer);
	}

}
