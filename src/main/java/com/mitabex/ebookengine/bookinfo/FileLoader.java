/*
 * Downloads one URL into one file as a background task. It reports percent, length and byte count
 * to an OnFinishDownloadListener and then reports the result. Cancellation uses the task's own
 * isCancelled, and a cancelled download deletes the partial file.
 */
package com.mitabex.ebookengine.bookinfo;

import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.utils.AsyncEbrTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileLoader extends AsyncEbrTask<Void, Integer, Boolean> implements IFileLoader
{
	private final static String LOG_TAG = "FileLoader";
	private String url;
	private String filename;
	private long fileLength;
	private long downloadedBytes = 0;
	private OnFinishDownloadListener listener;

	public FileLoader(String url, String filename, 
			OnFinishDownloadListener listener) {
		this.url = url;
		this.filename = filename;
		this.listener = listener;
	}

	/**
	 * When broadcast is false no progress is published. Returns false on a cancel or on any I/O
	 * exception.
	 */
	public Boolean downloadImage(boolean broadcast) {
		try {
			Log.d(LOG_TAG, "Downloading from " + url + "...");
			URL url_ = new URL(url);
			HttpURLConnection huc=(HttpURLConnection)  url_.openConnection(); //setup connection		
			huc.setDoInput(true);
			
			huc.connect();
			InputStream is = huc.getInputStream();
			fileLength = huc.getContentLength();
			Log.i(LOG_TAG, "fileLength="+fileLength);
			// With no Content-Length, 30000000 is used as the divisor, so 3000000 bytes received
			// shows as 10 percent.
			if (fileLength == -1) fileLength = 30000000;
			// inputstream
			InputStream in = new BufferedInputStream(is);
			// outputstream
			OutputStream out = null;
			try {
			out = new FileOutputStream(filename);
			byte[] data = new byte[1024];
			int count = -1;
			downloadedBytes = 0;
			boolean cancelled = false;
			// isCancelled is read after each read. The chunk read in that same pass is still
			// written before the loop ends.
			while (!cancelled && (count=in.read(data)) != -1) {
				cancelled = isCancelled();
				downloadedBytes = downloadedBytes + count;
				if (broadcast) {
					publishProgress((int) (100 * downloadedBytes / fileLength));
				}
				out.write(data, 0, count);
			}
			if (cancelled) 
				new File(filename).delete();
			// flushing output
			out.flush();
			return !cancelled;
			} finally {
			// closing streams
			try {
				// Nested finally blocks close both input streams even if closing the output
				// throws.
				if (out != null) out.close();
			} finally {
				in.close();
				is.close();
			}
			}
		} catch (MalformedURLException e) {
			Log.d(LOG_TAG, "MalformedURLException");
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "FileNotFoundException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public AsyncTask<Void, Integer, Boolean> execute() {
		return super.NetworkDownloadExecute(new Void[0]);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			return downloadImage(true);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
			// Reads fileLength and downloadedBytes when the update is delivered, so they can be
			// newer than the published percent.
			listener.onProgressPercent(values[0], fileLength, downloadedBytes);
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onFinishDownload(success, filename);
	}
	public interface OnFinishDownloadListener {
		void onFinishDownload(boolean success, String fileName);
		void onProgressPercent(int percent, long fileLength, long downloadedBytes);
	}
}
