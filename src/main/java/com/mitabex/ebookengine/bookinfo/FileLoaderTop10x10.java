/*
 * Downloads a single URL to one file with the inherited DownloadFile, forwarding progress and the
 * final result to the listener, with the file name passed as the path.
 */
package com.mitabex.ebookengine.bookinfo;

public class FileLoaderTop10x10 extends FileCategoryLoader {
    private final String LOG_TAG = "LIFEJOURNAL.FileLoaderTop10x10";
    private String URL, filename;

    public FileLoaderTop10x10 (int startId, String URL, String filename, BookInfo mBookInfo, OnDownloadListener l) {
        super (startId, mBookInfo, l);
        this.URL = URL;
        this.filename = filename;
    }

    @Override
    protected Boolean doInBackground (Void... arg0) {
        return DownloadFile (URL, filename);
    }

    @Override
    protected void onProgressUpdate (Integer... progress) {
        if (l != null) {
            // Byte counts come from the base class fields, and the percent comes from the first
            // published progress value.
            l.onProgressPercent (mBookInfo, currentFileDownloadedBytes, currentFileLength, progress[0]);
        }
    }

    @Override
    protected void onPostExecute (Boolean result) {
        if (l != null) {
            l.onFinishDownload ((int) startId, mBookInfo, filename, result, errorMsg);
        }
    }

}
