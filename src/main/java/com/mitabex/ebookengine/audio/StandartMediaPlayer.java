/*
 * Wraps android.media.MediaPlayer behind IMediaPlayer and forwards each call directly. Both
 * listener setters wrap the callback in a MediaPlayer listener that passes this wrapper rather
 * than the raw MediaPlayer, so clients only ever see IMediaPlayer. isNeedToRecreate releases the
 * MediaPlayer when AudioPlayer.isExoPlayer accepts the new path, telling the caller to switch to
 * another implementation.
 */
package com.mitabex.ebookengine.audio;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * An {@link IMediaPlayer} implementation using {@link MediaPlayer}
 * 
 */
public class StandartMediaPlayer implements IMediaPlayer {

	/**
	 * Created once per wrapper; after release it must not be used, while reset returns it to the
	 * idle state so it can take a new data source.
	 */
	private MediaPlayer player;

	public StandartMediaPlayer() {
		player = new MediaPlayer();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#release()
	 */
	@Override
	public void release() {
		player.release();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#seekTo(int)
	 */
	@Override
	public void seekTo(int milliSeconds) {
		player.seekTo(milliSeconds);
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#setOnCompletionListener(com.mitabex.ebookengine.audio.IMediaPlayer.OnCompletionListener)
	 */
	@Override
	public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
		// Each call replaces the previous completion listener on the MediaPlayer.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				onCompletionListener.onCompletion(StandartMediaPlayer.this);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#setOnPreparedListener(com.mitabex.ebookengine.audio.IMediaPlayer.OnPreparedListener)
	 */
	@Override
	public void setOnPreparedListener(final OnPreparedListener OnPreparedListener) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Hands out StandartMediaPlayer.this rather than mp, so the callback receives the
				// same IMediaPlayer that the client holds.
				OnPreparedListener.onPrepared(StandartMediaPlayer.this);
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#isPlaying()
	 */
	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#getDuration()
	 */
	@Override
	public long getDuration() {
		return player.getDuration();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#getCurrentPosition()
	 */
	@Override
	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#start()
	 */
	@Override
	public void start() {
		player.start();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#pause()
	 */
	@Override
	public void pause() {
		player.pause();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#stop()
	 */
	@Override
	public void stop() {
		player.stop();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#reset()
	 */
	@Override
	public void reset() {
		
		// Returns the MediaPlayer to idle, which setDataSource requires if a source was already
		// set.
		player.reset();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#prepare()
	 */
	@Override
	public void prepare() throws IllegalStateException, IOException {
		// Blocks until the source is ready, and throws IOException if it cannot be read.
		player.prepare();
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#setDataSource(java.lang.String)
	 */
	@Override
	public void setDataSource(String path) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		// MediaPlayer accepts this only in the idle state; a player that already has a source must
		// be reset first or it throws IllegalStateException.
		player.setDataSource(path);
	}


	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#setWakeMode(android.content.Context, int)
	 */
	@Override
	public void setWakeMode(Context applicationContext, int partialWakeLock) {
		// MediaPlayer holds this wake lock only while playing, and the app needs the WAKE_LOCK
		// permission for it.
		player.setWakeMode(applicationContext, partialWakeLock);
	}

	/* (non-Javadoc)
	 * @see com.mitabex.ebookengine.audio.IMediaPlayer#isNeedToRecreate(java.lang.String)
	 */
	@Override
	public boolean isNeedToRecreate(String newPath) {
		// Same rule as ExoMediaPlayer, reversed: it releases before returning true, so this
		// instance must be replaced afterwards.
		if (AudioPlayer.isExoPlayer(newPath)) {
			release();
			return true;
		} else {
			return false;
		}
	}

}
