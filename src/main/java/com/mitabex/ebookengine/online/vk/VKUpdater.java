/*
 * Refreshes a locally stored set of VK posts in the background. doInBackground downloads one or
 * more '|'-separated feed URLs, parses and merges them with VKParser, keeps the first 64 after
 * sorting, and lets VKDataKeeper count which ones are new. For each new post it downloads every
 * <img> source into the post's directory, rewrites the src to the local file name and writes a
 * standalone HTML page. Posts beyond 64 without bookmarks are deleted from disk and from the VK
 * table before the rest is saved to the database. Progress and completion reach the UI only as
 * BusProvider events, and a static deadline in isRunning stops a second run from starting until
 * onPostExecute clears it or ten minutes pass.
 */
package com.mitabex.ebookengine.online.vk;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.OnlineDownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VKUpdater extends
		AsyncEbrTask<String, Integer,  VKDataKeeper.UpdaterResult> {
	private static final String LOG_TAG = "VKUpdater";
	/**
	 * Deadline in epoch milliseconds until which a new run is refused; -1 means no run is active.
	 * Being static, it is shared by every VKUpdater instance, and only onPostExecute of a run
	 * reporting isResult resets it.
	 */
	private static long isRunning = -1L;
	/**
	 * Used for localized progress strings, for opening VKDBHelper and for resolving post paths in
	 * bookmark checks.
	 */
	private Context context;
	public VKUpdater(Context context_) {
		this.context = context_;
	}
	//------------------loading xml
	private static ArrayList<VKParser.Entry> loadXmlFromNetwork(String urlString)  throws XmlPullParserException, IOException{
		   InputStream stream = null;
		   VKParser entryParser = new VKParser();
		   ArrayList<VKParser.Entry> entries = new ArrayList<VKParser.Entry>();
		   // Each '|'-separated URL is fetched and parsed in turn. An IO or parse failure on any
		   // one propagates and discards the entries already gathered from earlier feeds, while a
		   // null parse result is simply skipped.
		   String[] vkArray = urlString.split("\\|");

		   for(String vkUrl : vkArray)
		   {
			   try {
			        stream = downloadPost(vkUrl);
			        ArrayList<VKParser.Entry> oneResults = entryParser.parse(stream);
			        if(oneResults != null)
			        	entries.addAll(oneResults); 
			   	   } finally {
			   	        // Closing in finally releases each feed's stream even when parsing throws;
			   	        // stream is reassigned on every pass, so only the current one is open.
			   	        if (stream != null) {
			   	            stream.close();
			   	        } 
			   	    }
		   }
		   // Newest first across all feeds, so the cut to 64 keeps the newest posts.
		   Collections.sort(entries, VKParser.COMPARATOR);
		   return entries;
	}	
	/**
	 * Opens a GET connection and returns its raw input stream; the caller owns the stream and must
	 * close it, as loadXmlFromNetwork does.
	 */
	private static InputStream downloadPost(String urlString) throws IOException {
		
	    URL url = new URL(urlString);
	    Log.d(LOG_TAG,"downloadPost urlString="+urlString);
	    
	    HttpURLConnection conn=null;
	    // A positive default port means the device has a system HTTP proxy configured, so the
	    // connection is routed through it; otherwise it connects directly.
	    int port = Proxy.getDefaultPort();
	    if (port > 0)
	    {
	        java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, 
	        		new InetSocketAddress(Proxy.getDefaultHost(), port));
	        conn = (HttpURLConnection) url.openConnection(proxy);
	    }
	    else
	    {
	        conn = (HttpURLConnection) url.openConnection();
	    }
	    
	    // Timeouts are 40 s for reads and 45 s for connecting; a timeout reaches doInBackground as
	    // an IOException.
	    conn.setReadTimeout(40000);
	    conn.setConnectTimeout(45000);
	    conn.setRequestMethod("GET");
	    conn.setRequestProperty("User-Agent","http://publisher.example; "+TheApp.getContext().getString(TheApp.RM().get_string_supportemail()));

	    conn.setDoInput(true);
	    conn.connect();
	    InputStream stream = conn.getInputStream();
	    
	    return stream;
	}
	//-----------------------------
	@Override
	protected void onProgressUpdate(Integer...progress) {
		// Only progress[0] is used; it is appended to the localized status text with a percent
		// sign, so 25 shows as "... 25%".
		BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent())+" "+progress[0]+"%"));
	}
	
	/**
	 * Walks every item in mData; items marked new get their images downloaded and their HTML page
	 * written, others only advance the progress. Returns false as soon as image saving reports
	 * failure, leaving later items unsaved.
	 */
	private boolean saveNewDataLocaly(Context context,VKDataKeeper mData, SQLiteDatabase db) {
		// Dividing by the post count plus one keeps percentages below 100 while work remains: with
		// getPostCount() of 3 and three items, index 1 to 3 gives 25, 50 and 75.
		int count = mData.getPostCount()+1;
		int index = 1;
		for (OnlineListItemData data : mData.mData) {
			int percentage = (index*100)/count;
			publishProgress(percentage);
			if (data.isNew()) {
				Log_debug.i(LOG_TAG, "load images begin");
				// Images must be handled before the HTML is written, because saveImagesLocaly
				// rewrites the item's content with the local file names that saveHtmlLocaly then
				// writes out.
				boolean loaded = saveImagesLocaly(context, data, db, percentage);
				if (loaded == false) {
					return false;
				}
				Log_debug.i(LOG_TAG, "load images end");

				Log_debug.i(LOG_TAG, "saving html begin");
				saveHtmlLocaly(context, (VKListItemData)data);
				Log_debug.i(LOG_TAG, "saving html end");
			}
			index ++;
		}
		return true;
	}

	/**
	 * Writes the page into the post's own VK directory, the same one SaveImage downloads into, so
	 * the bare image names in the content resolve beside it. The title is HTML-escaped for both
	 * <title> and <h1>; the content is written unchanged because it is markup. IO errors are only
	 * printed, so the update continues.
	 */
	private void saveHtmlLocaly(Context context, VKListItemData data) {
		BufferedWriter buf = null;
		try {
			File file = new File(DirectoryCoordinator.getVKDir(data.getDirName()), data.getFilename());
			buf = new BufferedWriter(new FileWriter(file));
			buf.write("<html>");

			buf.write("<head>");
			buf.write("<meta content=\"text/html\" charset=\"utf-8\"/>");
			String title = data.getTitle() == null ? "" : TextUtils.htmlEncode(data.getTitle());
			buf.write("<title>" + title + "</title>");
			buf.write("</head>");
			buf.write("<body>");
			buf.write("<h1>" + title + "</h1>");
			buf.write("<h3>" + data.getPublishedDateFormated() + "</h3>");
			buf.write("<hr/><br/><br/>");
			buf.write(data.getContent());
			buf.write("</body></html>");
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// replaces the src of every <img> in the content with the name of the downloaded local file
	private boolean saveImagesLocaly(Context context, OnlineListItemData data, SQLiteDatabase db, int percentage) {
		// A character-by-character state machine: searchImg looks for a case-insensitive "<img",
		// imgFound then tests each position for src=" with whitespace allowed between its
		// characters, and searchSRC looks for the URL's closing quote. start marks the URL's first
		// character.
		int i=0,start=0;
		int len = data.getContent().length();
		boolean searchImg = true;
		boolean searchSRC = false;
		boolean imgFound = false;
		start =-1;
		while(i<len)
		{
			// The strict i+4 < len needs at least one character after "<img", so a tag at the very
			// end of the content is not matched.
			if (searchImg == true && i+4 < len &&
					data.getContent().substring(i, i+4).equalsIgnoreCase("<img"))
			{
				searchImg = false;
				imgFound = true;
			}
			else
			{
				if (imgFound && i+5 <= len)
				{
					// The match uses the next five non-whitespace characters, so src = " also
					// matches; real_length tells how far that match reached in the actual text.
					SubstringResult sRes = substringWithoutSpaces(data.getContent(),i,5);
					if (sRes.substr.equalsIgnoreCase("src=\""))
					{
						// start points just past the opening quote; with the +1 and the extra
						// increment, i lands on start+2, so the closing-quote search begins two
						// characters into the URL.
						start = i+sRes.real_length;
						i += sRes.real_length+1;
						searchImg = false;
						imgFound = false;
						searchSRC = true;
						i++;
						continue;
					}
				}
				// Until the closing quote is found, the scan advances one character with searchSRC
				// still set; the continue skips the reset at the bottom of the loop.
				if (!searchSRC || i+1 > len ||
						!data.getContent().substring(i,i+1).equals("\""))
				{
					i++;
					continue;
				}
				publishProgress(percentage);
				// The URL is content[start, i) without quotes, and i, the closing quote's
				// position, becomes part of the local file name.
				String imgLocalName = SaveImage(context, db, data,i,data.getContent().substring(start,i));
				// When no image is saved, the src value becomes empty rather than keeping the
				// remote URL.
				if (imgLocalName == null)
					imgLocalName = "";
				String content = data.getContent().substring(0, start) 
										+ imgLocalName + data.getContent().substring(i, len);
				data.setContent(content);
				// len and i follow the rewritten content. Example: a 14-character URL at start 20
				// closes at i 34; replaced by the 11-character "image34.jpg", len drops by 3 and i
				// becomes 32, one past the new closing quote, then 33 after the loop's increment.
				len = len - (i - start) + imgLocalName.length(); 
				i = imgLocalName.length() + start + 1;
				searchImg = true;
				imgFound = false;
			}
			searchSRC = false;
			i++;
		}
		return true;
	}
	//gets globalPath and return localPath
	private String SaveImage(Context context, SQLiteDatabase db, OnlineListItemData data, int end, String globalPath) {
		String localPath = null;
		Log_debug.i(LOG_TAG,"SaveImage image begin globalPath="+ globalPath);
		String localDirPath = DirectoryCoordinator.getVKDir(((VKListItemData)data).getDirName());
		if (globalPath == null || globalPath.length() == 0 || globalPath.equals("\"\""))
		{
			// no image to download
			return null;
		}
		else
		{
			// The name joins the closing-quote position and the URL's last three characters:
			// position 34 and a URL ending in "a.jpg" give "image34.jpg". Later images in one
			// content close further along, so their names differ.
			localPath = "image"+ end + "."+globalPath.substring(globalPath.length()-3);
			Log_debug.i(LOG_TAG,"downloadFile begin");
			if (downloadFile(globalPath,localDirPath + localPath))
			{
				Log_debug.i(LOG_TAG,"downloadFile end");
			}
			else
			{
				return null;
			}
		}

		Log_debug.i(LOG_TAG,"image end");
		return localPath;
	}
	
	/**
	 * Copies the resource at globalPath into the file at localPath in 1 KB chunks. Returns true
	 * only once the whole body is written and flushed; any exception is printed and yields false
	 * after both streams are closed.
	 */
	private boolean downloadFile(String globalPath, String localPath)
	{
		Log_debug.i("downloadFile", "Downloading globalPath="+globalPath + " localPath="+localPath);
		InputStream input = null;
		OutputStream output = null;
	    try {
		    URL url = new URL(globalPath);
		    URLConnection conexion = url.openConnection();
		    conexion.connect();
		 
		    // download the file
		    input = new BufferedInputStream(url.openStream());
		    output = new FileOutputStream(localPath);
		 
		    byte data[] = new byte[1024];
		    int count;
		    while ((count = input.read(data)) != -1) {
		        output.write(data, 0, count);
		    }
		 
		    output.flush();
		    output.close();
		    input.close();
		    return true;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	try {
	    		if (output != null)
	    			output.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    	try {
	    		if (input != null)
	    			input.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
	    return false;
	}
	@Override
	protected VKDataKeeper.UpdaterResult doInBackground(String... urls) {
        long start =  System.currentTimeMillis();
        Log_debug.e(LOG_TAG,"LogLag " + this.getClass().getSimpleName()+" start at "+start);
		Log_debug.i(LOG_TAG,"doInBackground");
		// urls[0] holds the feed urls separated by '|'
		//check if it starting twice simultaniously
		long currentTime = new Date().getTime();
        // A deadline still in the future means another run started less than ten minutes ago; the
        // refusal has isResult false, so its onPostExecute leaves the other run's deadline in
        // place.
        if (isRunning > currentTime)
        {
        	Log_debug.i(LOG_TAG, "isRunning="+isRunning+" currentTime="+currentTime);
        	return new VKDataKeeper.UpdaterResult(null, false, 0);
        }
       	isRunning = currentTime + 10*60*1000; //block next run during 10 mins
       	
		publishProgress(3);// we don't know any exact number 
		List<VKParser.Entry> data = new ArrayList<VKParser.Entry>();
		Log_debug.i(LOG_TAG,"begin downloading xml");
		// Download or parse failures end the run with isResult true, so onPostExecute still clears
		// the deadline and posts the finish events but stores no count.
		try {
			data = loadXmlFromNetwork(urls[0]);
		} catch (IOException e) {
			Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);
			e.printStackTrace();
			return new VKDataKeeper.UpdaterResult(null, true, 0);
		} catch (XmlPullParserException e) {
			Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);
			e.printStackTrace();
			return new VKDataKeeper.UpdaterResult(null, true, 0);
		}
		Log_debug.i(LOG_TAG,"end downloading xml");
		if (data != null && data.size() != 0)
		{
			Log_debug.i(LOG_TAG,"begin loading old from DB");
			VKDataKeeper oldData = new VKDataKeeper();
			Log_debug.i(LOG_TAG,"end loading old from DB");

			Log_debug.i(LOG_TAG,"begin compare");
			// Only the first 64 sorted entries are compared; subList is a view of the downloaded
			// list, and that view is what the result carries.
			if (data.size()>64)
				data = data.subList(0, 64);
			// compare returns the number of new posts; zero means nothing is downloaded or
			// written.
			int newPostCount = oldData.compare(data);
			if (newPostCount > 0)
			{
				Log_debug.i(LOG_TAG,"find updates");

				Log_debug.i(LOG_TAG,"begin downloading images");
				VKDBHelper dbHelper = new VKDBHelper(context);

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				
				// On failure the database is closed and the result holds no data, so no update
				// count is saved.
				if (saveNewDataLocaly(context, oldData, db) == false)
				{
					db.close();
					dbHelper.close();
					return new VKDataKeeper.UpdaterResult(null, true, 0);
				}
				Log_debug.i(LOG_TAG,"end downloading images");

				// After sorting, items from index 64 onward are pruned unless ReadingHistory
				// reports bookmarks for their page. The loop walks a copy, so removals from mData
				// do not shift the indices being visited.
				oldData.sort();
				if (oldData.getData().size() > 64)
				{
					ArrayList<OnlineListItemData> tmpData = new ArrayList<OnlineListItemData>(oldData.getData());
					for (int i=64;i<tmpData.size();i++)
					{
						OnlineListItemData postData = tmpData.get(i);
						if (ReadingHistory.hasBookmarks(((VKListItemData)postData).getAbsolutePath(context)) == false)//ignore bookmarked posts
						{
							oldData.mData.remove(postData);
							// Each pruned post loses its files and its VK row before the remaining
							// list is saved.
							DeletePost(context,db,postData);
						}
					}
					// The reported count is capped at 64, the size of the kept list.
					if (newPostCount > 64)
						newPostCount = 64;
				}
				Log_debug.i(LOG_TAG,"begin saving to DB");
				oldData.SaveToDB(db);
				Log_debug.i(LOG_TAG,"end saving to DB");
					
				Log_debug.i(LOG_TAG,"end compare");

                db.close();
                dbHelper.close();

                long end   =  System.currentTimeMillis();
                Log_debug.e(LOG_TAG,"LogLag " + this.getClass().getSimpleName()+" end="+(end-start)+" at "+System.currentTimeMillis());
				return new VKDataKeeper.UpdaterResult(data, true, newPostCount);
			}
			else
			{
                long end   =  System.currentTimeMillis();
                Log_debug.e(LOG_TAG,"LogLag " + this.getClass().getSimpleName()+" canceled="+(end-start)+" at "+System.currentTimeMillis());
				Log_debug.i(LOG_TAG,"end compare");
				return new VKDataKeeper.UpdaterResult(null, true, 0);//no updates
			}
		}
		else
		{
			return new VKDataKeeper.UpdaterResult(null, true, 0);
		}
	}
	
	/**
	 * Deletes the post's directory first, then its VK row inside a transaction. An SQLException is
	 * swallowed; the transaction is then never marked successful, so endTransaction rolls it back
	 * and the row stays while the files are already gone.
	 */
	public void DeletePost(Context context, SQLiteDatabase db, OnlineListItemData postData) {
		DeleteAllFiles(context, postData);
		try
	        {
			db.beginTransaction();
			db.execSQL("delete from VK where ID=?", new Object[]{postData.getId()});
			db.setTransactionSuccessful();
	        } catch (SQLException e) {
	        } finally {
	           db.endTransaction();
	       }
	}
	
	/**
	 * The directory name is the last ':'-separated part of the post id, so an id of "a:b:123"
	 * gives "123". Files are deleted before the directory because File.delete removes only empty
	 * directories; a failed delete is just not logged as OK.
	 */
	private void DeleteAllFiles(Context context, OnlineListItemData postData) {
		
		String id[] = postData.getId().split(":");
		String dirName = id[id.length-1];
		String fullDirPath = DirectoryCoordinator.getVKDir(dirName);
		
		//delete files and then dir
        File dir = new File(fullDirPath);
        for( String file : dir.list())
        {
        	Log_debug.i(LOG_TAG,"delete file "+fullDirPath+file);
        	File tmpFile = new File(fullDirPath+file);
        	if (tmpFile.delete())
        		Log_debug.i(LOG_TAG,"OK");
        }
        Log_debug.i(LOG_TAG,"delete Dir "+fullDirPath);
        if (dir.delete())
        	Log_debug.i(LOG_TAG,"OK");
	}
	
	/**
	 * substr holds the non-whitespace characters gathered; real_length counts every character
	 * consumed, whitespace included, and is what the caller adds to its index.
	 */
	private static class SubstringResult
	{
		public String substr;
		public int real_length;
		public SubstringResult()
		{
			substr = new String();
			real_length = 0;
		}
	}
	
	/**
	 * Collects up to final_len non-whitespace characters starting at begin. Example: from the text
	 * src = "x it returns src=" with real_length 7. Near the end of the string substr can be
	 * shorter than final_len and then fails the caller's comparison.
	 */
	private static SubstringResult substringWithoutSpaces(String str, int begin, int final_len)
	{
		SubstringResult returnData = new SubstringResult();
		int i = begin;
		while(i<str.length() && returnData.substr.length() < final_len)
		{
			Character tmpChar = str.charAt(i);
			if (Character.isWhitespace(tmpChar) == false)
				returnData.substr += tmpChar;
			i++;
			returnData.real_length++;
		}
		return returnData;
	}

	@Override
	protected void onPostExecute(final VKDataKeeper.UpdaterResult result) {// will be done in UI thread
    	// Only results with isResult true are handled; the concurrent-run refusal posts no events
    	// and does not reset isRunning.
    	if (result.isResult)
    	{
    		// The count is stored only when data is present, that is when new posts were saved;
    		// runs with no updates or with errors keep the saved count but still post the finish,
    		// counter and status events.
    		int count = result.data == null ? 0 : result.newPostCount;

    		if (result.data != null)
    		{
	    		new GeneralSettings().setVKUpdateCount(count);
	    		Log_debug.i(LOG_TAG, "save "+count);
    		}

    		BusProvider.post(new OnlineDownloadFinish());
			BusProvider.post(new UpdateCounters());
			BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));
			// Clearing the deadline lets the next update start at once instead of waiting out the
			// ten minutes.
			isRunning = -1;
		}
    }
}
