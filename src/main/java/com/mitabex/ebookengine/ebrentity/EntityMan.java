/*
 * Classifies files as books, audio, images, fonts, dictionaries or directories, builds the info
 * maps shown for file entries, maps storage paths to readable labels and default icons, and opens
 * an entity in the matching activity or installer. Opening a file usually runs through a public
 * launch overload, then the private launch(Activity, eFile, ...) that picks a book-info screen or
 * a cover animation, then launchNormal. launchNormal either installs a font or dictionary, or
 * wraps the path in a HistoryItem for the six-argument launch, which records history and starts
 * the reader, the audio player or the graph book. Shared static state is the cached storage-root
 * map with its timestamp and one GeneralSettings instance, used for the file-list filter and for
 * factory reset.
 */
package com.mitabex.ebookengine.ebrentity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.mitabex.ebookengine.ActivityBookInfo;
import com.mitabex.ebookengine.AudioPlayerActivity;
import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.EBook;
import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ImageAlbum;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioFileFactory;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.dictionary.Dictionary;
import com.mitabex.ebookengine.dictionary.DictionaryFactory;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.file.FileArch;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.graphbook.GraphBook;
import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.treebook.TreeActivity;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.animation.CoverOpenAnimation;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.ui.paged_activity.PagedActivity;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class EntityMan {

    private final static String BOOKS_DIR_NAME = "books";
    private final static String LOG_TAG = "EntityMan";
    private final static String EBOOK_HELP_FILENAME = "ebrhelp.fb2.zip";
    private static final String EBOOK_DATABASE_FILENAME = "__bookdata.db";
    private static final String INTERNAL_STORAGE_PATH = TheApp.getInternalStorageMountpoint();
    private final static GeneralSettings s_gs = new GeneralSettings();
    /**
     * 5 * 1000 * 2 = 10000 ms, so the storage-root map is rebuilt at most about every ten seconds.
     */
    private static final long FILEMAN_ROOTS_CACHING_PERIOD = 5 * 1000 * 2;
    /**
     * Null until the first getFilemanRoots call; after that it holds the same map instance that
     * every caller gets back.
     */
    private static Map<String, String> sFilemanRootsCached = null;
    /**
     * Time in milliseconds taken just before the last rebuild started, not when it finished.
     */
    private static long sFilemanRootsCachingTime = 0;

    /*
     * Return internal storage.
     */
    public static File getInternalStorage() {
        // INTERNAL_STORAGE_PATH is read once when the class is initialised; each call wraps it in
        // a new File.
        return new File(INTERNAL_STORAGE_PATH);
    }

    /**
     * Returns the cached map object itself rather than a copy, so an entry a caller adds or
     * removes changes what later callers see until the next rebuild.
     */
    public static Map<String, String> getFilemanRoots() {
        long currentTime = System.currentTimeMillis();

        // Rebuilds only when strictly more than the period has passed: a map built at t=1000 is
        // reused at t=11000 (difference 10000) and rebuilt at t=11001.
        if (sFilemanRootsCached == null || (currentTime - sFilemanRootsCachingTime) > FILEMAN_ROOTS_CACHING_PERIOD) {
            // Rebuilds are serialized on the LOG_TAG string constant; the staleness test above
            // runs outside this block.
            synchronized (LOG_TAG) {
                Log_debug.e(LOG_TAG, "getFilemanRootsGetData()");

                sFilemanRootsCached = getFilemanRootsGetData();
                // In testing mode the app's private files directory is added as an extra root
                // labelled "files".
                if (TheApp.isTesting()) {
                    sFilemanRootsCached.put(TheApp.getInstance().getFilesDir().getAbsolutePath(), "files");
                }
                sFilemanRootsCachingTime = currentTime;
            }
        } else {
            Log_debug.i(LOG_TAG, "getFilemanRoots() CACHED");
        }
        return sFilemanRootsCached;
    }

    /**
     * Builds a path-to-label map: the primary external storage directory under the sdcard label,
     * plus each mounted directory whose last path segment is one of the known card names, under
     * the external label.
     */
    private static Map<String, String> getFilemanRootsGetData() {
        Map<String, String> fileman_roots = new HashMap<String, String>(10);
        // Names are compared exactly and case-sensitively, which is why both spellings of
        // external_sd are listed.
        Set<String> sdcardNames = new HashSet<String>();
        sdcardNames.add("MicroSD");
        sdcardNames.add("extSdCard");
        sdcardNames.add("external_sd");
        sdcardNames.add("external_SD");
        sdcardNames.add("sdcard1");
        sdcardNames.add("ext_sdcard");

        String sdcardLabel = TheApp.getInstance().getResources().getString(TheApp.RM().get_string_sdcard());
        String sdcardExternalLabel = TheApp.getInstance().getResources().getString(TheApp.RM().get_string_sdcard_external());

        // user internal
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.d(LOG_TAG, "sdcard=" + sdcard);
        // Stored first, so a card later found at the same path would replace this label.
        fileman_roots.put(sdcard, sdcardLabel);

        // user external
        ArrayList<ExtSd> extSdcards = new ArrayList<ExtSd>();
        try {
            // Each /proc/mounts line is space separated as device, mount point, filesystem type
            // and options, so parts[1] is the mount point.
            File mounts = new File("/proc/mounts");
            if (mounts.exists()) {
                Scanner scanner = new Scanner(mounts);        // java.util.Scanner
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    String[] parts = line.split(" ");

                    // Lines with fewer than three fields are skipped.
                    if (parts.length > 2) {
                        String path = parts[1];
                        String[] sv = path.split("/");
                        if (sv.length > 0) {
                            // The last segment is the card name, e.g. "/storage/extSdCard" gives
                            // "extSdCard" and "/mnt/media_rw/sdcard1" gives "sdcard1".
                            String name = sv[sv.length - 1];
                            if (sdcardNames.contains(name)) {
                                File sc = new File(path);
                                // Only mount points that exist and are directories are kept.
                                if (sc.exists() && sc.isDirectory()) {
                                    extSdcards.add(new ExtSd(path, name));
                                }
                            }
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // drop same names from list
        ArrayList<ExtSd> sdcards = new ArrayList<ExtSd>();
        // The same card can be mounted under several paths; entries with the same name are merged
        // and the shortest path kept, e.g. "/storage/extSdCard" (18 chars) and then
        // "/mnt/extSdCard" (14 chars) leave "/mnt/extSdCard".
        for (ExtSd extSdcard : extSdcards) {
            boolean found = false;
            for (ExtSd card : sdcards) {
                if (extSdcard.name.equals(card.name)) {
                    // Updates the ExtSd object already in sdcards in place; the outer loop over
                    // extSdcards does not depend on this field.
                    if (extSdcard.path.length() < card.path.length()) {
                        card.path = extSdcard.path;
                    }
                    found = true;
                }
            }
            if (!found) {
                sdcards.add(extSdcard);
            }
        }


        // The first card gets the plain external label, the second that label plus " 1", the third
        // plus " 2"; the log shows i after the increment, so it counts from 1.
        int i = 0;
        for (ExtSd card : sdcards) {
            if (i == 0) {
                fileman_roots.put(card.path, sdcardExternalLabel);
            } else {
                fileman_roots.put(card.path, sdcardExternalLabel + " " + i);
            }
            i++;
            Log.d(LOG_TAG, "external sdcard=" + card.path + " num=" + i);
        }


        return fileman_roots;
    }

    /**
     * Mutable holder for one mount point and its last path segment; path is overwritten while
     * duplicate names are merged.
     */
    private static class ExtSd {
        public String path;
        public String name;

        public ExtSd(String aPath, String aName) {
            path = aPath;
            name = aName;
        }
    }

    /**
     * Collects mount points whose device starts with the vold block prefix, then keeps only those
     * whose directory listing differs from ones already kept, labelling them with the sdcard
     * label.
     */
    private static Map<String, String> getFilemanRootsGetData_old() {
        Map<String, String> fileman_roots = new HashMap<String, String>(10);
        List<String> fileman_roots_temp = new ArrayList<String>(10);
        String external_storage_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileman_roots_temp.add(external_storage_dir);

        try {
            File mounts = new File("/proc/mounts");
            if (mounts.exists())
                checkMounts(mounts, fileman_roots_temp, "/dev/block/vold/");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each fingerprint lists the name hash and length of every entry in a root, so two mount
        // points that show identical contents count as one and only the first is kept.
        List<String> sizes = new ArrayList<String>(10);
        String sdcard = TheApp.getInstance().getResources().getString(TheApp.RM().get_string_sdcard());
        for (String path : fileman_roots_temp) {
            File f = new File(path);

            if (f.exists() && f.isDirectory()) {
                File[] files = f.listFiles();
                String ignore = "[";
                if (files != null) {
                    for (File file : files) {
                        ignore += file.getName().hashCode() + ":" + file.length() + ", ";
                    }
                }
                ignore += "]";

                if (!sizes.contains(ignore)) {
                    // Labels are numbered by map size: the first kept root gets the plain label
                    // and the second gets the label plus " 2", the third " 3".
                    String sdcard_n = sdcard + " " + (fileman_roots.size() + 1);
                    if (fileman_roots.size() == 0) {
                        sdcard_n = sdcard;
                    }

                    sizes.add(ignore);
                    fileman_roots.put(f.getAbsolutePath(), sdcard_n);
                }
            }
        }
        fileman_roots_temp.clear();
        // If no candidate was an existing directory, the primary external storage directory is
        // still returned under the sdcard label.
        if (fileman_roots.isEmpty()) {
            fileman_roots.put(Environment.getExternalStorageDirectory().getAbsolutePath(), sdcard);
        }

        return fileman_roots;
    }

    /**
     * Adds the mount point of every line starting with prefix, then recurses with that mount point
     * as the new prefix, so mounts whose device field begins with a path already found are added
     * too; each level opens its own Scanner over the whole file.
     */
    private static void checkMounts(File mounts, List<String> roots, String prefix) throws FileNotFoundException {
        Scanner scanner = new Scanner(mounts);        // java.util.Scanner
        while (scanner.hasNext()) {
            String line = scanner.nextLine();
            if (line.startsWith(prefix)) {
                String path = line.split(" ")[1];

                // "/mnt/sdcard" is neither added nor used as a prefix for recursion.
                if (!path.equals("/mnt/sdcard")) {
                    roots.add(path);

                    checkMounts(mounts, roots, path);
                }
            }
        }
        scanner.close();
    }

    public enum EntityType {
        UNKNOWN, DIR, EBOOK, GBOOK, AUDIO, IMAGE, TTF, DICT
    }

    /**
     * Generic fields come from the file returned by getAntialias, while type detection and
     * type-specific fields use that file's getAlias; DIR, UNKNOWN, TTF and DICT entries carry only
     * the generic fields.
     */
    public static ItemData getEntityInfo(eFile file) {
        ItemData data = new ItemData();
        eFile real_file = file.getAntialias();
        eFile alias_file = real_file.getAlias();

        collectFileInfo(real_file, data);

        switch (getEntityType(alias_file)) {
            case EBOOK:
                collectEBookInfo(alias_file, data);
                break;
            case GBOOK:
                collectGBookInfo(alias_file, data);
                break;
            case AUDIO:
                collectAudioBookInfo(alias_file, data);
                break;
            case IMAGE:
                collectImageFileInfo(alias_file, data);
                break;
            default:
                break;
        }

        return data;
    }

    // search in all files in directory for latest played + all the bookmarks
    public static ItemData getAudioDirInfo(eFile audioDir) {
        ItemData data = new ItemData();
        // A non-directory argument is replaced by its parent directory, so a track path yields the
        // info of its whole folder.
        eFile dir = audioDir.isDirectory() ? audioDir : (eFile) FileFactory.create(audioDir.getParentFile());
        AudioFile[] playlist = AudioPlayer.preparePlayListFrom(dir, false);
        String[] historyNames = new ReadingHistory().getHistory();
        // Positions are offsets counted from 1, so a current_pos of 0 means no playlist file was
        // found in the history, as long as the file's own position is not negative.
        long overallPos = 1; // do not set to 0 !
        long currentPos = 0;
        AudioFile current = null;
        List<HistoryItem> bookmarkHistoryItems = new ArrayList<HistoryItem>();

        // Sorting is required because the loop looks paths up with Arrays.binarySearch.
        Arrays.sort(historyNames);
        for (AudioFile audioFile : playlist) {
            // find that file which is listed in history
            if (current == null && (Arrays.binarySearch(historyNames, audioFile.getAbsolutePath()) >= 0)) {
                // With durations 100 and 200 and the second file in history at position 50,
                // currentPos = 1 + 100 + 50 = 151.
                currentPos = overallPos + audioFile.getCurrentPos();
                current = audioFile;
            }

            List<Pair<String, Long>> bookmarks = audioFile.getBookmarks();
            for (Pair<String, Long> itemPos : bookmarks) {
                HistoryItem bookmarkHitem = new HistoryItem();

                bookmarkHitem.setName(itemPos.first);
                // Bookmark positions are stored as int offsets in the same scale, e.g. a bookmark
                // at 30 in that second file becomes 1 + 100 + 30 = 131.
                bookmarkHitem.setCurrentPos((int) overallPos + itemPos.second.intValue());

                bookmarkHistoryItems.add(bookmarkHitem);
            }
            // After the loop overallPos is total duration plus one, 301 in the example.
            overallPos += audioFile.getDuration();
        }

        // fill data from collected info
        data.put("filename", dir.getAbsolutePath());
        if (current != null) {
            data.put("name", current.getAbsolutePath());
        }
        data.put("overall_pos", String.valueOf(overallPos));
        data.put("current_pos", String.valueOf(currentPos));
        // All bookmarks of all tracks are packed into the one "bookmark" field by
        // HistoryItem.flatten.
        data.put("bookmark", HistoryItem.flatten(bookmarkHistoryItems.toArray(new HistoryItem[bookmarkHistoryItems.size()])));
        return data;
    }

    /**
     * Checks in order: the search-results marker directory, a known storage root prefix, the bare
     * "/", any other absolute path, then the literal "[root]"; anything else is returned
     * unchanged.
     */
    public static String getReadableFilenameFrom(String absolute_filename) {
        if (absolute_filename.endsWith(getSeachDirName())) {
            return TheApp.getInstance().getResources().getString(TheApp.RM().get_string_title_search_results());
        }

        // Roots come from a HashMap, so when one root is a prefix of another the first key met in
        // iteration decides the label.
        Map<String, String> fileman_roots = getFilemanRoots();
        for (String root : fileman_roots.keySet()) {
            if (absolute_filename.startsWith(root)) {
                // The root prefix becomes its label, e.g. "/storage/emulated/0/Books/a.fb2"
                // becomes the sdcard label followed by "/Books/a.fb2".
                return absolute_filename.replaceFirst(root, fileman_roots.get(root));
            }
        }
        // These two branches use the storage root label for paths that match no root.
        if (absolute_filename.equals("/")) {
            return TheApp.getContext().getString(TheApp.RM().get_string_storage_root());
        }
        // Other absolute paths keep their full text behind the storage root label, e.g.
        // "/system/x" becomes that label plus "/system/x".
        if (absolute_filename.charAt(0) == '/') {
            return TheApp.getContext().getString(TheApp.RM().get_string_storage_root()) + absolute_filename;
        }
        // Only reached by paths that do not start with "/".
        if (absolute_filename.equals("[root]")) {
            return TheApp.getContext().getString(TheApp.RM().get_string_storage_root());
        }
        return absolute_filename;
    }

    public static IMetaExtractor createMetaExtractorFor(File file) {
        // Wraps the java.io.File in an eFile and uses the eFile overload.
        return createMetaExtractorFor(FileFactory.create(file));
    }

    /**
     * Matches the alias name's suffix case-insensitively for FB2 and EPUB; audio is chosen by
     * known audio name or when the original, non-alias path is a stream; then journal paths; every
     * other file gets an empty extractor.
     */
    public static IMetaExtractor createMetaExtractorFor(eFile file) {
        eFile alias_file = file.getAlias();
        String name = alias_file.getName().toLowerCase();
        if (name.endsWith(".fb2")) {
            return new MetaExtractorFB2(alias_file);
        } else if (name.endsWith(".epub")) {
            return new MetaExtractorEPUB(alias_file);
        } else if (AudioFile.isKnown(name) || FileFactory.isStream(file.getAbsolutePath())) {
            return new MetaExtractorAudio(alias_file);
        } else if (isOnLiveJournalPath(alias_file.getAbsolutePath())) {
            return new MetaExtractorOnLineJournal(alias_file);
        }
        return new MetaExtractorEmpty();
    }

    /**
     * A directory is always DIR whatever its name; only non-directories are typed by the extension
     * of their alias path.
     */
    public static EntityType getEntityType(eFile file) {
        EntityType type = EntityType.UNKNOWN;
        String path = file.getAlias().getAbsolutePath();

        if (file.isDirectory()) {
            type = EntityType.DIR;
        } else {
            type = getEntityTypeByExt(path);
        }
        return type;
    }

    public static EntityType getEntityType(File f) {
        return getEntityType(FileFactory.create(f));
    }

    public static EntityType getEntityType(String p) {
        return getEntityType(FileFactory.create(p));
    }

    /**
     * The checks run in a fixed order and the first match wins, so a path accepted by both
     * EBook.isKnown and AudioFile.isKnown is an EBOOK.
     */
    public static EntityType getEntityTypeByExt(String path) {
        EntityType type = EntityType.UNKNOWN;

        if (EBook.isKnown(path)) {
            type = EntityType.EBOOK;
        } else if (AudioFile.isKnown(path)) {
            type = EntityType.AUDIO;
        } else if (ImageAlbum.isKnown(path)) {
            type = EntityType.IMAGE;
        } else if (GraphBook.isKnown(path)) {
            type = EntityType.GBOOK;
        } else if (NativeIface.isFont(path)) {
            type = EntityType.TTF;
        } else if (Dictionary.isDictPackage(path)) {
            type = EntityType.DICT;
        }

        return type;
    }

    /**
     * Decodes a fresh bitmap from resources on every call.
     */
    public static Bitmap getDefaultIconFor(eFile file, ItemViewFactory.CoverType type) {
        int res_id = getDefaultIconResIdFor(file, type);
        return BitmapFactory.decodeResource(TheApp.getInstance().getResources(), res_id);
    }

    /**
     * For both book types a journal path overrides the cover type; audio uses the list icon only
     * for COVER_FOR_LIST; directories, fonts, dictionaries and unknown files share the generic
     * file icon.
     */
    public static int getDefaultIconResIdFor(eFile file, ItemViewFactory.CoverType type) {
        int id;
        switch (getEntityType(file)) {
            case EBOOK:
            case GBOOK:
                if (isOnLiveJournalPath(file.getAbsolutePath())) {
                    id = TheApp.RM().get_drawable_lj_book();
                } else if (type == ItemViewFactory.CoverType.CURRENT_COVER) {
                    id = TheApp.RM().get_drawable_current_book();
                } else if (type == ItemViewFactory.CoverType.HISTORY_COVER) {
                    id = TheApp.RM().get_drawable_home_history_book();
                } else {
                    id = TheApp.RM().get_drawable_fileman_book();
                }
                break;
            case AUDIO:
                if (type == ItemViewFactory.CoverType.COVER_FOR_LIST) {
                    id = TheApp.RM().get_drawable_fileman_audio();
                } else {
                    id = TheApp.RM().get_drawable_default_audio_cover();
                }
                break;
            case IMAGE:
                id = TheApp.RM().get_drawable_fileman_image();
                break;
            default:
                id = TheApp.RM().get_drawable_fileman_file();
                break;
        }

        return id;
    }

    public static boolean isOnLiveJournalPath(String absPath) {
        return DirectoryCoordinator.isOnLiveJournalPath(absPath);
    }

    /**
     * Same type mapping as the history cover case of getDefaultIconResIdFor, except that journal
     * books get their own history icon here.
     */
    public static Bitmap getDefaultHomeHistoryIconFor(eFile file) {
        int res_id;
        switch (getEntityType(file)) {
            case EBOOK:
            case GBOOK:
                if (isOnLiveJournalPath(file.getAbsolutePath())) {
                    res_id = TheApp.RM().get_drawable_lj_home_history_book();
                } else {
                    res_id = TheApp.RM().get_drawable_home_history_book();
                }
                break;
            case AUDIO:
                res_id = TheApp.RM().get_drawable_default_audio_cover();
                break;
            case IMAGE:
                res_id = TheApp.RM().get_drawable_fileman_image();
                break;
            default:
                res_id = TheApp.RM().get_drawable_fileman_file();
                break;
        }
        return BitmapFactory.decodeResource(TheApp.getInstance().getResources(), res_id);
    }

    /**
     * Same mapping as above, with current-book icons in place of history icons.
     */
    public static Bitmap getDefaultCurrentBookIconFor(eFile file) {
        int res_id;
        switch (getEntityType(file)) {
            case EBOOK:
            case GBOOK:
                if (isOnLiveJournalPath(file.getAbsolutePath())) {
                    res_id = TheApp.RM().get_drawable_lj_current_book();
                } else {
                    res_id = TheApp.RM().get_drawable_current_book();
                }
                break;
            case AUDIO:
                res_id = TheApp.RM().get_drawable_default_audio_cover();
                break;
            case IMAGE:
                res_id = TheApp.RM().get_drawable_fileman_image();
                break;
            default:
                res_id = TheApp.RM().get_drawable_fileman_file();
                break;
        }
        return BitmapFactory.decodeResource(TheApp.getInstance().getResources(), res_id);
    }

    /**
     * Copies the bundled help asset into the app's ebr directory on every call before wrapping the
     * copy as an eFile.
     */
    public static eFile getHelpFile() {
        File dir = TheApp.getEbrDir();
        File dest = new File(dir, EBOOK_HELP_FILENAME);
        // copy help book to app directory
        TheApp.getInstance().copyAssetFile(EBOOK_HELP_FILENAME, dest, true);

        return FileFactory.create(dest);
    }

    public static File getBooksDir() {
        return new File(TheApp.getEbrDir(), BOOKS_DIR_NAME);
    }

    public static File getBookPrivateDir(String filepath) {
        String name = filepath.replaceAll(":", "").replaceAll("//", "/");
        return new File(getBooksDir(), name);
    }

    public static File getRealBookPrivateDir(String filepath) {
        // Resolves the alias first, so a book reached through an alias shares its private
        // directory with the real file.
        return EntityMan.getBookPrivateDir(EntityMan.getRealBookFile(filepath).getAbsolutePath());
    }

    public static eFile getRealBookFile(String filepath) {
        eFile file = FileFactory.create(filepath).getAlias();

        // A directory path fails Assertion.check.
        Assertion.check(!file.isDirectory(), "filename can't be a directory");

        return file;
    }

    /**
     * Show HELP-FAQ in EBOOK-viewer
     */
    public static void launchHelpFile(Activity ctxt) {
        // The help file is opened without a TOC search target and is added to the reading history.
        launch(ctxt, (DiskFile) getHelpFile(), null, true);
    }

    /**
     * Opens the normal reader at a given position: the position goes in the "paragraph" extra with
     * "is_bookmark" true, without a history update or cover animation.
     */
    public static void launch(Context ctx, HistoryItem hitem, long position) {
        launch(ctx, hitem, position, BookViewType.NORMAL);
    }

    /**
     * Chooses which reader activity is started: TREEBOOK selects TreeReader and every other value
     * EBReader.
     */
    private enum BookViewType {NORMAL, TREEBOOK,}

    private static Class<?> getEBReaderClass(BookViewType type) {
        if (type == BookViewType.TREEBOOK) {
            return TreeReader.class;
        }
        return EBReader.class;
    }

    public static void launch(Context ctx, HistoryItem hitem, long position, BookViewType viewType) {
        Intent i = new Intent(ctx, getEBReaderClass(viewType));
        i.putExtra("history_item", hitem.flatten());
        i.putExtra("paragraph", position);
        i.putExtra("is_bookmark", true);
        ctx.startActivity(i);
    }

    /**
     * Adds only EBOOK and GBOOK entries to history when to_history is set, storing the antialias
     * of the filename; images open in the same reader activity as books; TTF, DICT and unknown
     * types start nothing here.
     */
    private static void launch(Activity ctxt, HistoryItem hitem, String go_title, boolean to_history, boolean marker, BookViewType viewType) {

        EntityType entityType = EntityMan.getEntityType(hitem.getFilename());

        if (to_history && (entityType == EntityType.GBOOK || entityType == EntityType.EBOOK)) {
            ReadingHistory history = new ReadingHistory();
            history.putToHistory(FileArch.getAntialias(hitem.getFilename()));
        }

        switch (entityType) {
            case EBOOK:
            case IMAGE:
                Intent i = new Intent(ctxt, getEBReaderClass(viewType));
                i.putExtra("history_item", hitem.flatten());
                i.putExtra("search_toc_string", go_title);
                i.putExtra("is_bookmark", marker);

                // The reader is started for a result with request code 118.
                ctxt.startActivityForResult(i, 118);
                break;
            case AUDIO:
                launchAudio(ctxt, hitem);
                break;
            case GBOOK:
                GraphBook.showDocument(ctxt, hitem);
                break;
            case TTF:
            case DICT:
            default:
                break;
        }
    }

    public static void launchTreeBook(Context ctx, HistoryItem hitem, long position) {
        launch(ctx, hitem, position, BookViewType.TREEBOOK);
    }

    public static void launchTreeView(Activity ctxt, String filename) {
        Log_debug.i(LOG_TAG, "launchTreeView filename=" + filename);
        TreeActivity.show(ctxt, filename);
    }

    public static void launchTreeBook(Activity ctxt, String filename, boolean openOnFirstPage, boolean openOnLastPage) {
        Log_debug.i(LOG_TAG, "launchTreeBook filename=" + filename);
        // go_title carries a page marker here: "OPEN_ON_FIRST_PAGE" takes precedence when both
        // flags are true, and null means neither.
        launch(ctxt, FileFactory.create(filename), (openOnFirstPage ? "OPEN_ON_FIRST_PAGE"
                : (openOnLastPage ? "OPEN_ON_LAST_PAGE" : null)), true, BookViewType.TREEBOOK);
    }

    // filename is path to book archived file or dir with one book only
    private static void launch(Activity ctxt, eFile file, String go_title, boolean to_history) {
        launch(ctxt, file, go_title, to_history, BookViewType.NORMAL);
    }

    /**
     * Fonts and dictionaries go straight to launchNormal with no animation; book-info entries open
     * the info screen, or nothing when no BookInfo is found; everything else runs launchNormal
     * after the cover animation.
     */
    private static void launch(final Activity ctxt, final eFile file, final String go_title, final boolean to_history, final BookViewType bookViewType) {
        // The type comes from the alias path, while the book-info test below uses the original
        // path.
        final EntityType type = EntityMan.getEntityType(file.getAlias().getAbsolutePath());

        if (type == EntityType.TTF || type == EntityType.DICT) {

            launchNormal(ctxt, file, go_title, to_history, bookViewType);
        } else if (ReadingHistory.isBookInfo(file.getAbsolutePath())) {
            BookInfo bookInfo = ReadingHistory.getBookInfo(file.getAbsolutePath());
            if (bookInfo == null) {
                return;
            }
            ActivityBookInfo.showOnHomeScreen(ctxt, bookInfo);
        } else {
            CoverOpenAnimation.startAnimation(TheApp.getCurrentView(), new Runnable() {
                @Override
                public void run() {
                    launchNormal(ctxt, file, go_title, to_history, bookViewType);
                    // On low-memory devices a PagedActivity caller is finished only after
                    // launchNormal has started the next screen, then MemoryUtils.gcOnClose runs.
                    if (TheApp.isMemoryClassLow()) {
                        if (ctxt instanceof PagedActivity) {
                            ctxt.finish();
                            MemoryUtils.gcOnClose();
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing except log when the alias does not exist; books, audio and images go to the
     * six-argument launch, while fonts and dictionaries are installed from the original file
     * rather than the alias.
     */
    private static void launchNormal(Activity ctxt, eFile file, String go_title, boolean to_history, BookViewType bookViewType) {
        final eFile alias_file = file.getAlias();

        if (alias_file.exists()) {
            final String filename = alias_file.getAbsolutePath();
            final EntityType type = EntityMan.getEntityType(filename);

            switch (type) {
                case EBOOK:
                case GBOOK:
                case AUDIO:
                case IMAGE:
                    // Opened with is_bookmark false, unlike the HistoryItem launch overload which
                    // passes true.
                    launch(ctxt, new HistoryItem(filename), go_title, to_history, false, bookViewType);
                    break;
                case TTF:
                    FontManager.installFont(ctxt, file);
                    break;
                case DICT:
                    // The dictionary installer takes a DiskFile, so the cast expects a plain disk
                    // file here.
                    DictionaryFactory.getDictionary().installDict(ctxt, (DiskFile) file);
                    break;
                default:
                    break;
            }
        } else {
            Log_debug.i(LOG_TAG, "launch filename not exist: " + alias_file.getAbsolutePath());
        }
    }

    /**
     * Opens the tree view at the first history entry whose filename starts with the tree-book
     * directory path, or with a null filename when none does; Tree.getInstance(dir) runs before
     * either launch and the result is always true.
     */
    private static boolean launchTreeBookByPath(Activity ctxt, File dir) {
        ReadingHistory history = new ReadingHistory();
        HistoryItem[] items = history.getHistoryItems();
        String treeBookPath = dir.getAbsolutePath();

        for (HistoryItem h : items) {
            Log.d(LOG_TAG, "launchTreeBookByPath items[].getFilename()=" + h.getFilename());

            if (h.getFilename().startsWith(treeBookPath)) {
                Tree.getInstance(dir);
                launchTreeView(ctxt, h.getFilename());
                return true;
            }
        }
        Tree.getInstance(dir);
        launchTreeView(ctxt, null);

        return true;
    }

    public static void launch(Activity ctxt, String filename, boolean to_history) {
        Log_debug.i(LOG_TAG, "launch filename=" + filename);

        File dir = new File(filename);
        // Tree-book directories bypass the file-type dispatch entirely and go to the tree view.
        if (Tree.isTreeBook(dir)) {
            launchTreeBookByPath(ctxt, dir);
        } else {
            launch(ctxt, FileFactory.create(filename), null, to_history);
        }
    }

    /**
     * Runs the six-argument launch after the cover animation, always adding the item to history
     * and passing is_bookmark true.
     */
    public static void launch(final Activity ctxt, final HistoryItem hitem) {
        CoverOpenAnimation.startAnimation(TheApp.getCurrentView(), new Runnable() {
            @Override
            public void run() {
                launch(ctxt, hitem, null, true, true, BookViewType.NORMAL);
            }
        });
    }

    public static void launch(Activity ctxt, String filename) {
        launch(ctxt, filename, true);
    }

    public static void launchAndSearchByTOC(Activity ctxt, String filename, String go_title) {
        // go_title is handed on to the reader as "search_toc_string"; the created file must be a
        // DiskFile for this cast.
        launch(ctxt, (DiskFile) FileFactory.create(filename), go_title, true);
    }

    /**
     * Open last book from History
     */
    public static boolean launchLastFromHistory(Activity ctxt) {
        ReadingHistory history = new ReadingHistory();
        // Opens the first entry of the history list and reports whether the history was non-empty;
        // the launch records that entry in history again.
        String[] items = history.getHistory();

        if (items.length > 0) {
            EntityMan.launch(ctxt, items[0]);
        }
        return items.length > 0;
    }

    public static void launchAudio(final Context ctxt, String filename) {
        File tmpFile = new File(filename);
        // A directory is resumed from its audio history entry when one exists; otherwise the
        // player gets the directory as a plain "filename" extra.
        if (tmpFile.isDirectory()) {
            HistoryItem histItem = new ReadingHistory().getAudioHistoryItemFromDir(tmpFile);
            if (histItem != null) {
                launchAudio(ctxt, histItem);
            } else {
                CoverOpenAnimation.startAnimation(TheApp.getCurrentView(),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (TheApp.isMemoryClassLow()) {
                                    if (ctxt instanceof PagedActivity) {
                                        ((Activity) ctxt).finish();
                                    }
                                }

                                Intent i = new Intent(ctxt, AudioPlayerActivity.class);
                                i.putExtra("filename", filename);
                                ctxt.startActivity(i);
                            }
                        });
            }
        } else {
            launchAudio(ctxt, new HistoryItem(filename));
        }
    }

    public static void launchPlayer(Context ctxt) {
        // A null history item starts the player with no "history_item" extra.
        launchAudio(ctxt, (HistoryItem) null);
    }

    /**
     * Resets reading history, general settings, book view settings and the metadata cache; s_gs is
     * the same instance used for the file-list filter.
     */
    public static void clearToFactoryState() {
        ReadingHistory history = new ReadingHistory();
        history.clear();
        EntityMan.s_gs.clear();
        BookViewSettings bvs = new BookViewSettings();
        bvs.clear();
        MetaInfoExtractor.clear();
    }

    /**
     * Unlike the book launch, a low-memory PagedActivity caller is finished before the player
     * activity is started.
     */
    private static void launchAudio(final Context ctxt, final HistoryItem hitem) {
        CoverOpenAnimation.startAnimation(TheApp.getCurrentView(), new Runnable() {
            @Override
            public void run() {
                if (TheApp.isMemoryClassLow()) {
                    if (ctxt instanceof PagedActivity) {
                        ((Activity) ctxt).finish();
                    }
                }

                Intent i = new Intent(ctxt, AudioPlayerActivity.class);
                if (hitem != null) {
                    i.putExtra("history_item", hitem.flatten());
                }
                ctxt.startActivity(i);
            }
        });
    }

    public static boolean launchAudioStream(Context ctxt, String aUrl, boolean isPutToHistory) {
        // -1 means no cover resource and null means no cover URI; the private overload omits
        // extras for either.
        return launchAudioStream(ctxt, aUrl, null, -1, null, isPutToHistory);
    }

    public static boolean launchAudioStream(Context ctxt, String aUrl, String aTitle, String coverUri, boolean isPutToHistory) {
        return launchAudioStream(ctxt, aUrl, aTitle, -1, coverUri, isPutToHistory);
    }

    public static boolean launchAudioStream(Context ctxt, String aUrl, String aTitle, int coverResId,
                                            boolean isPutToHistory) {
        return launchAudioStream(ctxt, aUrl, aTitle, coverResId, null, isPutToHistory);
    }

    /**
     * Returns false and starts nothing when MiscNetwork reports no connection; true only means the
     * animation was scheduled, and null title or URL extras are left out.
     */
    private static boolean launchAudioStream(final Context ctxt, final String aUrl, final String aTitle,
                                             final int coverResId, final String coverUri, final boolean isPutToHistory) {
        if (MiscNetwork.checkInternetAndShowMessage(ctxt)) {
            CoverOpenAnimation.startAnimation(TheApp.getCurrentView(),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (TheApp.isMemoryClassLow()) {
                                if (ctxt instanceof PagedActivity) {
                                    ((Activity) ctxt).finish();
                                }
                            }

                            Intent i = new Intent(ctxt, AudioPlayerActivity.class);
                            Log.e(LOG_TAG, "launchAudioStream aUrl=" + aUrl);

                            if (aUrl != null) {
                                i.putExtra("stream_url", aUrl);
                            }
                            if (aTitle != null) {
                                i.putExtra("title", aTitle);
                            }
                            i.putExtra("isPutToHistory", isPutToHistory);

                            if (coverResId != -1) {
                                i.putExtra("coverResId", coverResId);
                            }
                            if (coverUri != null) {
                                i.putExtra("coverUri", coverUri);
                            }

                            ctxt.startActivity(i);
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores path, size and readable name for every entry; directories also get counts of
     * subdirectories and files that pass the file-manager show filter.
     */
    private static void collectFileInfo(eFile file, ItemData data) {
        data.put("filename", file.getAbsolutePath());
        data.put("filesize", String.valueOf(file.length()));
        data.put("readable_filename", file.getReadableFilename());

        if (file.isDirectory()) {
            String dirs_count = "0";
            String files_count = "0";

            // Directories inside an archive are not listed and report "0" for both counts.
            if (!file.inArchive()) {
                File db_file = new File(file.getPath());
                File[] files = db_file.listFiles((FileFilter) s_gs.getFilemanShowfilter());
                long _dirs_count = 0;
                long _files_count = 0;
                if (files != null) {
                    // E.g. a folder with 2 visible subfolders and 5 visible books gives dirs_count
                    // "2" and files_count "5".
                    for (File dbfile : files) {
                        if (dbfile.isDirectory()) {
                            _dirs_count++;
                        } else {
                            _files_count++;
                        }
                    }
                }
                dirs_count = String.valueOf(_dirs_count);
                files_count = String.valueOf(_files_count);
            }
            data.put("dirs_count", dirs_count);
            data.put("files_count", files_count);
        }
    }

    private static void collectEBookInfo(eFile file, ItemData data) {
        // Book metadata is merged over the generic fields, so a key present in both keeps the book
        // value.
        data.putAll(EBook.getBookInfo(file.getAbsolutePath()));
    }

    private static void collectGBookInfo(eFile file, ItemData data) {
        data.putAll(GraphBook.getBookInfo(file.getAbsolutePath()));
    }

    private static void collectAudioBookInfo(eFile file, ItemData data) {
        data.putAll(
                (AudioFileFactory.getInstance().getFileInfo(file)));
    }

    /**
     * Images contribute no extra fields beyond the generic file info.
     */
    private static void collectImageFileInfo(eFile file, ItemData data) {
    }

    public static String getBookDBFilename() {
        return EBOOK_DATABASE_FILENAME;
    }

    public static String getSeachDirName() {
        // getReadableFilenameFrom treats any path ending in this name as the search-results
        // folder.
        return "__#$s_E_a_R_c_H$#__";
    }

    public static BookInfo getSpecialAudioBookInfo(String filename) {
        // Returns null for every filename.
        return null;
    }

}
