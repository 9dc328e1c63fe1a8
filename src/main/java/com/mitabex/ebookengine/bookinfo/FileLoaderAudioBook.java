/*
 * Downloads the files of one audio book in the background, from arrays given to the constructor or
 * from a file list fetched from an XML URL. Each file goes through the inherited DownloadFile in
 * order. For one book type, a cover picture plus artist and album tags are written into each
 * finished file. Progress is reported for the whole book by adding the sizes of finished files to
 * the bytes of the current one, using curentFile and fileSizes. A Wi‑Fi lock taken in onPreExecute
 * is released in onPostExecute, which passes the local paths to the listener.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;

import com.telderen.mp3.MP3;
import com.telderen.mp3.enums.PictureType;
import com.telderen.mp3.pojo.AttachedPicture;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresXmlParser;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FileLoaderAudioBook extends FileCategoryLoader {
    private final static String LOG_TAG = "FileLoaderAudioBook";
    /**
     * Index-parallel with localFiles and fileSizes: entry i is downloaded from URLs[i] to
     * localFiles[i] and is expected to be fileSizes[i] bytes.
     */
    protected String[] URLs;
    private String[] localFiles;
    private int[] fileSizes;
    private final String fileDir;
    /**
     * Index of the file being downloaded; the progress methods read it to count how many earlier
     * files are complete.
     */
    private int curentFile;
    /**
     * Declared total of all files; when it is zero, doInBackground returns false without
     * downloading anything.
     */
    private long filesBytes;
    private final Mp3Tag tag;
    /**
     * Non-null only with the first constructor, and it means the three arrays must first be filled
     * by loadDirInfoFile.
     */
    private String mDirInfo = null;
    private Context context;
    private WifiManager.WifiLock wifiLock;

    @Override
    protected void onPreExecute () {
        WifiManager wifiManager = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock (WifiManager.WIFI_MODE_FULL, "com.mitabex.ebookengine.FileLoaderAudioBook.WifiLock");
        // The lock is reference counted, so each acquire here is balanced by exactly one release
        // in onPostExecute.
        wifiLock.setReferenceCounted (true);
        wifiLock.acquire ();
    }

    /**
     * With this constructor the arrays stay null and filesBytes stays 0 until doInBackground
     * fetches the list from dir_info.
     */
    public FileLoaderAudioBook (Context context, int startId, String dir_info, String fileDir,
                                BookInfo mBookInfo,
                                Mp3Tag tag,
                                OnDownloadListener l) {
        super (startId, mBookInfo, l);
        this.context = context;
        this.fileDir = fileDir;
        this.tag = tag;
        this.mDirInfo = dir_info;
    }

    public FileLoaderAudioBook (Context context, int startId,
                                String[] URLs,
                                String[] localFiles,
                                int[] fileSizes,
                                String fileDir,
                                BookInfo mBookInfo,
                                Mp3Tag tag,
                                OnDownloadListener l) {
        super (startId, mBookInfo, l);
        this.context = context;
        this.URLs = URLs;
        this.localFiles = localFiles;
        this.fileDir = fileDir;
        this.fileSizes = fileSizes;
        // The arrays are taken as given and must have matching lengths; for example sizes {100,
        // 250} give filesBytes = 350.
        for (int i = 0; i < fileSizes.length; ++i) {
            this.filesBytes += fileSizes[i];
        }
        this.tag = tag;
    }

    /**
     * Fills the three parallel arrays from the "file" tags of the fetched XML. It returns false
     * with errorMsg set on a parse or IO error, or if any filename resolves outside fileDir. An
     * entry whose size is not numeric is skipped: index is not advanced, the next entry reuses its
     * slot and the arrays are cut to the entries kept. An empty list returns true but leaves
     * filesBytes at 0.
     */
    private boolean loadDirInfoFile (String dir_info) {
        Log_debug.i (LOG_TAG, "loadDirInfoFile dirInfoFile=" + dir_info);
        LitresAnswer dirInfo = null;
        try {
            URL url = new URL (dir_info);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection ();
            urlConnection.setDoInput (true);
            urlConnection.connect ();
            InputStream in = urlConnection.getInputStream ();
            InputStream is = new BufferedInputStream (in);
            dirInfo = new LitresXmlParser ().parse (is);
            is.close ();
            in.close ();
        } catch (XmlPullParserException e) {
            e.printStackTrace ();
            errorMsg = TheApp.getContext ().getResources ().getString (TheApp.RM ().get_string_warningDownloadError ());
            return false;
        } catch (IOException e) {
            errorMsg = TheApp.getContext ().getResources ().getString (TheApp.RM ().get_string_strIOError ());
            e.printStackTrace ();
            return false;
        }
        // A null parse result returns false, leaving errorMsg as it was.
        if (dirInfo != null) {
            List<LitresAnswer.Entity> files = dirInfo.tag ("dir-info").tags ("file");
            filesBytes = 0;

            Log_debug.i (LOG_TAG, "DIR_INFO files.size()=" + files.size ());

            localFiles = new String[files.size ()];
            fileSizes = new int[files.size ()];
            URLs = new String[files.size ()];
            int index = 0;
            for (LitresAnswer.Entity file : files) {
                try {
                    String localFile = fileDir + "/" + file.getAttr ("filename");
                    // A name such as "../x.mp3" resolves outside fileDir and fails the whole list,
                    // not just that entry.
                    if (!isInsideDir (fileDir, localFile)) {
                        errorMsg = TheApp.getContext ().getResources ().getString (TheApp.RM ().get_string_warningDownloadError ());
                        return false;
                    }
                    localFiles[index] = localFile;
                    URLs[index] = file.getAttr ("URL");
                    fileSizes[index] = Integer.parseInt (file.getAttr ("size"));
                    filesBytes += fileSizes[index];
                    Log_debug.i (LOG_TAG, "DIR_INFO filename=" + localFiles[index] + " URL=" + URLs[index] + " size=" + fileSizes[index]);
                    ++index;
                } catch (NumberFormatException e) {
                    e.printStackTrace ();
                }
            }
            // Example: three entries where the second has size "abc" leave index at 2, so each
            // array is cut to two entries and the skipped slot is overwritten by the third.
            localFiles = Arrays.copyOf (localFiles, index);
            fileSizes = Arrays.copyOf (fileSizes, index);
            URLs = Arrays.copyOf (URLs, index);
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
     * appended to the base so that "/d/books" does not accept "/d/books2/a.mp3". The directory
     * itself is not counted as inside, and any IOException gives false.
     */
    private static boolean isInsideDir (String dir, String path) {
        try {
            String base = new File (dir + "/").getCanonicalPath ();
            String target = new File (path).getCanonicalPath ();
            if (!base.endsWith (File.separator)) {
                base += File.separator;
            }
            return target.startsWith (base);
        } catch (IOException e) {
            e.printStackTrace ();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground (Void... arg0) {
        Log_debug.i (LOG_TAG, "doInBackground filesBytes=" + filesBytes + " mDirInfo=" + mDirInfo);

        boolean result = true;
        if (mDirInfo != null) {
            result = loadDirInfoFile (mDirInfo);
        }

        // This catches an empty fetched list or sizes that sum to zero, and returns false even
        // when loading the list succeeded.
        if (filesBytes == 0) {
            return false;
        }

        if (result) {
            // Files are downloaded one at a time. curentFile is a field so the progress methods
            // can see which file is active.
            for (curentFile = 0; curentFile < URLs.length; ++curentFile) {
                if (!DownloadFile (URLs[curentFile], localFiles[curentFile])) {
                    // On a failure, the parent directory of that file is deleted, which also
                    // removes any earlier files of the book stored there.
                    DirectoryCoordinator.deleteDirectoryOrFile (new File (localFiles[curentFile]).getParent ());
                    return false;
                }
// TagSaver:
                if (mBookInfo.getBookType () == BookInfo.BookInfoType.AUDIOFANDORIN) {
                    Log_debug.i (LOG_TAG, "Mp3TagSaver file=" + localFiles[curentFile] + " author=" + tag.author + " name=" + tag.name);
                    try {
                        MP3 mp3 = new MP3 (localFiles[curentFile]);
                        // The cover comes from a drawable resource chosen by the book info, is
                        // encoded as PNG, and is recycled once the tags are saved.
                        Bitmap cover = BitmapFactory.decodeResource (context.getResources (), mBookInfo.getCoverResIdOrDefault (context, CoverImageView.CoverType.BIG));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream ();
                        cover.compress (Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray ();
                        mp3.setPicture (new AttachedPicture (PictureType.FRONT_COVER, "image/*", "description", byteArray));
                        mp3.setBand (tag.author);
                        mp3.setAlbum (tag.name);
                        mp3.save ();
                        MiscDraw.recycleBitmap (cover);
                    } catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
                // Resets the per-file byte count and percent before the next file. Without this,
                // the finished file's bytes would be counted twice: once in fileSizes and once as
                // current bytes.
                clearCurrentFileDownloadedBytes ();
                percent = 0;
            }
            return true;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate (Integer... progress) {
        if (l != null) {
            // Example: sizes {100, 250}, curentFile = 1 and 50 bytes of the second file give 150
            // of 350, reported as 42 percent.
            long allDownloadedBytes = 0;
            for (int i = 0; i < curentFile; ++i) {
                allDownloadedBytes += fileSizes[i];
            }
            allDownloadedBytes += super.getCurrentFileDownloadedBytes ();
            l.onProgressPercent (mBookInfo, allDownloadedBytes, filesBytes, (int) (allDownloadedBytes * 100 / filesBytes));
        }
    }

    @Override
    protected void onPostExecute (Boolean result) {
        // Releases the lock acquired in onPreExecute, whatever the download result.
        wifiLock.release ();
        if (l != null) {
            ((OnDownloadListener) l).onFinishDownload (localFiles, (int) startId, mBookInfo, fileDir, result, errorMsg);
        }
    }

    @Override
    public long getCurrentFileLength () {
        // Reports the total of all files rather than the current one, so the inherited progress
        // logic measures the whole book.
        return (int) filesBytes;
    }

    @Override
    public long getCurrentFileDownloadedBytes () {
        long allDownloadedBytes = 0;
        for (int i = 0; i < curentFile; ++i) {
            allDownloadedBytes += fileSizes[i];
        }
        allDownloadedBytes += super.getCurrentFileDownloadedBytes ();
        return allDownloadedBytes;
    }

    @Override
    public int getProgress () {
        // A zero total, as before the file list is fetched, reports 0 instead of dividing.
        if (getCurrentFileLength () == 0)
            return 0;
        return (int) (getCurrentFileDownloadedBytes () * 100 / getCurrentFileLength ());
    }

    /**
     * Values to write into downloaded files: author becomes the band and name becomes the album.
     */
    public static class Mp3Tag {
        public final String cover;
        public final String author;
        public final String name;

        public Mp3Tag (String cover, String author, String name) {
            this.cover = cover;
            this.author = author;
            this.name = name;
        }
    }

    /**
     * Adds a finish callback that also receives the local file paths. The inherited five-argument
     * callback is left empty, so a subclass only has to implement the new one.
     */
    public static abstract class OnDownloadListener implements FileCategoryLoader.OnDownloadListener {
        abstract public void onFinishDownload (String[] localFiles, int StartId, BookInfo mBookInfo, String fileDir, boolean recourceExist, String error);

        @Override
        public void onFinishDownload (int StartId, BookInfo mBookInfo, String fileDir, boolean recourceExist, String error) {
        }
    }
}
