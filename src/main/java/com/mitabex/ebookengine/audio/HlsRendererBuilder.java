/*
 * Fetches an HLS playlist over HTTP on a new thread and reports back to ExoMediaPlayer on its main
 * handler, with a renderer and bandwidth meter or with the IOException. Each buildRenderers call
 * starts its own AsyncRendererBuilder and keeps it as the current one. cancel sets that builder's
 * volatile flag, which both posted callbacks check on the main thread, so a cancel made before
 * delivery suppresses the callback.
 */
package com.mitabex.ebookengine.audio;

import android.content.Context;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the renderer of an HLS stream for {@link ExoMediaPlayer}: the playlist is loaded in the
 * background, then the player gets the renderer (onRenderers) or the error (onRenderersError) on
 * its main handler.
 */
public class HlsRendererBuilder {

	private final String userAgent;
	private final String url;
	/**
	 * Only the latest build is held here, so an earlier build still running after a second
	 * buildRenderers call can no longer be canceled.
	 */
	private AsyncRendererBuilder currentAsyncBuilder;

	public HlsRendererBuilder(Context context, String userAgent, String url) {
		this.userAgent = userAgent;
		this.url = url;
	}

	public void buildRenderers(ExoMediaPlayer player) {
		currentAsyncBuilder = new AsyncRendererBuilder(player);
		new Thread(currentAsyncBuilder).start();
	}

	/**
	 * The build under way, if any, no longer calls the player back.
	 */
	public void cancel() {
		if (currentAsyncBuilder != null) {
			// The thread is not stopped: the download runs to its end or timeout and only the
			// callback is skipped.
			currentAsyncBuilder.canceled = true;
			currentAsyncBuilder = null;
		}
	}

	private String loadPlaylist() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		// A connect or read stalling past 8000 ms throws an IOException, which reaches the player
		// as onRenderersError.
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(8000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder playlist = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				playlist.append(line).append('\n');
			}
			reader.close();
			// Leading blank lines are trimmed before the check, and an empty body fails it.
			if (!playlist.toString().trim().startsWith("#EXTM3U")) {
				throw new IOException("Not an HLS playlist: " + url);
			}
			return playlist.toString();
		} finally {
			// Runs on success and on any exception, including the one thrown above.
			connection.disconnect();
		}
	}

	private final class AsyncRendererBuilder implements Runnable {
		private final ExoMediaPlayer player;
		/**
		 * Written by cancel on the caller's thread and read on the main thread, hence volatile.
		 */
		private volatile boolean canceled;

		AsyncRendererBuilder(ExoMediaPlayer player) {
			this.player = player;
		}

		@Override
		public void run() {
			try {
				loadPlaylist();
				final TrackRenderer renderer = new TrackRenderer() {
				};
				final BandwidthMeter bandwidthMeter = new BandwidthMeter() {
				};
				player.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// Checked when the runnable runs, not when it was posted.
						if (!canceled)
							player.onRenderers(renderer, bandwidthMeter);
					}
				});
			} catch (final IOException e) {
				player.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (!canceled)
							player.onRenderersError(e);
					}
				});
			}
		}
	}
}
