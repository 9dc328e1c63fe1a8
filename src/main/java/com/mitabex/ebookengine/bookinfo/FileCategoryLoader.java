/*
 * Base for background download tasks tied to one book. Subclasses supply doInBackground,
 * onPostExecute and onProgressUpdate, and call DownloadFile to copy a URL into a local file.
 * DownloadFile writes the byte count, length and percent fields, which the service reads through
 * the getters while the task runs. It also sets errorMsg before each false return. stopDownloading
 * only raises needStop, which DownloadFile checks inside its read and wait loops. In test mode a
 * download is stretched to a minimum time, and t then drives the reported progress.
 */
package com.mitabex.ebookengine.bookinfo;

import android.os.AsyncTask;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresXmlParser;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParserException;

abstract public class FileCategoryLoader extends AsyncEbrTask<Void, Integer, Boolean> implements IFileLoader
{
	/**
	 * Callback a subclass can invoke with the book, target file name and result, or with byte
	 * counts and percent.
	 */
	public interface OnDownloadListener
	{
		void onFinishDownload(int startId, BookInfo bookInfo, String fileNames, boolean success, String errorMsg);
		void onProgressPercent(BookInfo bookInfo, long currentFileDownloadedBytes, long currentFileLength, int percent);
	}
	private final String LOG_TAG = "FileCategoryLoader"; //$NON-NLS-1$
	//TODO Мы можем быть остановлены сервицем. Но ведь тогда может нечего и не было надо делать?
	protected boolean needStop = false;
	/**
	 * Message resource text for the last failure of DownloadFile, left for subclasses to report.
	 */
	protected String errorMsg = null;
	protected long currentFileDownloadedBytes = 0;
	/**
	 * Taken from Content-Length; it is -1 when the server sends none.
	 */
	protected long currentFileLength;
	final protected int startId;
	final protected BookInfo mBookInfo;
	protected OnDownloadListener l;
	/**
	 * Last computed percent. It is not updated when the length is unknown.
	 */
	protected int percent = 0;

	//= Stub for report absence internet connection 
	private final int minTime = 15;
	/**
	 * -999 means the timing pause never started. Otherwise it holds the whole seconds left of the
	 * minimum download time.
	 */
	private int t = -999;
	/**
	 * Fixed at construction from TheApp.isTesting().
	 */
	private final boolean isTiming;
	public FileCategoryLoader(
			int startId, 
			BookInfo bookInfo, 
			OnDownloadListener listener) {
		this.startId = startId;
		this.l = listener;
		this.mBookInfo = bookInfo;
		this.isTiming=(TheApp.isTesting()); //DEBUG MODE
	}
 
	/**
	 * Only sets the flag. DownloadFile sees it after its next read or during the timing pause.
	 */
	public void stopDownloading() 
	{
		needStop = true;
	}
	public BookInfo getBookInfo() {
		return mBookInfo;
	}
	/**
	 * Opens the URL and chooses by content type. Zip-ending application types, JSON and audio/mpeg
	 * are streamed into the file. text/xml is parsed as an error answer, and anything else counts
	 * as a server error. Returns true only when the file was fully written and not stopped.
	 */
	protected boolean DownloadFile(String url, String filename)
	{
	    try
	    {
	    	long beging = System.currentTimeMillis();
	    	Log_debug.i(LOG_TAG, "Downloading URL="+url+" filename="+filename); //$NON-NLS-1$
	        //URL connection channel.
	        URL url2 = new URL(url);
	        URLConnection ucon = url2.openConnection();
	        HttpURLConnection huc = (HttpURLConnection)  ucon; 
	        huc.setDoInput(true);
	        Log_debug.i(LOG_TAG, "Downloading 1 URL="+url+" filename="+filename); //$NON-NLS-1$
	        huc.connect();
	        Log_debug.i(LOG_TAG, "Downloading 2 URL="+url+" filename="+filename); //$NON-NLS-1$
	        InputStream is = huc.getInputStream();
	        Log_debug.i(LOG_TAG, "Downloading 3 URL="+url+" filename="+filename); //$NON-NLS-1$
	        currentFileLength = huc.getContentLength();
	        String contentType = huc.getContentType();
	    	Log_debug.i(LOG_TAG, "DownloadFile currentFileLength="+currentFileLength +" contentType="+contentType);
	        InputStream in = new BufferedInputStream(is);
	        // A null content type falls through to the server-error branch.
	        if (contentType != null && 
		        	(
	        		(contentType.startsWith("application/") && contentType.endsWith("zip"))	
	        		|| contentType.contains("application/json") 
	        		|| contentType.contains("audio/mpeg") 
	        		)
	        )
	        	{
		        OutputStream out = new FileOutputStream(filename);
		        try {
		        byte[] data = new byte[1024];
		        int count;
		        currentFileDownloadedBytes = 0;
		        while ((count=in.read(data)) != -1) 
		        {
		        	// Checked after each read and before writing, so the chunk read when the stop
		        	// is seen is not written.
		        	if (needStop) break;
		    		currentFileDownloadedBytes = currentFileDownloadedBytes + count;
		    		// Computed in long before the cast, so 512000 bytes of 1024000 gives 50.
		    		if (currentFileLength > 0) percent = (int) (100 * currentFileDownloadedBytes/currentFileLength); 
		            publishProgress(Integer.valueOf(percent));
					out.write(data, 0, count);        
		        }
		    	if (isTiming) {
		   			// Seconds still needed to reach minTime. A download that took 4 s gives
		   			// (15000-4000)/1000 = 11, and the loop then publishes 26, 33 and so on, up to
		   			// 100 when t reaches 0.
		   			t = Math.max(0, (int) ((minTime*1000-(System.currentTimeMillis()-beging))/1000));
					while (t>0 && !needStop){
						beging = System.currentTimeMillis();
						Thread.sleep(1000);
						t=t-1;
						//=== Section emulator slow downloading
			            publishProgress(Integer.valueOf((minTime-t)*100/minTime));
						//=== 
					};
		    	}
	            out.flush();
		        } finally {
		        out.close();
		        in.close();
		        is.close();
		        }
		        // A stop during the copy or during the timing pause deletes the partial file and
		        // returns false with the cancel message.
		        if (needStop) {
		        	errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_strUserCancel()); //Download cancel
		        	DirectoryCoordinator.deleteDirectoryOrFile(filename);
		        	return false;
		        }
				return true;
	        }
	        else
	        if (contentType != null && contentType.contains("text/xml"))	
			{
	        	// An XML body is read as an error answer instead of file content. A parse failure
	        	// gives the download-error message.
	        	LitresAnswer litresAnswer;
				LitresXmlParser litresParser = new LitresXmlParser();
				try			{
					litresAnswer = litresParser.parse(in);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_warningDownloadError());
					return false;
				} finally {
					is.close();
					in.close();
				}
	        	String litresErrorCode = litresAnswer.tag("catalit-download-failed")
        		.getAttr("error");
	        	Log_debug.e(LOG_TAG, "DownloadFile litresErrorCode="+litresErrorCode);
				// The error attribute "1" selects the not-bought message and "2" the
				// download-limit message. Any other value, including a missing one, gives the
				// server-error message.
				if	("1".equals(litresErrorCode)) {//not bought //$NON-NLS-1$
					errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_warningBookNotBought());
					return false;
				} else if ("2".equals(litresErrorCode)) { //$NON-NLS-1$
					errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_warningDownloadLimit()); //$NON-NLS-1$
					return false;
				} else {
					errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_warningMsgInternalServerError()); 
					return false;
				}	 
			}
	        else {
	        	errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_warningMsgInternalServerError()); 
	        	is.close();
	        	in.close();
	        	return false;
			}
	    } 
	    catch (IOException except)
	    {
	    	// Any I/O failure, including a bad URL or a failed connect, returns false with the I/O
	    	// error message.
	    	errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_strIOError()); //$NON-NLS-1$
	    	except.printStackTrace();
	    	return false;
	    } catch (InterruptedException except) {
	    	// Thrown only by the sleep in the timing pause, and reported as a cancel.
	    	errorMsg = TheApp.getContext().getString(TheApp.RM().get_string_strUserCancel()); //Download cancel
	    	except.printStackTrace();
	    	return false;
	    }
	}
	
	protected void clearCurrentFileDownloadedBytes() {
		currentFileDownloadedBytes = 0;
	}
	public long getCurrentFileLength() {
		return currentFileLength;
	}
	public long getCurrentFileDownloadedBytes() {
		return currentFileDownloadedBytes;
	}
	/**
	 * Once timing has started, progress comes from the seconds counted rather than from bytes.
	 * After the pause ends t is 0, so this returns 100.
	 */
	public int getProgress() {
		// Attention we timing here
		if (t!=-999)
			{
			return (minTime-t)*100/minTime;
			}
		return percent;
	}
	protected boolean isTiming() {
		return (t!=-999);
	}
	/**
	 * Uses the same formula as getProgress. Before timing starts, t is -999 and the result is far
	 * above 100.
	 */
	protected int getTimingPercent() {
		// Attention we timing here
		return (minTime-t)*100/minTime;
	}
	/**
	 * Starts the task through AsyncEbrTask.NetworkDownloadExecute with no parameters.
	 */
	public AsyncTask<Void, Integer, Boolean> execute() {
		return super.NetworkDownloadExecute(new Void[0]);
	}
	@Override
	abstract protected Boolean doInBackground(Void... params);
	@Override
	abstract protected void onPostExecute(Boolean success);
	@Override
	abstract protected void onProgressUpdate(Integer... params); 
}
