/*
 * Resolves and creates the app's storage folders and supplies helpers for recursive deletion, file
 * copying and zip extraction. Every path getter returns an absolute path ending in "/", so callers
 * can append file names directly. Book content goes under a Downloads subfolder when external
 * storage is mounted, otherwise under TheApp.getEbrDir(); the hidden variants always use
 * TheApp.getEbrDir(). Feed folders sit under the app's private files directory and are created on
 * every call. Deletion and unzipping poll an optional AsyncTask and stop early once it is
 * cancelled.
 */
package com.mitabex.ebookengine.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DirectoryCoordinator {

    private static final boolean isExternal = true;
    /**
     * Folder name supplied by the app's resource manager, read once when the class loads.
     */
    private static final String sSubdir = TheApp.RM().getSubdirName();
    private static final String RSS_DIR = "rss";
    private static final String LIVEJOURNAL_DIR = "LiveJournal";
    private static final String FACEBOOK_DIR = "Facebook";
    private static final String INSTAGRAM_DIR = "Instagram";
    private static final String VK_DIR = "VK";
    private static final String LOG_TAG = "LIFEJOURNAL.DirectoryCoordinator";

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DirectoryCoordinator() {
    }

    private static boolean isExternal() {
        return isExternalStorageWritable();
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only or absent volume sends getDir to the
     * internal fallback.
     */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * External versus internal storage is decided on every call, so the same request can resolve
     * to different roots if the storage state changes between calls.
     */
    private static String getDir(boolean create) {
        File dir;
        if (isExternal()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sSubdir);
        } else {
            dir = new File(TheApp.getEbrDir(), sSubdir);
        }

        // The mkdirs result is ignored; with create false the path is returned whether or not it
        // exists.
        if (create) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath() + "/";
    }

    /**
     * Unlike getDir, returns the TheApp.getEbrDir() root itself, with no sSubdir appended.
     */
    private static String getHiddenDir(boolean create) {
        File dir = TheApp.getEbrDir();

        if (create) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath() + "/";
    }

    private static String getSubDir(String path, String subfolder, boolean create) {
        File dir = new File(path, subfolder);
        if (create) dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    /**
     * Creates the folder on every call, unlike the getters that take a create flag.
     */
    public static String getRssDir() {

        File dir = new File(TheApp.getInstance().getFilesDir(), RSS_DIR);
        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    public static String getRssDir(String channelName) {
        File rssDir = new File(TheApp.getInstance().getFilesDir(), RSS_DIR);
        File dir = new File(rssDir, channelName);

        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    public static String getLiveJournalDir() {

        File dir = new File(TheApp.getInstance().getFilesDir(), LIVEJOURNAL_DIR);
        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    public static String getLiveJournalDir(String channelName) {

        File liveJournalDir = new File(TheApp.getInstance().getFilesDir(), LIVEJOURNAL_DIR);
        File dir = new File(liveJournalDir, channelName);

        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    public static String getFacebookDir(String channelName) {

        File facebookDir = new File(TheApp.getInstance().getFilesDir(), FACEBOOK_DIR);
        File dir = new File(facebookDir, channelName);

        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }
    public static String getInstagramDir(String channelName) {

        File instagramDir = new File(TheApp.getInstance().getFilesDir(), INSTAGRAM_DIR);
        File dir = new File(instagramDir, channelName);

        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    public static String getVKDir(String channelName) {

        File vkDir = new File(TheApp.getInstance().getFilesDir(), VK_DIR);
        File dir = new File(vkDir, channelName);

        dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }

    /**
     * Plain prefix match against the LiveJournal root including its trailing slash, so a sibling
     * such as LiveJournalX does not match. The call also creates that root as a side effect.
     */
    public static boolean isOnLiveJournalPath(String path) {

        return path.startsWith(getLiveJournalDir());
    }

    public static String getDownloadsDir(String subfolder, boolean create) {

        return getSubDir(getDir(create), subfolder, create);
    }

    public static String getHiddenDir(String subfolder, boolean create) {

        return getSubDir(getHiddenDir(create), subfolder, create);
    }

    /**
     * Maps a book type to its subfolder: AUDIODEMO with demoDirName "A" resolves to
     * <root>/<content dir>/audiobooks/Demo A/. Types without a case use the root itself.
     */
    public static String getDir(BookInfo.BookInfoType bookInfoType, String demoDirName, boolean create) {

        switch (bookInfoType) {
            case AUDIOFANDORIN:
                return getDownloadsDir(TheApp.RM().getContentDirName() + "/audiobooks", create);
            case AUDIOBOOK:
                return getDownloadsDir("audiobooks", create);
            case AUDIODEMO:
                return getDownloadsDir(TheApp.RM().getContentDirName() + "/audiobooks/Demo " + demoDirName, create);
            case FANDORINBOOK:
                return getDownloadsDir(TheApp.RM().getContentDirName() + "/books", create);
            case TOP10X10:
                return getDownloadsDir("books", create);
            default:
                return getDownloadsDir(create);
        }
    }

    /**
     * Same mapping as getDir for book types, rooted at the hidden directory instead.
     */
    public static String getHiddenDir(BookInfo.BookInfoType bookInfoType, String demoDirName, boolean create) {

        switch (bookInfoType) {
            case AUDIOFANDORIN:
                return getHiddenDir(TheApp.RM().getContentDirName() + "/audiobooks", create);
            case AUDIOBOOK:
                return getHiddenDir("audiobooks", create);
            case AUDIODEMO:
                return getHiddenDir(TheApp.RM().getContentDirName() + "/audiobooks/Demo " + demoDirName, create);
            case FANDORINBOOK:
                return getHiddenDir(TheApp.RM().getContentDirName() + "/books", create);
            case TOP10X10:
                return getHiddenDir("books", create);
            default:
                return getHiddenDir(create);
        }
    }

    public static String getDownloadsDir(boolean create) {
        return getDir(create);
    }

    public static void deleteDirectoryOrFile(File fileOrDirectory, AsyncTask task) {
        DeleteRecursively(fileOrDirectory, task);
    }

    public static void deleteDirectoryOrFile(String pathToDelete) {
        DeleteRecursively(new File(pathToDelete), null);
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete removes only
     * empty directories. Cancellation is checked before each child and before each delete, so a
     * cancelled run leaves the rest of the tree in place. Delete results are not checked.
     */
    private static void DeleteRecursively(File fileOrDirectory, AsyncTask task) {
        if (!fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if (null != task && task.isCancelled()) {
                    break;
                } else {
                    File file = new File(fileOrDirectory, children[i]);
                    DeleteRecursively(file, task);
                }
            }
            if (null != task && task.isCancelled()) return;
            Log.d(LOG_TAG, "delete " + fileOrDirectory.getAbsolutePath());
            fileOrDirectory.delete();
        } else {
            if (null != task && task.isCancelled()) return;
            Log.d(LOG_TAG, "delete " + fileOrDirectory.getAbsolutePath());
            fileOrDirectory.delete();
        }
    }

    /**
     * Copies in 1 KB chunks; dst is created or truncated, and both streams are closed even when a
     * read or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Extracts entries in stream order into location. A file entry's parent folder must already
     * exist or come from an earlier directory entry, since only directory entries call mkdirs.
     */
    public static void unpackZip(File zipFile, String location, AsyncTask task) throws IOException {
        InputStream is;
        ZipInputStream zis;
        is = new FileInputStream(zipFile);
        zis = new ZipInputStream(new BufferedInputStream(is));
        byte[] buffer = new byte[1024];

        try {
        ZipEntry ze;
        while ((ze = zis.getNextEntry()) != null) {
            // Cancellation between entries stops extraction, and the entries already written stay
            // on disk.
            if (null != task && task.isCancelled()) {
                break;
            }
            String name = ze.getName();

            File findme = new File(location, name);
            // reject entries that would be written outside the target directory
            String targetDir = new File(location).getCanonicalPath() + File.separator;
            if (!findme.getCanonicalPath().startsWith(targetDir)) {
                zis.close();
                throw new IOException("Zip entry outside target directory: " + name);
            }
            if (ze.isDirectory()) {
                findme.mkdirs();
                continue;
            }

            FileOutputStream fout = new FileOutputStream(findme);
            try {
            int count;
            while ((count = zis.read(buffer)) != -1) {
                // Cancellation in the middle of an entry returns at once, leaving the partly
                // written file on disk.
                if (null != task && task.isCancelled()) {
                    fout.close();
                    zis.closeEntry();
                    zis.close();
                    return;
                }
                fout.write(buffer, 0, count);
            }
            } finally {
                fout.close();
            }
            zis.closeEntry();
        }
        } finally {
            zis.close();
        }
    }
}
