// Stand-in for ExoPlayer v1's PlayerControl (com.google.android.exoplayer.util): media-controller calls onto an ExoPlayer.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {
	private final ExoPlayer exoPlayer;

	public PlayerControl(ExoPlayer exoPlayer) {
		this.exoPlayer = exoPlayer;
	}

	public void start() {
		exoPlayer.setPlayWhenReady(true);
	}

	public void pause() {
		exoPlayer.setPlayWhenReady(false);
	}

	public boolean isPlaying() {
		return exoPlayer.getPlayWhenReady();
	}

	public int getDuration() {
		long duration = exoPlayer.getDuration();
		return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
	}

	public int getCurrentPosition() {
		long position = exoPlayer.getCurrentPosition();
		return position == ExoPlayer.UNKNOWN_TIME ? 0 : (int) position;
	}

	/**
	 * Passes the time unclamped; ExoPlayer limits it to between zero and the known duration.
	 */
	public void seekTo(int timeMillis) {
		exoPlayer.seekTo(timeMillis);
	}
}
