/*
 * Runs in the background to fetch an Instagram feed, merge its posts with those already stored,
 * download the image of each new post and save the result to the local database. doInBackground
 * drives the work: loadXmlFromNetwork and downloadPost fetch and parse the feed,
 * InstagramDataKeeper compares and stores posts, saveNewDataLocaly, saveImageLocaly and
 * downloadFile fetch images, and DeletePost with DeleteAllFiles remove surplus posts. Progress
 * reaches the event bus as a percentage through onProgressUpdate. The static isRunning timestamp
 * is shared by all instances to refuse overlapping runs, and onPostExecute clears it and posts the
 * completion events.
 */
package com.mitabex.ebookengine.online.instagram;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Proxy;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.OnlineDownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.online.instagram.InstagramDataKeeper.UpdaterResult;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class InstagramUpdater extends AsyncEbrTask<String, Integer, UpdaterResult> {
	private static final String TAG = "InstagramUpdater";
	/**
	 * Time in milliseconds until which new runs are refused; -1 means no run is in progress. Being
	 * static, it blocks runs started from any instance, not just this one.
	 */
	private static long isRunning = -1;
	private Context context;

	public InstagramUpdater(Context context) {
		this.context = context;
	}

	/**
	 * Downloads the feed and hands the stream to InstagramParser; the stream is closed even when
	 * parsing throws, and IOException or XmlPullParserException propagate to doInBackground. The
	 * parsed list is cast to ArrayList on return.
	 */
	private static ArrayList<InstagramParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		InstagramParser instagramParser = new InstagramParser();
		List<InstagramParser.Entry> entries = null;

		try {
			stream = downloadPost(urlString);
			entries = instagramParser.parse(stream);
			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return (ArrayList<InstagramParser.Entry>) entries;
	}

	// Given a string representation of a URL, sets up a connection and gets an
	// input stream.
	private static InputStream downloadPost(String urlString) throws IOException {
		URL url = new URL(urlString);
		Log.d(TAG, "downloadPost urlString=" + urlString);

		// The system proxy port is positive only when a proxy is configured; in that case the
		// request goes through it as an HTTP proxy, otherwise it connects directly.
		int port = Proxy.getDefaultPort();
		HttpURLConnection conn;
		if (port > 0) {
			InetSocketAddress addr = new InetSocketAddress(Proxy.getDefaultHost(), port);
			java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);

			conn = (HttpURLConnection) url.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		// Read and connect timeouts are 40 and 45 seconds; an expiry throws an IOException that
		// doInBackground turns into a result with no data.
		conn.setReadTimeout(40000 /* milliseconds */);
		conn.setConnectTimeout(45000 /* milliseconds */);
		conn.setRequestMethod("GET");

		conn.setRequestProperty("User-Agent", "http://mitabex.com; " + TheApp.getContext().getString(TheApp.RM().get_string_supportemail()));
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		// Returns the raw response stream; the caller owns it and must close it, which
		// loadXmlFromNetwork does in its finally block.
		return conn.getInputStream();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is a percentage from publishProgress appended to the localized label, so 3
		// shows as the label followed by " 3%".
		BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent()) + " " + values[0] + "%"));
	}

	/**
	 * Walks every post held by the keeper, publishes progress before each one, and downloads the
	 * image only for posts marked new; the first failed download aborts the pass with false. The
	 * divisor is the post count plus one, so progress never reaches 100: with 4 posts it reports
	 * 20, 40, 60 and 80.
	 */
	private boolean saveNewDataLocaly(Context cnt, InstagramDataKeeper keeper, SQLiteDatabase db) {
		int count = keeper.getPostCount() + 1;
		int i = 1;

		for (OnlineListItemData itemDataInstagram : keeper.mData) {
			publishProgress(100 * i / count);
			if (itemDataInstagram.isNew()) {
				Log_debug.i(TAG, "load image begin");
				if (!saveImageLocaly(cnt, itemDataInstagram, db)) {
					return false;
				}
				Log_debug.i(TAG, "load image end");
			}
			i++;
		}

		return true;
	}

	/**
	 * Builds the local target as the post's Instagram directory plus the last segment of the
	 * remote URL path, then downloads into it and passes on the result.
	 */
	private boolean saveImageLocaly(Context cnt, OnlineListItemData itemDataInstagram, SQLiteDatabase db) {
		String globalPath = itemDataInstagram.getContent();// относительный
															// (глобальный)
															// путь к файлу на
															// сервере
		String localPath = DirectoryCoordinator.getInstagramDir(((InstagramListItemData) itemDataInstagram).getDirName());

		String localFile = "image.jpg";
		try {
			// getPath drops any query, so a URL ending in /a/b/pic.jpg?x=1 yields pic.jpg; if the
			// URL cannot be parsed the name stays image.jpg.
			String[] parts = new URI(globalPath).getPath().split("/");
			localFile = parts[parts.length - 1];
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "globalPath=" + globalPath + " localFile=" + localFile);

		// The file name is appended directly to the directory string, the same way DeleteAllFiles
		// builds paths when it removes these files.
		localPath += localFile;

		if (downloadFile(globalPath, localPath)) {
			Log_debug.i(TAG, "downloadFile end");
		} else {
			return false;
		}

		Log_debug.i(TAG, "image end");
		return true;
	}

	/**
	 * Copies the remote resource to localPath in 1 KB chunks; any exception, including a failure
	 * to create the output file, is caught and reported as false. The nested finally blocks close
	 * the output before the input.
	 */
	private boolean downloadFile(String globalPath, String localPath) {
		Log_debug.i("downloadFile", "Downloading globalPath=" + globalPath + " localPath=" + localPath);

		try {
			URL url = new URL(globalPath);
			URLConnection connection = url.openConnection();
			connection.connect();

			// Вход
			InputStream input = new BufferedInputStream(url.openStream());
			try {
				// Выход
				OutputStream output = new FileOutputStream(localPath);
				try {
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					// Закрыть потоки
					output.flush();
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Eighty percent of TheApp.getDisplayMinWidth(), truncated to an int, so 1080 gives 864.
	 */
	protected static final int MAX_IMAGE_WIDTH = (int) (TheApp.getDisplayMinWidth() * .8f);

	@Override
	protected UpdaterResult doInBackground(String... params) {
		long logStartTime = System.currentTimeMillis();
		Log_debug.e(TAG, "LogLag " + this.getClass().getSimpleName() + " start at " + logStartTime);

		Log_debug.i(TAG, "doInBackground");
		long currentTime = new Date().getTime();
		// A run started less than ten minutes ago that has not reached onPostExecute leaves this
		// timestamp in the future, so this run returns at once; its isResult is false, so
		// onPostExecute leaves the lock untouched.
		if (isRunning > currentTime) {
			Log_debug.i(TAG, "isRunning=" + isRunning + " currentTime=" + currentTime);
			return new UpdaterResult(null, false, 0);
		}
		// Blocks further runs for ten minutes
		isRunning = currentTime + 10 * 60 * 1000;
		publishProgress(3);

		List<InstagramParser.Entry> entries = new ArrayList<InstagramParser.Entry>();

		Log_debug.i(TAG, "begin downloading xml");
		try {
			// params[0] is the feed URL; a network or parse error ends the run with no data but
			// isResult true, so onPostExecute still releases the lock and posts the finish events.
			entries = loadXmlFromNetwork(params[0]);
		} catch (IOException e) {
			Log_debug.i(TAG, "ERROR downloading xml " + e);
			e.printStackTrace();
			return new UpdaterResult(null, true, 0);
		} catch (XmlPullParserException e) {
			Log_debug.i(TAG, "ERROR downloading xml " + e);
			e.printStackTrace();
			return new UpdaterResult(null, true, 0);
		}
		Log_debug.i(TAG, "end downloading xml");

		if (entries == null || entries.size() == 0) {
			return new UpdaterResult(null, true, 0);
		}

		Log_debug.i(TAG, "begin loading old from DB");
		InstagramDataKeeper mDataKeeper = new InstagramDataKeeper();
		Log_debug.i(TAG, "end loading old from DB");

		Log_debug.i(TAG, "begin compare");

		final int maxPicsCount = 36;
		// Only the first 36 feed entries are considered; subList returns a view backed by the
		// parsed list.
		if (entries.size() > maxPicsCount) {
			entries = entries.subList(0, maxPicsCount);
		}
		int ExtraPostsCount = 0;

		// A count from compare of zero or less ends the run before the database is opened, so no
		// images are fetched and nothing is written.
		ExtraPostsCount = mDataKeeper.compare(entries);

		if (ExtraPostsCount > 0) {
			Log_debug.i(TAG, "find updates");
		} else {
			Log_debug.e(TAG, "LogLag " + this.getClass().getSimpleName() + " canceled=" + (System.currentTimeMillis() - logStartTime) + " at " + System.currentTimeMillis());
			Log_debug.i(TAG, "end compare");
			return new UpdaterResult(null, true, 0);
		}

		Log_debug.i(TAG, "begin downloading images");
		InstagramDBHelper dbHelper = new InstagramDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// If any image download fails, the database is closed before SaveToDB or any deletion, so
		// nothing from this run is saved.
		if (!saveNewDataLocaly(context, mDataKeeper, db)) {
			db.close();
			dbHelper.close();
			return new UpdaterResult(null, true, 0);
		}
		Log_debug.i(TAG, "end downloading images");

		mDataKeeper.sort();

		// Drops posts beyond the first 36 unless they have bookmarks
		if (mDataKeeper.getData().size() > 36) {
			// The loop walks a copy so removing items from mData does not shift the positions
			// being visited; each dropped post loses both its files and its database row before
			// SaveToDB runs.
			List<OnlineListItemData> temp = new ArrayList<OnlineListItemData>(mDataKeeper.getData());
			for (int i = 36; i < temp.size(); i++) {
				OnlineListItemData instagramItemData = temp.get(i);
				if (!ReadingHistory.hasBookmarks(((InstagramListItemData) instagramItemData).getAbsolutePath(context))) {
					mDataKeeper.mData.remove(instagramItemData);
					DeletePost(context, db, instagramItemData);
				}
			}
			// The reported new-post count is capped at the same limit, so 40 becomes 36.
			if (ExtraPostsCount > 36) {
				ExtraPostsCount = 36;
			}
		}
		Log_debug.i(TAG, "begin saving to DB");
		mDataKeeper.SaveToDB(db);
		Log_debug.i(TAG, "end saving to DB");

		Log_debug.i(TAG, "end compare");

		db.close();
		dbHelper.close();

		long logEndTime = System.currentTimeMillis();
		Log_debug.e(TAG, "LogLag " + this.getClass().getSimpleName() + " end=" + (logEndTime - logStartTime) + " at " + System.currentTimeMillis());

		// Returning the feed entries, not null, is what makes onPostExecute store the new-post
		// count in the settings.
		return new UpdaterResult(entries, true, ExtraPostsCount);
	}

	/**
	 * Removes the post's files first, then its row inside a transaction; an SQLException skips
	 * setTransactionSuccessful, so endTransaction rolls the row delete back while the files stay
	 * deleted.
	 */
	public void DeletePost(Context context, SQLiteDatabase db, OnlineListItemData instagramListItemData) {
		DeleteAllFiles(context, instagramListItemData);
		try {
			db.beginTransaction();

			db.execSQL("delete from INSTAGRAM where ID=?", new Object[]{instagramListItemData.getId()});

			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes each direct entry of the post's directory and then the directory itself, using the
	 * same path concatenation as saveImageLocaly.
	 */
	private void DeleteAllFiles(Context context, OnlineListItemData instagramListItemData) {
		// The directory name is the same one the images were saved under.
		String path = ((InstagramListItemData) instagramListItemData).getDirName();
		String localPath = DirectoryCoordinator.getInstagramDir(path);
		File directory = new File(localPath);

		String[] children = directory.list();
		// list returns null when the path is not a directory or cannot be read, for example when
		// the post never saved an image.
		if (children == null) {
			return;
		}
		for (String child : children) {
			Log_debug.i(TAG, "delete file " + localPath + child);
			File file = new File(localPath + child);
			if (file.delete())
				Log_debug.i(TAG, "OK");
		}

		Log_debug.i(TAG, "delete Dir " + localPath);
		// File.delete on a directory succeeds only when it is empty, so any entry that could not
		// be removed, such as a non-empty subdirectory, leaves the directory in place.
		if (directory.delete())
			Log_debug.i(TAG, "OK");
	}

	@Override
	protected void onPostExecute(UpdaterResult result) {
		// Only runs that passed the lock check reach this branch; count is the new-post total when
		// feed data came back and 0 otherwise, and it is written to settings only in the first
		// case.
		if (result.isResult) {
			int count = result.data == null ? 0 : result.newPostCount;

			if (result.data != null) {
				GeneralSettings settings = new GeneralSettings();
				settings.setInstagramUpdateCount(count);
				Log_debug.i(TAG, "save " + count);
			}

			BusProvider.post(new OnlineDownloadFinish());
			BusProvider.post(new UpdateCounters());
			BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));
			// Releasing the lock here lets the next update start at once instead of waiting out
			// the ten-minute window.
			isRunning = -1;
		}
	}

}
