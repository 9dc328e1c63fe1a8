/*
 * Runs audio playback as an Android service that clients bind to through AudioPlayerServiceBinder.
 * It owns one IMediaPlayer, built when first needed for mPath and replaced whenever
 * isNeedToRecreate rejects the current one. setDataSource stores the path and title and builds the
 * player. start posts an ongoing foreground notification whose previous, play and next buttons
 * come back as start commands, then requests audio focus and plays or pauses. Focus loss pauses
 * playback and sets isNeedToResume, so the next focus gain restarts it and notifies
 * OnPlayingResumedByEventListener; stop drops the notification, the focus and the player.
 */
package com.mitabex.ebookengine.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.mitabex.ebookengine.AudioPlayerActivity;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.IOException;

public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
	private final String LOG_TAG = "AudioPlayerService";

	/**
	 * Null until first built and again after stop; getDuration and getCurrentPosition build it on
	 * demand through initMediaPlayerIfNeed.
	 */
	private IMediaPlayer m_player = null;
	/**
	 * Passed to isNeedToRecreate on every rebuild check, so a new kind of path replaces the
	 * player; when it is null the player is built with no data source.
	 */
	private String mPath;
	private String mPlayingTitle = null;
	/**
	 * Kept here so that a player rebuilt later is given the same completion listener again.
	 */
	private IMediaPlayer.OnCompletionListener mOnCompletionListener = null;
	/**
	 * Outer prepared callback; the player itself gets an internal wrapper that first starts
	 * playback and then forwards here.
	 */
	private IMediaPlayer.OnPreparedListener mOnPreparedListener;
	
	/**
	 * Используется чтобы возобновлять воспроизведение после потери аудио фокуса 
	 */
	private OnPlayingResumedByEventListener mOnPlayingResumedByEventListener;

	/**
	 * Extra key whose value is STOP_PLAY, PREV or NEXT, telling onStartCommand which notification
	 * button was pressed.
	 */
	private static final String EXTRA_MEDIA_CONTROL = "media_control";
	private static final int STOP_PLAY = 1;
	private static final int PREV = 2;
	private static final int NEXT = 3;

	private PendingIntent launchIntent;
	private PendingIntent prevIntent;
	private PendingIntent playIntent;
	private PendingIntent nextIntent;
	
	private final IBinder mBinder = new AudioPlayerServiceBinder();

	/**
	 * A resource id gives a unique int, and reusing it lets each start call replace the same
	 * notification instead of adding one.
	 */
	static final int NOTIFICATION_ID = R.id.AUDIO_PLAYER_SERVICE_ID;
	
	@Override
	public void onCreate() {
		Log_debug.i(LOG_TAG, "onCreate this=" + this);

		Intent launchActivityIntent = new Intent(this, AudioPlayerActivity.class);
		launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent = PendingIntent.getActivity(this, 0, launchActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		prevIntent = getPendingIntent(this, PREV);
		playIntent = getPendingIntent(this, STOP_PLAY);
		nextIntent = getPendingIntent(this, NEXT);
	}

	private PendingIntent getPendingIntent(Context context, int mediaControl) {
		Intent serviceIntent = new Intent(context, AudioPlayerService.class);
		serviceIntent.putExtra(EXTRA_MEDIA_CONTROL, mediaControl);
		// PendingIntents with the same request code and target compare equal when only their
		// extras differ, so the distinct action keeps the three buttons apart instead of
		// FLAG_UPDATE_CURRENT overwriting one shared extra.
		serviceIntent.setAction(Integer.toString(mediaControl));
		return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onDestroy() {
		Log_debug.i(LOG_TAG, "onDestroy this=" + this);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		// Frees the player if the service is destroyed without stop having been called.
		if (m_player != null) {
			m_player.release();
		}
	}
	
    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// Only notification buttons carry this extra; other start requests do nothing here.
		if (intent.hasExtra(EXTRA_MEDIA_CONTROL)) {
			int mediaControl = intent.getIntExtra(EXTRA_MEDIA_CONTROL, 0);
			Log.e(LOG_TAG, "onStartCommand m_player.isPlaying()="+m_player.isPlaying());
			switch (mediaControl) {
			case STOP_PLAY:
				// Toggles playback: a playing player is paused and a paused one is played, and
				// start redraws the button icon to match.
				start(!m_player.isPlaying());
				if(mOnPlayingResumedByEventListener != null) mOnPlayingResumedByEventListener.onPlayingResumedByEvent(); 
				break;
			case PREV:
				if(mOnPlayingResumedByEventListener != null) mOnPlayingResumedByEventListener.toPrev(); 
				break;
			case NEXT:
				if(mOnPlayingResumedByEventListener != null) mOnPlayingResumedByEventListener.toNext(); 
				break;
			}
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	public void seekTo(int milliSeconds) {
		if(m_player != null) m_player.seekTo(milliSeconds);
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
		if(m_player != null) m_player.setOnCompletionListener(mOnCompletionListener);
	}

	public void setOnPlayingResumedByEventListener(OnPlayingResumedByEventListener onPlayingResumedEventListener) {
		mOnPlayingResumedByEventListener = onPlayingResumedEventListener;
	}

	public interface OnPlayingResumedByEventListener{
		void onPlayingResumedByEvent();
		void toNext();
		void toPrev();
	}
	
	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public boolean isPlaying() {
		return m_player != null && m_player.isPlaying();
	}

	public long getDuration() {
	   	// Builds or swaps the player first, so the duration belongs to the player for the current
	   	// mPath.
	   	initMediaPlayerIfNeed(null);
		long ret = m_player.getDuration();
		return ret;
	}

	public long getCurrentPosition() {
        initMediaPlayerIfNeed(null);
		// Re-attaches the completion listener on every poll, so a player rebuilt since
		// setOnCompletionListener still reports completion.
		if(mOnCompletionListener != null) m_player.setOnCompletionListener(mOnCompletionListener);
		return m_player.getCurrentPosition();
	}

	/**
	 * needToPlay sets both the action and the icon: true shows a pause icon and starts playback,
	 * false shows a play icon and pauses.
	 */
	public void start(boolean needToPlay) {
		final Notification.Builder builder = new Notification.Builder(this);
		RemoteViews notificationView = new RemoteViews(getPackageName(), TheApp.RM().get_layout_notification());

		notificationView.setOnClickPendingIntent(TheApp.RM().get_id_logo(), launchIntent);
		notificationView.setOnClickPendingIntent(TheApp.RM().get_id_previous(), prevIntent);
		notificationView.setOnClickPendingIntent(TheApp.RM().get_id_play(), playIntent);
		notificationView.setOnClickPendingIntent(TheApp.RM().get_id_next(), nextIntent);

		builder.setContent(notificationView);

		// A small icon is required, it can't be null
		builder.setSmallIcon(TheApp.RM().get_drawable_ic_launcher());
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView.setTextViewText(TheApp.RM().get_id_caption(), mPlayingTitle == null? "":mPlayingTitle);
		notification.contentView.setImageViewResource(TheApp.RM().get_id_play(), needToPlay? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

		// Together with FLAG_ONGOING_EVENT this keeps the notification from being cleared by the
		// user.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		this.startForeground(NOTIFICATION_ID, notification);

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int requestfocusret = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// The player is touched only when focus is granted; otherwise the notification is posted
		// and playback stays as it was.
		if( requestfocusret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
			if(m_player != null){
				// May swap the player for a new path kind; a new player starts itself from its
				// wrapper prepared listener.
				initMediaPlayerIfNeed(null);
				if(needToPlay){
					m_player.start();
				}
				else {
					m_player.pause();
				}
			}else{
				// No player yet: one is built whose prepared listener starts playback, whatever
				// needToPlay says.
				initMediaPlayerIfNeed(null);
			}
		}
	}

	/**
	 * Set only when a focus loss paused active playback; cleared on the next focus gain and by
	 * stop.
	 */
	private boolean isNeedToResume;
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log_debug.d(LOG_TAG, "onAudioFocusChange AUDIOFOCUS_GAIN");
			if(isNeedToResume){
				isNeedToResume = false;
				// The runnable runs at once when the current player is kept; when the player is
				// rebuilt it is skipped, and the wrapper prepared listener starts playback
				// instead.
				initMediaPlayerIfNeed(new Runnable() {
					@Override
					public void run() {
						m_player.start();
						if(mOnPlayingResumedByEventListener != null) mOnPlayingResumedByEventListener.onPlayingResumedByEvent();						
					}
				});
			}
			else{
				initMediaPlayerIfNeed(null);
			}
			// resume playback
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time:
			// pause playback until focus comes back
			Log_debug.d(LOG_TAG, "onAudioFocusChange AUDIOFOCUS_LOSS");
			if (m_player != null && m_player.isPlaying()){
				m_player.pause();
				isNeedToResume = true;
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log_debug.d(LOG_TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
			// Lost focus for a short time, but we have to stop
			// playback. We don't release the media player because playback
			// is likely to resume
			if (m_player != null && isPlaying()){
				m_player.pause();
				isNeedToResume = true;
			}
			break;

		// Ducking would allow quieter playback, but this case pauses exactly like a transient
		// loss.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log_debug.d(LOG_TAG, "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			// Lost focus for a short time; playback is paused as well
			if (m_player != null && isPlaying()){
				m_player.pause();
				isNeedToResume = true;
			}
			break;
		}
	}
	
	/**
	 * The player is released and nulled, so the next start or getDuration builds a fresh one from
	 * mPath.
	 */
	public void stop() {
		stopForeground(true);
		isNeedToResume = false;
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		if (m_player != null) {
			if (m_player != null) {
				m_player.stop();
			}
			if (m_player != null) {
				m_player.release();
			}
			m_player = null;
		}
		
	}
	
	/**
	 * Removes the notification but, unlike stop, keeps the audio focus and the player.
	 */
	public void pause() {
		stopForeground(true);
		if(m_player != null) m_player.pause();
	}

	public void reset() {
		if(m_player != null) m_player.reset();
	}

	public void prepare() throws IllegalStateException, IOException{
		if(m_player != null) m_player.prepare();
	}

	/**
	 * Rebuilds only when needed; exceptions are printed and swallowed, leaving m_player as far as
	 * initMediaPlayer got.
	 */
	private void initMediaPlayerIfNeed(Runnable onpreparedlistener){
		// isNeedToRecreate releases the old player when it returns true, so that instance is
		// unusable afterwards.
		if(m_player == null || m_player.isNeedToRecreate(mPath)){
			try {
				initMediaPlayer(onpreparedlistener);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			if(onpreparedlistener != null) onpreparedlistener.run();
		}
	}

	private void initMediaPlayer(final Runnable onpreparedlistener) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		if(m_player == null || m_player.isNeedToRecreate(mPath)){
			m_player = AudioPlayer.createMediaPlayer(mPath);
		}
		else{
			if(onpreparedlistener != null) onpreparedlistener.run();
		}
		
		if(mOnCompletionListener != null){
			m_player.setOnCompletionListener(mOnCompletionListener);
		}
		// Replaced on every initialisation: it starts playback once preparation ends, then
		// forwards to mOnPreparedListener.
		m_player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(IMediaPlayer mp) {
				if(m_player.isPlaying() == false) {
					m_player.start();
				}
				if(mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
			}
		});
		if(mPath != null){
			m_player.setDataSource(mPath);
		}
		
		m_player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}

	/**
	 * Stores the caption for the notification and the path, then calls initMediaPlayer directly so
	 * its exceptions reach the caller.
	 */
	public void setDataSource(String path, String playingTitle) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		mPlayingTitle = playingTitle;
		mPath = path;
		initMediaPlayer(null);
	}

	/**
	 * Interface for clients that bind: to be able to control media playing
	 *
	 */
	public class AudioPlayerServiceBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service instance from the
		 * binder.
		 */
		AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

}
