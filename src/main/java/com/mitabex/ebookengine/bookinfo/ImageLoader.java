/*
 * Fetches a bitmap from a URL on a background task and hands the bitmap, or null on any failure,
 * to the listener on completion.
 */
package com.mitabex.ebookengine.bookinfo;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class ImageLoader extends AsyncEbrTask<String, Void, Bitmap> {

    private OnFinishDownloadListener listener;

    public interface OnFinishDownloadListener {
        public void onFinishDownload (Bitmap b);
    }

    public ImageLoader (OnFinishDownloadListener bmManager) {
        listener = bmManager;
    }

    /**
     * Decodes the response stream directly first. If the decoder returns null, the URL is
     * requested again, the body is saved to a temporary file, and it is decoded downsampled to the
     * display size. Malformed URLs and IO errors return null. The finally block closes whichever
     * stream and connection are current.
     */
    private Bitmap downloadImage (String fileUrl) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL myFileUrl = new URL (fileUrl);
            conn = (HttpURLConnection) myFileUrl.openConnection ();
            conn.setDoInput (true);
            conn.connect ();
            is = conn.getInputStream ();
            Bitmap bm = BitmapFactory.decodeStream (is);
            // The first stream and connection are closed here because the variables are reassigned
            // and the finally block only sees the second pair.
            if (bm == null) {
                is.close ();
                conn.disconnect ();
                conn = (HttpURLConnection) myFileUrl.openConnection ();
                conn.setDoInput (true);
                is = conn.getInputStream ();
                InputStream in = new BufferedInputStream (is);
                // The name comes from the URL's hash code, so the same URL always maps to the same
                // file; a negative hash gives names like "tmp-42.jpg".
                File tmpFile = new File (new File (TheApp.getInstance ().getFilesDir (), "tmp"), "tmp" + fileUrl.hashCode () + ".jpg");
                FileUtils.copyInputStreamToFile (in, tmpFile);
                bm = MiscDraw.decodeSampledBitmapFromFile (tmpFile.getAbsolutePath (), TheApp.getDisplayWidth (), TheApp.getDisplayHeight ());
                tmpFile.delete ();
            }
            return bm;
        } catch (MalformedURLException e) {
            Log_debug.d ("ImageManager", "MalformedURLException");
            e.printStackTrace ();
        } catch (IOException e) {
            e.printStackTrace ();
        } finally {
            if (is != null) {
                try {
                    is.close ();
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
            if (conn != null) {
                conn.disconnect ();
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground (String... params) {
        // Catches any other Exception from the download so the task still completes, with null.
        try {
            return downloadImage (params[0]);
        } catch (Exception e) {
            e.printStackTrace ();
        }
        return null;
    }

    @Override
    protected void onPostExecute (Bitmap result) {
        // Runs even on failure, so the listener must accept a null bitmap.
        listener.onFinishDownload (result);
    }

    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    public AsyncTask<String, Void, Bitmap> execute (String url) {
        return (AsyncTask<String, Void, Bitmap>) NetworkQueryExecute ((new String[]{url}));
    }
}
