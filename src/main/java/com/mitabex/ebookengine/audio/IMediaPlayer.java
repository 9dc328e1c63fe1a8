package com.mitabex.ebookengine.audio;

import android.content.Context;

import java.io.IOException;

/**
 * Interface to defined a standart media player
 */
public interface IMediaPlayer {

	public interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	/**
	 * May fire once per data source or once per prepare, depending on the implementation.
	 */
	public interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	/**
	 * The instance must not be used after release.
	 */
	void release();

	void seekTo(int milliSeconds);

	void setOnCompletionListener(OnCompletionListener onCompletionListener);

	void setOnPreparedListener(OnPreparedListener OnPreparedListener);

	boolean isPlaying();

	long getDuration();

	long getCurrentPosition();

	void start();

	void pause();

	void stop();

	void reset();

	void prepare() throws IllegalStateException, IOException;

	/**
	 * @param path Path of file to read
	 */
	void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

	/**
	 * Implementations may ignore this.
	 */
	void setWakeMode(Context applicationContext, int partialWakeLock);

	/**
	 * @param newPath Path of file will be read
	 * @return true if player must be-recreate
	 */
	boolean isNeedToRecreate(String newPath);

}
