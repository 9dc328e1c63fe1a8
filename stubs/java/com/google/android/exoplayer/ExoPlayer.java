// Stand-in for ExoPlayer v1's ExoPlayer interface (com.google.android.exoplayer) and its Factory.
package com.google.android.exoplayer;

public interface ExoPlayer {

	final class Factory {
		private Factory() {
		}

		/**
		 * Ignores all three arguments, which ExoPlayer's player uses for renderers and buffering.
		 */
		public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
			return new ExoPlayerImpl();
		}
	}

	interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(ExoPlaybackException error);
	}

	int STATE_IDLE = 1;
	int STATE_READY = 4;
	int STATE_ENDED = 5;

	long UNKNOWN_TIME = -1;

	void addListener(Listener listener);

	void prepare(TrackRenderer... renderers);

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();

	void seekTo(long positionMs);

	void stop();

	void release();

	long getDuration();

	long getCurrentPosition();
}
