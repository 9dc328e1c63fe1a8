/*
 * Downloads the latest videos of a YouTube channel in the background and merges them into the
 * local cache. doInBackground asks the YouTube Data API for the channel's playlists and collects
 * each playlist's items, keeping at most 36. It merges them into a fresh YouTubeDataKeeper and,
 * only when something new turned up, sorts, trims and saves it. onPostExecute then stores the
 * new-item count in settings and posts finish and counter events on the bus. A static timestamp
 * stops a second run for ten minutes unless the earlier run reached onPostExecute and cleared it.
 */
package com.mitabex.ebookengine.online.youtube;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.OnlineDownloadFinish;
import com.mitabex.ebookengine.eventbus.UpdateCounters;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressTextEvent;
import com.mitabex.ebookengine.online.OnlineListItemData;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class YouTubeUpdater extends AsyncEbrTask <String,Integer,YouTubeDataKeeper.UpdaterResult> {

	private static final String LOG_TAG = "YouTubeUpdater";
	/**
	 * Time in milliseconds until which a started update counts as running; -1 means idle, and the
	 * value is shared by all instances.
	 */
	private static long isRunning = -1;
	
	/**
	 * Result of substringWithoutSpaces: the collected non-whitespace text and how many source
	 * characters were read to get it.
	 */
	private static class SubstringResult
	{
		public String substr = new String();
		public int real_length = 0;
	}	

	
	/**
	 * Two stages: the channels request for the username yields playlist IDs, then each playlist's
	 * items are fetched and appended in playlist order. A JSONException ends the loop and returns
	 * what was collected so far, while IOException goes to the caller.
	 */
	private static ArrayList<YoutubeParser.Entry> loadXmlFromNetwork(String channelID) throws XmlPullParserException, IOException 
	{
		ArrayList<YoutubeParser.Entry> entries = new ArrayList<YoutubeParser.Entry>();
		
		MiscText.StringToFile(channelID, "test_"+
				System.currentTimeMillis()+".txt");
	
		// сначала получаем плейлисты канала, затем записи каждого плейлиста
		int MAXQUERY = 50;
		String POSTS_QUERY_PLAYLIST = 
				"https://www.googleapis.com/youtube/v3/channels?part=contentDetails&forUsername=" +
						channelID +
						"&key=" +
						TheApp.getInstance().get_YouTube_API_KEY();
		try
		{
			String xmlPlaylistStream= downloadPost(POSTS_QUERY_PLAYLIST);

		    List<String> channelIds = YoutubeParser.parsePlaylistIds(xmlPlaylistStream);
		    
		    for (String id : channelIds ) {
				// Only the first page of each playlist is requested, with at most 50 items.
				String POSTS_QUERY = 	"https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=" +
						id +
						"&maxResults="+MAXQUERY+"&key=" +
						TheApp.getInstance().get_YouTube_API_KEY();
		    

			
				String xmlStream= downloadPost(POSTS_QUERY);
			// данные возвращаются в виде json
			
			List<YoutubeParser.Entry> parse = YoutubeParser.parse(xmlStream);
			
			entries.addAll(parse);
			
		    }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return entries;
	}

	/**
	 * Sends a plain GET and returns the whole response body as text. The connection is
	 * disconnected in finally even when reading throws. A status of 400 or above makes
	 * getInputStream throw IOException.
	 */
	private static String downloadPost(String urlPath)
			throws IOException {
		
		HttpURLConnection connection = null;
		try{
		
			URL url = new URL(urlPath);
			// An https URL gets an HttpsURLConnection and anything else a plain one; both are used
			// through HttpURLConnection below.
			if(url.getProtocol().toLowerCase().equals("https"))
			{
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				connection = https;
			} else
			{
				connection = (HttpURLConnection)url.openConnection();
			}
		
			connection.setUseCaches(false);
		
			connection.setRequestMethod("GET");
			Log.i("YouTubeUpdater"+connection.getRequestMethod(), "connect");
			connection.connect();
			Log.i("YouTubeUpdater"+connection.getRequestMethod(), "connect end");
			int responseCode = connection.getResponseCode();
			Log.i("YouTubeUpdater"+connection.getRequestMethod(), "connect ResponseCode="+responseCode);
			String ResponseMessage = connection.getResponseMessage();
			Log.e(LOG_TAG, "Response: "+ResponseMessage);
		
			String xmlStream = MiscText.InputStreamToString(connection.getInputStream());
			return xmlStream;
		}
		finally{
    		if(connection!=null)
    		{
    			connection.disconnect();
				Log.i("YouTubeUpdater", "disconnect");
    		}
    	}
	}
	
	private Context context;
	
	public YouTubeUpdater(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each progress value becomes the localized label followed by the percentage, so 3 shows
		// the label and "3%".
		BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent())+" "+values[0]+"%"));
	}

	/**
	 * Copies up to maxlength non-whitespace characters from start, and counts every character
	 * read, skipped or not, in real_length. For example "a b c" from 0 with maxlength 2 gives "ab"
	 * with real_length 3.
	 */
	private static SubstringResult substringWithoutSpaces(String content, int start, int maxlength)
	{
		SubstringResult res = new SubstringResult();
		int i = start;
		while(i<content.length() && res.substr.length() < maxlength)
		{
			char ch = content.charAt(i);
			if(Character.isWhitespace(ch)==false)
				res.substr += ch;
			res.real_length++;
			i++;
		}
		return res;
	}

	@Override
	protected YouTubeDataKeeper.UpdaterResult doInBackground(String... params) {

		long startLagTime = System.currentTimeMillis();
		Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" start at "+startLagTime);
		Log_debug.i(LOG_TAG, "doInBackground");
		long time = new Date().getTime();
		// If a run started less than ten minutes ago is still marked, this call returns at once
		// with isResult false, which onPostExecute ignores.
		if(isRunning>time)
		{
			Log_debug.i(LOG_TAG, "isRunning="+isRunning+" currentTime="+time);
			return new YouTubeDataKeeper.UpdaterResult(null,false, 0);
		}
		// The lock is set before any network work; onPostExecute clears it, and otherwise it
		// expires after ten minutes.
		isRunning = time + 1000*60*10; // 10 min
		publishProgress(3);//читаем ю-туб

		List<YoutubeParser.Entry> data = new ArrayList<YoutubeParser.Entry>();
		Log_debug.i(LOG_TAG, "begin downloading xml");///////////////////////////////
		try {
			// Only the first parameter, the YouTube username, is used.
			data = loadXmlFromNetwork(params[0]);
		} catch (IOException e) {
			Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);///////////////////////////////
			e.printStackTrace();
			return new YouTubeDataKeeper.UpdaterResult(null,true, 0);
		} catch (XmlPullParserException e) {
			Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);///////////////////////////////
			e.printStackTrace();
			return new YouTubeDataKeeper.UpdaterResult(null,true, 0);
		}
		Log_debug.i(LOG_TAG, "end downloading xml");///////////////////////////////
		
		// An empty download saves nothing but still ends the run and clears the lock in
		// onPostExecute.
		if(data==null || data.size()==0)
			return new YouTubeDataKeeper.UpdaterResult(null,true, 0);
		
		Log_debug.i(LOG_TAG, "begin loading old from DB");///////////////////////////////
		// A fresh keeper reads the saved table on this background thread, so the comparison is
		// against stored rows, not a list on screen.
		YouTubeDataKeeper youTubeDk = new YouTubeDataKeeper();
		

		Log_debug.i(LOG_TAG, "end loading old from DB");///////////////////////////////
		
		Log_debug.i(LOG_TAG, "begin compare");///////////////////////////////

		/// ограничиваем кол-во выборки из списка
		if(data.size()>YouTubeDataKeeper.YouTube_SAVED_POST_COUNT)
			data = data.subList(0, YouTubeDataKeeper.YouTube_SAVED_POST_COUNT);
		
		// Downloaded entries beyond 36 were dropped above, in the order the playlists and items
		// arrived. compare appends each remaining entry whose ID is not yet stored.
		int newPostCount = youTubeDk.compare(data);
		if(newPostCount>0)
		{
			Log_debug.i(LOG_TAG, "find updates");///////////////////////////////
			// Sorting before trimming decides which items survive: with 30 saved and 10 new, the
			// 40 items are sorted and the last 4 in comparator order are removed.
			youTubeDk.sort();
			// обрезаем все посты сверх сохраняемого количества
			if(youTubeDk.getData().size()>YouTubeDataKeeper.YouTube_SAVED_POST_COUNT)
			{
				// копируем список, чтобы удалять из mData не во время итерации по нему
				ArrayList<OnlineListItemData> fulldata = new ArrayList<OnlineListItemData>(youTubeDk.getData());
				for(int pncount = YouTubeDataKeeper.YouTube_SAVED_POST_COUNT;pncount<fulldata.size();pncount++)
				{
					OnlineListItemData listItemData = fulldata.get(pncount);
					youTubeDk.mData.remove(listItemData);
				}
				if(newPostCount>YouTubeDataKeeper.YouTube_SAVED_POST_COUNT)
					newPostCount=YouTubeDataKeeper.YouTube_SAVED_POST_COUNT;
			}
			
			Log_debug.i(LOG_TAG, "begin saving to DB");///////////////////////////////
			YouTubeDBHelper dbHelper = new YouTubeDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			// SaveToDB replaces every row with the trimmed list; nothing is written when no new
			// item was found.
			youTubeDk.SaveToDB(db);

			db.close();
			dbHelper.close();
			Log_debug.i(LOG_TAG, "end saving to DB");///////////////////////////////
			Log_debug.i(LOG_TAG, "end compare");///////////////////////////////

			long endLagTime = System.currentTimeMillis();
			Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" end="+(endLagTime-startLagTime)+" at "+endLagTime);
			
			// data here is the downloaded list limited to 36, not the merged one; onPostExecute
			// only checks it for null.
			return new YouTubeDataKeeper.UpdaterResult(
				data,
				true,
				newPostCount);
		}
		long endLagTime = System.currentTimeMillis();
		Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" canceled="+(endLagTime-startLagTime)+" at "+endLagTime);
		Log_debug.i(LOG_TAG, "end compare");///////////////////////////////
		return new YouTubeDataKeeper.UpdaterResult(null,true, 0);
	}

	/**
	 * Deletes every row with the entry's ID in its own transaction, and an SQLException rolls the
	 * delete back. The caller owns the database and must close it.
	 */
	public void DeletePost(Context context,
			SQLiteDatabase db,		
			final YoutubeParser.Entry entry)
	{
		try
		{
			db.beginTransaction();
			db.execSQL(
					"delete from "+
							YouTubeDBHelper.EntityContract.TABLE_NAME+
							" where "+
							YouTubeDBHelper.EntityContract.ID+"=?",
					new Object[]{entry.id});
			db.setTransactionSuccessful();
		} catch (SQLException e) {}
		finally
		{
			db.endTransaction();
		}
	}

	@Override
	protected void onPostExecute(YouTubeDataKeeper.UpdaterResult updaterResult) {
		// A false isResult comes from a call that found another run in progress, so the lock,
		// settings and bus are left as they are.
		if(updaterResult.isResult)
		{
			int newPostCount = 0;
			if(updaterResult.data!=null)
			{
				newPostCount = updaterResult.newPostCount;
			}
			
			// The count is stored only when new items were saved, so empty or failed runs keep the
			// previously stored count.
			if(updaterResult.data!=null)
			{
				new GeneralSettings().setYouTubeUpdateCount(newPostCount);
				Log_debug.i(LOG_TAG, "save "+newPostCount);
			}

			BusProvider.post(new OnlineDownloadFinish());
			BusProvider.post(new UpdateCounters());
			
			BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));

			// Clearing the lock lets the next startUpdateSync start a run at once instead of
			// waiting out the ten minutes.
			isRunning = -1;
		}
	}
	
}
