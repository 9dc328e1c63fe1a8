/*
 * Runs one RSS refresh as a background task: the feed is downloaded, parsed into entries sorted
 * newest first, cut to 36 and passed to RssDataKeeper.compare, and a positive count from it starts
 * the save. For each new post the images are downloaded, the image sources are pointed at the
 * local copies and an HTML page is written; then the keeper is saved to the database, and posts
 * past the 36-item limit are deleted unless bookmarked. The static isRunning deadline is shared by
 * every instance: doInBackground sets it and onPostExecute clears it, so an overlapping run ends
 * at once. Progress and completion reach the UI only as event-bus posts.
 */
package com.mitabex.ebookengine.online.rss;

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
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class RssUpdater extends AsyncEbrTask<String, Integer, RssDataKeeper.UpdaterResult> {
    private static final String LOG_TAG = "RssUpdater";
    /**
     * Deadline in epoch milliseconds before which a new run is refused; -1 means free. It is set
     * to now plus ten minutes when a run starts and reset only in onPostExecute, so a run that
     * never finishes blocks others for at most ten minutes.
     */
    private static long isRunning = -1;

    /**
     * Network and parse errors propagate to doInBackground, which reports them as a finished run
     * with no data; the stream is closed here although parse closes it as well.
     */
    private static ArrayList<RssXmlParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        RssXmlParser rssXmlParser = new RssXmlParser();
        ArrayList<RssXmlParser.Entry> entries = null;

        try {
            stream = downloadPost(urlString);
            Log.e(LOG_TAG,"readEntry downloadPost");
            entries = rssXmlParser.parse(stream);
        }finally {
            if (stream != null) {
                stream.close();
            }
        }

        return entries;
    }

    /**
     * Returns the response stream of a GET request, and the caller must close it. When the
     * platform reports a default proxy port above zero, the request goes through that HTTP proxy
     * at the default host. An HTTP error status makes getInputStream throw an IOException.
     */
    private static InputStream downloadPost(String urlString) throws IOException{
        URL url = new URL(urlString);
        Log.d(LOG_TAG, "downloadPost urlString="+urlString);

        // use the system HTTP proxy when one is configured
        HttpURLConnection c = null;
        int port_mine = Proxy.getDefaultPort();
        if (port_mine > 0) {
            c = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(Proxy.getDefaultHost(), port_mine)));
        } else {
            c = (HttpURLConnection) url.openConnection();
        }

        c.setReadTimeout(40000);
        c.setConnectTimeout(45000);
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", "http://vendor.example"
                +"; "+TheApp.getContext().getString(TheApp.RM().get_string_supportemail()));
        c.setDoInput(true);
        c.connect();

        return c.getInputStream();
    }

    //shows the update progress in the status text
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the percent given to publishProgress: 3 at the start of a run, then the
        // per-post values from saveNewDataLocaly.
        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent()) + " " + progress[0] + "%"));
    }

    /**
     * Reports progress before each item and stores images and a page only for items flagged new.
     * It returns false as soon as saveImagesLocaly does. The divisor is the post count plus one,
     * so 100% is never shown: with 3 posts the steps are 25, 50 and 75.
     */
    private boolean saveNewDataLocaly(Context context, RssDataKeeper dataKeeper, SQLiteDatabase db) {
        int percent = 0;
        int postCount = dataKeeper.getPostCount();
        ++postCount;
        int i = 1;

        for (OnlineListItemData data : dataKeeper.mData) {

            percent = (100 * i++) / postCount;
            publishProgress(percent);

            if (data.isNew()) {
                Log_debug.i(LOG_TAG, "load images begin");
                if (!saveImagesLocaly(context, data, db, percent)) {
                    return false;
                }
                Log_debug.i(LOG_TAG, "load images end");
                Log_debug.i(LOG_TAG, "saving html begin");
                saveHtmlLocaly(context, (RssListItemData) data);
                Log_debug.i(LOG_TAG, "saving html end");
            }
        }

        return true;
    }

    /**
     * Writes the post's page into its directory: the HTML-escaped title as page title and heading,
     * the formatted date, then the content unescaped, with its image sources already rewritten.
     * Errors are printed and swallowed, so one failed page does not stop the update.
     */
    private void saveHtmlLocaly(Context context, RssListItemData item) {
        FileWriter file = null;
        File dir = new File(DirectoryCoordinator.getRssDir(item.getDirName()));
        File page = new File(dir, item.getFilename());
        try {
            String title = TextUtils.htmlEncode(String.valueOf(item.getTitle()));
            file = new FileWriter(page);
            BufferedWriter out = new BufferedWriter(file);
            out.write("<html>");
            out.write("<head>");
            out.write("<meta content=\"text/html\" charset=\"utf-8\"/>");
            out.write("<title>"+title+"</title>");
            out.write("</head>");
            out.write("<body>");
            out.write("<h1>"+title+"</h1>");
            out.write("<h3>"+item.getPublishedDateFormated()+"</h3>");
            out.write("<hr/><br/><br/>");
            out.write(item.getContent());
            out.write("</body></html>");
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * substr holds the non-whitespace characters that were collected. real_length counts every
     * source character consumed, whitespace included, so the caller can skip past the match.
     */
    private static class SubstringResult {
        public String substr = new String();
        public int real_length = 0;
    }

    /**
     * Collects up to length non-whitespace characters from index i and stops early at the end of
     * str. Example: from the s of `src = "x` with length 5, substr is `src="` and real_length is
     * 7.
     */
    private static SubstringResult substringWithoutSpaces(String str, int i, int length) {
        SubstringResult res = new SubstringResult();

        for (; i < str.length() &&
                res.substr.length() < length; ++i) {

            if (!Character.isWhitespace(str.charAt(i))) {
                res.substr += str.charAt(i);
            }

            ++res.real_length;
        }

        return res;
    }

    // downloads every <img src="..."> of the content and points the src at the local copy
    private boolean saveImagesLocaly(Context context, OnlineListItemData data, SQLiteDatabase db, int percent) {
        int indexStart=-1;
        int strLength = data.getContent().length();
        int i = 0;
        boolean findImg = true;
        boolean imgFinded=false;
        boolean srcFinded=false;

        while (i < strLength) {

            if (findImg && (i+"<img".length()) < strLength &&
                    data.getContent().substring(i, i+"<img".length()).equalsIgnoreCase("<img")) {

                findImg = false;
                imgFinded = true;
            } else {
                if (imgFinded && i + "src=\"".length() <= strLength) {

                    SubstringResult res = substringWithoutSpaces(data.getContent(), i,
                            "src=\"".length());
                    if (res.substr.equalsIgnoreCase("src=\"")) {
                        srcFinded = true;
                        indexStart = i+res.real_length;
                        // i becomes indexStart + 2 and continue skips the ++i, so the search for
                        // the closing quote starts two characters into the URL.
                        i += res.real_length+2;
                        imgFinded = false;
                        findImg = false;

                        continue;
                    }
                }

                if (srcFinded) {
                    if (i+1 <= strLength && data.getContent().substring(i, i+1).equals("\"")) {
                        publishProgress(percent);
                        // i is the closing quote's index and is used in the file name; the URL is
                        // content[indexStart, i).
                        String filename = SaveImage(context, db, data, i, data.getContent().substring(indexStart, i));
                        if (filename == null) {
                            filename = "";
                        }
                        data.setContent(data.getContent().substring(0, indexStart) + filename + data.getContent().substring(i, strLength));
                        // Example: a 20-character URL replaced by "image41.png" (11 characters)
                        // shrinks strLength by 9, and i moves just past the closing quote before
                        // the loop's ++i.
                        strLength = strLength - (i-indexStart) + filename.length();
                        i = indexStart+filename.length()+1;
                        indexStart = -1;
                        findImg = true;
                        srcFinded = false;
                    }
                }
            }

            ++i;
        }
        return true;
    }

    /**
     * Returns the name to write into the page, or null if the download failed. The name is
     * "image", then the quote index, then the URL's last three characters: a URL ending "a.png"
     * with its quote at 41 gives "image41.png". The directory and name are joined with no
     * separator added.
     */
    private String SaveImage(Context context, SQLiteDatabase db, OnlineListItemData data, int index, String globalPath) {
        RssListItemData item = (RssListItemData)data;

        Log_debug.i(LOG_TAG, "image begin");

        String dirPath = DirectoryCoordinator.getRssDir(item.getDirName());
        String localPath = "image"+index+"."+globalPath.substring(Math.max(0, globalPath.length()-3));

        Log_debug.i(LOG_TAG, "downloadFile begin");
        if (!downloadFile(globalPath, dirPath+localPath)) {
            return null;
        }

        Log_debug.i(LOG_TAG, "downloadFile end");

        Log_debug.i(LOG_TAG, "image end");

        return localPath;
    }

    /**
     * Returns true only if the whole copy completes. url.openStream opens its own connection,
     * separate from the one just connected. Any exception, a malformed URL included, gives false.
     */
    private boolean downloadFile(String globalPath, String localPath) {
        Log_debug.i("downloadFile", "Downloading globalPath=" + globalPath + " localPath=" + localPath);
        InputStream input = null;
        OutputStream output = null;
        try{
            URL url = new URL(globalPath);

            URLConnection connection = url.openConnection();
            connection.connect();

            //connection success
            input = new BufferedInputStream(url.openStream());

            output =  new FileOutputStream(localPath);

            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {

                output.write(data,0,count);
            }

            output.flush();
            output.close();
            input.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Context context;
    public RssUpdater(Context context){
        this.context = context;
    }

    /**
     * params[0] is the feed URL. Only a run refused by the lock returns isResult false, so the
     * lock it does not own stays set. Errors, an empty feed, a failed save or no new posts return
     * isResult true with no data.
     */
    @Override
    protected RssDataKeeper.UpdaterResult doInBackground(String... params) {

        long currentTime = System.currentTimeMillis();
        Log_debug.e("RssUpdater", "LogLag " + getClass().getSimpleName() + " start at " + currentTime);

        Log_debug.i("RssUpdater", "doInBackground");


        long currentTime1 = new Date().getTime();

        if (currentTime1 < isRunning) {
            Log_debug.i("RssUpdater", "isRunning="+isRunning+" currentTime="+currentTime1);
            return new RssDataKeeper.UpdaterResult(null, false, 0);
        } else {
            isRunning = currentTime1 + 10 * 60 * 1000;
        }
        publishProgress(3);

        ArrayList<RssXmlParser.Entry> data = new ArrayList<>();
        Log_debug.i("RssUpdater", "begin downloading xml");
        try {
            data = loadXmlFromNetwork(params[0]);
        } catch (IOException e) {
            Log_debug.i("RssUpdater", "ERROR downloading xml "+e);
            e.printStackTrace();
            return new RssDataKeeper.UpdaterResult(null, true, 0);
        } catch (XmlPullParserException e) {
            Log_debug.i("RssUpdater", "ERROR downloading xml "+e);
            e.printStackTrace();
            return new RssDataKeeper.UpdaterResult(null, true, 0);
        }
        Log_debug.i("RssUpdater", "end downloading xml");

        if (data == null || data.size() == 0) {
            return new RssDataKeeper.UpdaterResult(null, true, 0);
        }
        Log_debug.i("RssUpdater", "begin loading old from DB");
        RssDataKeeper currentDataKeeper = new RssDataKeeper();
        Log_debug.i("RssUpdater", "end loading old from DB");

        Log_debug.i("RssUpdater", "begin compare");
        // The entries arrive newest first, so this keeps the 36 newest.
        if (data.size() > 36) {
            data = new ArrayList(data.subList(0, 36));
        }


        int itemCount = currentDataKeeper.compare(data);

        if (itemCount > 0) {
            Log_debug.i("RssUpdater", "find updates");
            Log_debug.i("RssUpdater", "begin downloading images");

            RssDBHelper db_helper = new RssDBHelper(context);
            SQLiteDatabase db = db_helper.getWritableDatabase();

            if (!saveNewDataLocaly(context, currentDataKeeper, db)) {
                db.close();
                db_helper.close();
                return new RssDataKeeper.UpdaterResult(null, true, 0);
            }
            Log_debug.i("RssUpdater", "end downloading images");

            currentDataKeeper.sort();

            // если закладок нет удаляем лишнее
            if (currentDataKeeper.getData().size() > 36) {
                // The loop runs over a copy, so removing from mData does not shift the indexes
                // still to visit. Items from index 36 on are deleted unless ReadingHistory reports
                // bookmarks at their page path, so bookmarked posts can keep the list above 36.
                ArrayList<OnlineListItemData> deleteItems = new ArrayList<>(currentDataKeeper.getData());
                int j = 36;

                for (; j < deleteItems.size(); ++j) {
                    OnlineListItemData item = deleteItems.get(j);
                    boolean canDelete = !ReadingHistory.hasBookmarks(((RssListItemData)item).getAbsolutePath(context));

                    if (canDelete) {
                        currentDataKeeper.mData.remove(item);
                        DeletePost(context, db, item);
                    }
                }

                // The cap applies only when the stored list went over 36.
                if (itemCount > 36) {
                    itemCount = 36;
                }
            }

            Log_debug.i("RssUpdater", "begin saving to DB");
            currentDataKeeper.SaveToDB(db);
            Log_debug.i("RssUpdater", "end saving to DB");

            db.close();
            db_helper.close();


            Log_debug.i("RssUpdater", "end compare");

            Log_debug.e("RssUpdater", "LogLag " + getClass().getSimpleName() + " end=" + (System.currentTimeMillis() - currentTime) + " at " + System.currentTimeMillis());

            // Returns the cut parsed list, not the keeper's merged data, together with the count.
            return new RssDataKeeper.UpdaterResult(data, true, itemCount);
        } else {
            Log_debug.e("RssUpdater", "LogLag " + getClass().getSimpleName() + " canceled=" + (System.currentTimeMillis() - currentTime) + " at " + System.currentTimeMillis());

            Log_debug.i("RssUpdater", "end compare");
            return new RssDataKeeper.UpdaterResult(null, true, 0);
        }
    }

    /**
     * An SQLException is swallowed, and because setTransactionSuccessful is not reached the row
     * delete rolls back. The files deleted before it are not restored.
     */
    public void DeletePost(Context context, SQLiteDatabase db, OnlineListItemData item) {
        DeleteAllFiles(context, item);

        try {
            db.beginTransaction();
            String id = item.getId();
            db.execSQL("delete from RSS_ITEMS where ID=?", new Object[]{id});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The directory is named after the last ':'-separated part of the ID; for example "a:b7" gives
     * "b7". Only files directly inside are deleted, and the directory goes only if that empties
     * it. A missing directory lists as null and is treated as empty.
     */
    private void DeleteAllFiles(Context context, OnlineListItemData item) {
        String[] ids = item.getId().split(":");
        String id = ids[ids.length-1];
        String dirPath = DirectoryCoordinator.getRssDir(id);
        String[] filenames = new File(dirPath).list();
        if (filenames == null) {
            filenames = new String[0];
        }

        for (String filename : filenames) {
            Log_debug.i(LOG_TAG, "delete file "+dirPath+filename);
            boolean deleteFinish = new File(dirPath+filename).delete();
            if (deleteFinish) {
                Log_debug.i(LOG_TAG, "OK");
            }
        }
        Log_debug.i(LOG_TAG, "delete Dir "+dirPath);

        boolean deleteFinish = new File(dirPath).delete();
        if (deleteFinish) {
            Log_debug.i(LOG_TAG, "OK");
        }
    }

    //stores the new post count and notifies the listeners that the update is done
    @Override
    protected void onPostExecute(RssDataKeeper.UpdaterResult result) {

        // A result with isResult false posts nothing and leaves isRunning alone. The count is
        // saved only when data is present, which means after a successful save.
        if (result.isResult) {

            int count = 0;
            if (result.data != null) {
                count = result.newPostCount;
            }

            if (result.data != null) {
                    GeneralSettings general_settings = new GeneralSettings();
                    general_settings.setRssUpdateCount(count);
                    Log_debug.i(LOG_TAG, "save " + count);
            }

            BusProvider.post(new OnlineDownloadFinish());
            BusProvider.post(new UpdateCounters());

            BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));
            isRunning = -1;
        }
    }
}
