/*
 * Runs in the background to download an XML feed of posts, trim the post list toward 36 entries,
 * and store each new post on disk as an HTML page with its images downloaded beside it.
 * doInBackground parses the feed with FacebookXmlParser and lets FacebookDataKeeper.compare count
 * the new posts. For each new post it calls saveNewDataLocaly, which runs saveImagesLocaly,
 * SaveImage and downloadFile, then saveHtmlLocaly; after that it writes the list to the database.
 * The static isRunning deadline blocks overlapping runs, and onPostExecute clears it. Progress
 * percentages and the final status are sent as event-bus posts.
 */
package com.mitabex.ebookengine.online.facebook;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Proxy;
import android.text.Html;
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
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FacebookUpdater extends AsyncEbrTask<String, Integer, FacebookDataKeeper.UpdaterResult> {
    private static final String LOG_TAG="FacebookUpdater";

    private Context context;
    /**
     * Deadline in epoch milliseconds before which a new run is refused; -1 means free. Only
     * doInBackground sets it, and only onPostExecute resets it, when result.isResult is true;
     * otherwise the deadline simply expires.
     */
    private static long isRunning = -1;
    /**
     * Width limit that SaveImage uses when picking an image size, computed once when the class
     * loads; e.g. a getDisplayMinWidth of 720 gives 576.
     */
    private static final int MAX_IMAGE_WIDTH = (int)(0.8f* TheApp.getDisplayMinWidth());

    public FacebookUpdater(Context _context) {
        context = _context;
    }
    
    /**
     * Downloads the feed and parses it into entries, closing the stream even if parsing throws.
     * Network and parse errors propagate to doInBackground, which turns them into a failed result.
     */
    private static ArrayList<FacebookXmlParser.Entry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        FacebookXmlParser entriesParser = new FacebookXmlParser();
        ArrayList<FacebookXmlParser.Entry> entries = null;
        
        try {
            stream = downloadPost(urlString);        
            entries = entriesParser.parse(stream);
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (stream != null) {
                stream.close();
            } 
        }

        return entries;
    }

    /**
     * Returns the response body stream; the caller owns it and must close it. For error responses,
     * HttpURLConnection.getInputStream throws IOException, which reaches the caller.
     */
    private static InputStream downloadPost(String urlString) throws IOException {
        URL url = new URL(urlString);
        Log.d(LOG_TAG, "downloadPost urlString="+urlString);

        HttpURLConnection conn;
        // Uses the system HTTP proxy when one is configured (port above 0), otherwise connects
        // directly.
        int port = Proxy.getDefaultPort();
        if (port > 0) {
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                    new InetSocketAddress(Proxy.getDefaultHost(), port));
            conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        // The read and connect timeouts turn a stalled server into an IOException instead of a
        // hang.
        conn.setReadTimeout(40000 /* milliseconds */);
        conn.setConnectTimeout(45000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "http://reader-publisher.example; "
                + TheApp.getContext().getString(TheApp.RM().get_string_supportemail()));
        conn.setDoInput(true);
        conn.connect();
        
        return conn.getInputStream();
    }

    /**
     * Turns each publishProgress value into a status event: the localized prefix followed by the
     * number and a percent sign, e.g. "25%".
     */
    protected void onProgressUpdate(Integer... progress) {
        BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlinePercent())+" "+progress[0]+"%"));
    }

    /**
     * Saves images and HTML only for posts whose isNew is true, publishing one progress step per
     * post; a false return from the image pass aborts the loop so doInBackground can close the
     * database and fail.
     */
    private boolean saveNewDataLocaly(Context context, FacebookDataKeeper newData, SQLiteDatabase db) {
        // The extra slot keeps the percentage below 100 while posts are still being processed: if
        // getPostCount returns 3, totalPost is 4 and the loop publishes 25, 50 and 75.
        int totalPost = newData.getPostCount()+1; // 1 for progress bar end end
        int progress = 1;

        for (OnlineListItemData post : newData.mData) {
            publishProgress(progress*100/totalPost);
            if (post.isNew()) {
                Log_debug.i(LOG_TAG, "load images begin");
                if (!saveImagesLocaly(context, post, db, progress*100/totalPost)) {
                    return false;
                }
                Log_debug.i(LOG_TAG, "load images end");
                Log_debug.i(LOG_TAG, "saving html begin");
                saveHtmlLocaly(context, (FacebookListItemData) post);
                Log_debug.i(LOG_TAG, "saving html end");
            }

            progress++;
        }

        return true;
    }

    /**
     * Writes the post as a standalone HTML page in the same directory that SaveImage fills, so the
     * bare image file names placed into the content resolve next to this file. Title and link are
     * HTML-escaped; the content is written unchanged because it is already HTML. I/O errors are
     * only printed, so a page may be left partial.
     */
    private void saveHtmlLocaly(Context context, FacebookListItemData post) {
        File physicalFile;
        BufferedWriter out = null;
        try {
            physicalFile = new File(DirectoryCoordinator.getFacebookDir(post.getDirName()), post.getFilename());
            out = new BufferedWriter(new FileWriter(physicalFile));

            out.write("<html>");
            out.write("<head>");
            out.write("<meta content=\"text/html\" charset=\"utf-8\"/>");
            String title = post.getTitle() != null ? TextUtils.htmlEncode(post.getTitle()) : "";
            out.write("<title>"+title+"</title>");
            out.write("</head>");
            out.write("<body>");
            out.write("<h1>"+title+"</h1>");
            out.write("<h3>"+post.getPublishedDateFormated() +"</h3>");
            out.write("<hr/>");
            out.write(post.getContent());
            if (post.getLink()!=null) {
                String link = TextUtils.htmlEncode(post.getLink());
                out.write("<br/><br/><h3><a href=\""+link+"\">"+link+"</a></h3>");
            }
            out.write("</body></html>");
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the writer when an exception skipped the close inside the try; closing an
            // already closed BufferedWriter has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Holds the non-whitespace characters collected so far and how many source characters were
     * consumed to collect them.
     */
    private static class SubstringResult {
        public String substr = new String();
        public int real_length = 0;
    }

    /**
     * Collects up to endLength non-whitespace characters, counting skipped whitespace in
     * real_length so the caller can step past the match. E.g. for the text src = "a from index 0
     * with endLength 5, substr is src=" and real_length is 7. At the end of the string it stops
     * with a shorter substr.
     */
    private static SubstringResult substringWithoutSpaces(String str, int startIndex, int endLength) {
        SubstringResult result = new SubstringResult();
        while (startIndex < str.length() && result.substr.length() < endLength) {
            Character c = str.charAt(startIndex);
            if (!Character.isWhitespace(c)) {
                result.substr += c;
            }
            startIndex++;
            result.real_length++;
        }

        return result;
    }

    /**
     * Edits the post's content in place, so length and i are kept in step with the current string.
     * It returns true in every case; an image whose download fails keeps its remote src.
     */
    private boolean saveImagesLocaly(Context context ,OnlineListItemData post, SQLiteDatabase db, int progress) {
        // Finds every <img ... src="..."> in the content and points src to a locally saved copy
        int length = post.getContent().length();
        boolean find_end = true;
        boolean src_find_begin = false;
        boolean src_find_end = false;
        int src_begin = -1;
        // Works in three modes. find_end looks for <img in any letter case. src_find_begin then
        // tests each following position for src=" with whitespace allowed inside it; this search
        // is not bounded by the tag's closing bracket. src_find_end waits for the closing quote.
        for (int i = 0; i < length; i++) {
            if (find_end) {
                if (i + 4 < length && post.getContent().substring(i, i + 4).equalsIgnoreCase("<img")) {
                    find_end = false;
                    src_find_begin = true;
                }
                continue;
            }

            if (src_find_begin && i + 5 <= length) {
                SubstringResult result = substringWithoutSpaces(post.getContent(), i, 5);
                if (result.substr.equalsIgnoreCase("src=\"")) {
                    // src_begin is the index just after the opening quote; e.g. src=" without
                    // spaces at i=10 gives real_length 5, so the URL starts at 15.
                    src_begin = result.real_length + i;
                    // Together with the loop's own increment, this makes the closing-quote search
                    // resume at src_begin+2.
                    i+=result.real_length+1;
                    src_find_begin = false;
                    src_find_end = true;
                    find_end = false;
                }
                continue;
            }

            if (src_find_end) {
                // The URL runs from src_begin up to this quote; the quote's position i is also
                // used to name the local file.
                if (i + 1 <= length && post.getContent().substring(i, i + 1).equals("\"")) {
                    publishProgress(progress);
                    // get image
                    String newSRC = SaveImage(context, db, post, i, post.getContent().substring(src_begin,i));
                    if (newSRC != null) {
                        // Splices the local name in place of the URL and shifts length by the size
                        // difference. E.g. a 40-character URL replaced by image57.jpg (11
                        // characters) shrinks length by 29. i is then moved past the new closing
                        // quote.
                        post.setContent(post.getContent().substring(0, src_begin)
                                + newSRC + post.getContent().substring(i,length));
                        length -= i - src_begin;
                        length += newSRC.length();
                        i = src_begin + newSRC.length() + 1;
                    }

                    src_find_end = false;
                    find_end = true;
                }
                else {
                    find_end = false;
                }
                continue;
            }
        }

        return true;
    }

    /**
     * Resolves the URL to download for one image and saves the file into the post's directory. It
     * returns the local file name, or null when the download fails.
     */
    private String SaveImage(Context context, SQLiteDatabase db, OnlineListItemData post, int startIndex, String globalPath) {
        Log_debug.i(LOG_TAG, "image begin");
        Log_debug.i(LOG_TAG,"before globalPath="+globalPath);
        // The src value comes from raw HTML, so entities such as &amp; are decoded into the real
        // URL before URI parsing.
        globalPath = Html.fromHtml(globalPath).toString();

        String extension = null;
        String file = null;
        try {
            URI uri_tmp = new URI(globalPath);
            file = uri_tmp.getPath();
            // Uses the last three characters of the URL path as the extension, e.g. jpg from
            // /x/a_123_n.jpg; a path ending in php counts as having none.
            if (file != null && file.length() >= 3) {
                extension = file.substring(file.length()-3);
                Log_debug.i(LOG_TAG,"extension="+extension);
                if (extension.equals("php")) extension = null;
            }
        }
        catch(URISyntaxException ex){
            ex.printStackTrace();
        }

        if (file != null) {
            // the second "_"-separated part of the file name is the photo id
            String fileName = new File(file).getName();
            // Only names with at least three underscore-separated parts are looked up. The lookup
            // may replace globalPath with a better-sized image; any I/O or JSON error keeps the
            // original URL.
            String[] splitStr = fileName.split("_");

                if (splitStr.length > 2) {
                    String id = splitStr[1];
                    Log_debug.i(LOG_TAG,"path=" + file + " name=" + fileName + " id=" + id);

                    try {
                        InputStream is = MiscNetwork.getFromNetworkInThisThread("http://graph.facebook.com/" + id);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } finally {
                            reader.close();
                        }

                        JSONObject json = new JSONObject(sb.toString());
                        JSONArray images = json.getJSONArray("images");
                        JSONObject lastImage = null;
                        int lastWidth = 0;
                        Log_debug.i(LOG_TAG, "JSON MAX_IMAGE_WIDTH=" + MAX_IMAGE_WIDTH);
                        // While the current pick is wider than MAX_IMAGE_WIDTH, any narrower image
                        // replaces it; once it fits, only a wider image still under the limit
                        // does. With a limit of 576 and widths 960, 720, 480, 320 in that order,
                        // the pick goes 960, 720, 480 and stays at 480. The result depends on
                        // array order.
                        for (int i = 0; i < images.length(); i++) {
                            JSONObject image = images.getJSONObject(i);
                            if (lastImage == null) {
                                lastImage = image;
                                lastWidth = image.getInt("width");
                                Log_debug.i(LOG_TAG, "JSON newWidth=" + lastWidth);
                            } else {
                                int newWidth = image.getInt("width");
                                Log_debug.i(LOG_TAG, "JSON newWidth=" + newWidth);
                                if (lastWidth > MAX_IMAGE_WIDTH) {
                                    if (newWidth < lastWidth) {
                                        lastImage = image;
                                        lastWidth = newWidth;
                                    }
                                } else {
                                    if (newWidth > lastWidth && newWidth < MAX_IMAGE_WIDTH) {
                                        lastImage = image;
                                        lastWidth = newWidth;
                                    }
                                }

                            }
                        }

                        if (lastImage != null) {
                            // An empty images array leaves the original URL in place.
                            globalPath = lastImage.getString("source");
                        }

                        Log_debug.i(LOG_TAG, "JSON resultWidth=" + lastWidth);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log_debug.i(LOG_TAG, "JSON globalPath=" + globalPath);
                }
                else {
                    Log_debug.i(LOG_TAG,"path="+file+" name="+fileName);
                }
        }

        Log_debug.i(LOG_TAG,"after globalPath="+globalPath);

        String fileDir = DirectoryCoordinator.getFacebookDir(((FacebookListItemData)post).getDirName());
        String fullLocalPath;
        // When the path gave no usable extension, the last three characters of the final URL are
        // used instead.
        if (extension != null)
            fullLocalPath = "image"+startIndex+"."+extension;
        else
            fullLocalPath = "image"+startIndex+"."+ globalPath.substring(globalPath.length()-3);

        Log_debug.i(LOG_TAG,"downloadFile begin");
        // Returns the bare file name rather than the full path, so the HTML saved in the same
        // directory refers to the image relatively.
        if (downloadFile(globalPath, fileDir+fullLocalPath)) {
            Log_debug.i(LOG_TAG,"downloadFile end");
            Log_debug.i(LOG_TAG,"image end");
            return fullLocalPath;
        }
        else
            return null;
    }

    /**
     * Streams the URL's body into localpath in 1 KB chunks. Any exception, including a malformed
     * URL, network failure or file error, yields false; SaveImage then returns null and the remote
     * src stays in the content.
     */
    private boolean downloadFile(String globalPath, String localpath) {
        int count;
        Log_debug.i("downloadFile", "Downloading globalPath="+globalPath+" localPath="+localpath);
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(globalPath);
            URLConnection connection = url.openConnection();
            connection.connect();

            // input stream to read file
            input = new BufferedInputStream(url.openStream());
            // Output stream to write file
            output = new FileOutputStream(localpath);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Performs one complete update for the feed URL in urls[0] and returns the result that
     * onPostExecute consumes. Once the isRunning deadline is set, no return path here clears it.
     */
    @Override
    protected FacebookDataKeeper.UpdaterResult doInBackground(String... urls) {
        long startTime = System.currentTimeMillis();
        Log_debug.e(LOG_TAG, "LogLag " + getClass().getSimpleName() + " start at " + startTime);

        Log_debug.i(LOG_TAG, "doInBackground");
        ArrayList<FacebookXmlParser.Entry> xmlData = new ArrayList<>();
        FacebookDataKeeper finalData;
        
        long currentTime = new Date().getTime();
        // Another run started less than ten minutes ago, so this call returns at once without
        // touching the network or the database.
        if (isRunning > currentTime) {
            Log_debug.i(LOG_TAG, "isRunning="+isRunning+" currentTime="+currentTime);
            return new FacebookDataKeeper.UpdaterResult(null, false, 0);
        }
        else {
            // The lock is a deadline rather than a boolean, so a run that never clears it blocks
            // others for at most ten minutes (600,000 ms).
            isRunning = currentTime + 10*60*1000;
            publishProgress(3);
        }

        Log_debug.i(LOG_TAG, "begin downloading xml");
        try {
            xmlData = loadXmlFromNetwork(urls[0]);
        } catch (IOException e) {
            Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);
            e.printStackTrace();
            return new FacebookDataKeeper.UpdaterResult(null, true, 0);
        } catch (XmlPullParserException e) {
            Log_debug.i(LOG_TAG, "ERROR downloading xml "+e);
            e.printStackTrace();
            return new FacebookDataKeeper.UpdaterResult(null, true, 0);
        }
        Log_debug.i(LOG_TAG, "end downloading xml");

        // check for network errors
        if ((xmlData == null) || (xmlData.size()==0)) {
            // An empty feed is treated like a network failure: nothing is compared or saved.
            return new FacebookDataKeeper.UpdaterResult(null, true, 0);
        }

        Log_debug.i(LOG_TAG, "begin loading old from DB");
        finalData = new FacebookDataKeeper();
        Log_debug.i(LOG_TAG, "end loading old from DB");
        Log_debug.i(LOG_TAG, "begin compare");

        // limit data
        if (xmlData.size()>36) {
            // The parser sorts entries newest first, so only the 36 latest entries are compared.
            xmlData = new ArrayList<>(xmlData.subList(0, 36));
        }

        // compare returns how many posts are new; with none, no images are downloaded and the
        // database is never opened.
        int postCount = finalData.compare(xmlData);
        if (postCount > 0) {
            Log_debug.i(LOG_TAG, "find updates");
            Log_debug.i(LOG_TAG, "begin downloading images");
            FacebookDBHelper mDbHelper = new FacebookDBHelper(context);
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();

            if (!saveNewDataLocaly(context, finalData, db)) {
                // These handles are closed here because this early return skips the closes at the
                // end of the branch.
                db.close();
                mDbHelper.close();
                return new FacebookDataKeeper.UpdaterResult(null, true, 0);            
            }

            Log_debug.i(LOG_TAG, "end downloading images");

            // Sorting happens before trimming, so its order decides which posts land past index
            // 36.
            finalData.sort();

            // remove extra
            if (finalData.getData().size()>36) {
                ArrayList<OnlineListItemData> cloneAllData = new ArrayList<OnlineListItemData>(finalData.getData());
                // Iterates a copy so that removals from mData do not disturb the loop. Posts past
                // index 36 are dropped with their files and database row unless ReadingHistory
                // reports bookmarks for them, so the list can stay above 36.
                for (int i = 36; i < cloneAllData.size(); i++) {
                    OnlineListItemData post = cloneAllData.get(i);
                    if (!ReadingHistory.hasBookmarks(((FacebookListItemData) post).getAbsolutePath(context))) {
                        // remove from list
                        finalData.mData.remove(post);
                        // delete files and DB row
                        DeletePost(context, db, post);
                    }
                }

                // The reported new-post count is capped to the same limit of 36.
                if (postCount >36)
                    postCount = 36;
            }

            Log_debug.i(LOG_TAG, "begin saving to DB");
            finalData.SaveToDB(db);
            Log_debug.i(LOG_TAG, "end saving to DB");
            Log_debug.i(LOG_TAG, "end compare");

            db.close();
            mDbHelper.close();

            Log_debug.e(LOG_TAG, "LogLag " + getClass().getSimpleName() + " end=" + (System.currentTimeMillis() - startTime) + " at " + System.currentTimeMillis());
            // Returns the trimmed feed entries together with postCount, which onPostExecute stores
            // as the update count.
            return new FacebookDataKeeper.UpdaterResult(xmlData,true, postCount);
        }
        else {
            Log_debug.e(LOG_TAG, "LogLag " + getClass().getSimpleName() + " canceled=" + (System.currentTimeMillis() - startTime) + " at " + System.currentTimeMillis());
            Log_debug.i(LOG_TAG, "end compare");
            // No new posts: the result carries no entries and a count of 0.
            return new FacebookDataKeeper.UpdaterResult(null, true, 0);
        }
    }

    /**
     * Deletes the post's files first, then its FACEBOOK row by ID inside a transaction. If an
     * SQLException occurs, it is swallowed and endTransaction rolls the delete back.
     */
    public void DeletePost(Context context, SQLiteDatabase db, OnlineListItemData post) {
        DeleteAllFiles(context, post);
        String deleteQuery;
        try {
            db.beginTransaction();
            deleteQuery = "delete from FACEBOOK where ID=?";
            db.execSQL(deleteQuery, new Object[]{post.getId()});
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
        } finally {
            db.endTransaction();
        }
    }

    private void DeleteAllFiles(Context context, OnlineListItemData postData) {
        // The directory name is the part of the post id after the last colon, e.g. tag:site:12345
        // gives 12345.
        String[] splitStr = postData.getId().split(":");
        String id_dir = splitStr[splitStr.length - 1];
        String fileDir = DirectoryCoordinator.getFacebookDir(id_dir);

        File dir = new File(fileDir);
        String[] children = dir.list();
        if (children != null) {
            for (String s : children) {
                File file = new File(fileDir + s);
                Log_debug.i(LOG_TAG, "delete file " + fileDir + s);
                if (file.delete()) Log_debug.i(LOG_TAG, "OK");
            }
        }
        Log_debug.i(LOG_TAG, "delete Dir " + fileDir);
        File dir1 = new File(fileDir);
        // Only plain files directly inside were removed, so this delete does nothing if anything
        // else remains in the directory.
        if (dir1.delete()) Log_debug.i(LOG_TAG, "OK");
    }

    /**
     * Acts only when result.isResult is true: it stores the new-post count when the run returned
     * data, announces completion and counter changes on the event bus, and releases the isRunning
     * lock. Any other result leaves the lock in place until its deadline passes.
     */
    protected void onPostExecute(FacebookDataKeeper.UpdaterResult result) {
        if (result.isResult) {
            int count;
            if (result.data == null)
                count = 0;
            else
                count = result.newPostCount;

            if (result.data != null) {
                GeneralSettings generalSettings = new GeneralSettings();
                generalSettings.setFacebookUpdateCount(count);
                Log_debug.i(LOG_TAG, "save " + count);
            }

            BusProvider.post(new OnlineDownloadFinish());
            BusProvider.post(new UpdateCounters());
            BusProvider.post(new UpdateStatusProgressTextEvent(context.getString(TheApp.RM().get_string_txtAkuninOnlineFinish())));
            isRunning = -1;
        }
    }
}
