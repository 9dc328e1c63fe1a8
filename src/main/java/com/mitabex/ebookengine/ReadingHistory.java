/*
 * Keeps the reader's list of recently opened books in a plain text file named "__history" in the
 * app's ebr directory. The file holds one path or bookshelf key per line, and the newest entry is
 * the last line. Each rewrite copies the lines being kept into "__history.new" and then replaces
 * the original. All file access runs under one static lock, which is reentrant, so the public
 * methods can call getHistory and deleteFromHistory while already holding it. getHistory returns
 * the entries newest first and trims them to the configured depth, and removing an entry can also
 * delete the book's private data through cleanUp, depending on a retain policy and on whether the
 * book still has bookmarks.
 */
package com.mitabex.ebookengine;

import android.util.Log;

import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.bookinfo.BookShelfInfoStore;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.HistoryCleanedUpEvent;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.graphbook.GraphBook;
import com.mitabex.ebookengine.nativeiface.NativeRenderer;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;

public class ReadingHistory {
    /**
     * Flags passed to cleanUp; only RETAIN_BOOKMARKS and RETAIN_OTHERS are read there, so
     * RETAIN_SPECIAL and DELETE_ALL do not change its outcome.
     */
    public enum CleanupRetainPolicy {
        RETAIN_OTHERS,
        RETAIN_SPECIAL,
        RETAIN_BOOKMARKS,
        DELETE_ALL
    }

    private static final String READING_HISTORY_FILENAME = "__history";
    /**
     * Static, so every ReadingHistory instance serializes on the same lock and separate instances
     * do not interleave their rewrites of the history file.
     */
    private static final Object s_lock = new Object();
    private File m_histFile;

    /**
     * Bookshelf entries are stored as prefix + book id + postfix + local file name, e.g.
     * "/bookshelf id=42/filename=a.epub"; the local name may be empty.
     */
    private static final String PREFIX_BOOKSHELF_ID = "/bookshelf id=";
    private static final String POSTFIX_BOOKSHELF_ID = "/filename=";

    private final static String LOG_TAG = ReadingHistory.class.getName();

    /**
     * Removes a bookmark through the handler for the book's entity type. Then, if the book is
     * neither in the history nor left with any bookmark, it deletes the book's private data; the
     * policy holds only RETAIN_SPECIAL, so cleanUp clears unconditionally here.
     */
    public static void deleteBookmark(final HistoryItem bm) {
        final eFile bookFile = FileFactory.create(bm.getFilename());
        switch (EntityMan.getEntityType(bm.getFilename())) {
        case EBOOK:
            NativeRenderer.deleteBookmark(bm);
            break;
        case GBOOK:
            GraphBook.deleteBookmark(bm);
            break;
        // Audio bookmarks are removed only once the player is ready, so the history check runs
        // inside the callback and the method returns before the shared check below.
        case AUDIO:
            TheApp.RM().getAudioPlayerInstance(new AudioPlayer.OnPlayerReadyListener() {
                public void OnPlayerReady(AudioPlayer player) {
                    player.deleteBookmark(bm);

                    final ReadingHistory hist = new ReadingHistory();

                    if (!hist.isInHistory(bookFile)) {
                        if (!hasBookmarks(bookFile))
                            hist.cleanUp(bm.getFilename(), EnumSet.of(CleanupRetainPolicy.RETAIN_SPECIAL));
                    }
                }
            });
            return;
        }

        // Reached for EBOOK, GBOOK and any other entity type; other types delete no bookmark but
        // still go through this check.
        final ReadingHistory hist = new ReadingHistory();

        if (!hist.isInHistory(bookFile)) {
            if (!hasBookmarks(bookFile))
                hist.cleanUp(bm.getFilename(), EnumSet.of(CleanupRetainPolicy.RETAIN_SPECIAL));
        }
    }

    public static boolean hasBookmarks(String fileName) {
        return hasBookmarks(FileFactory.create(fileName));
    }

    /**
     * True only if the entity info holds a "bookmark" value that unflattens to at least one item;
     * a missing value counts as no bookmarks.
     */
    public static boolean hasBookmarks(eFile bookFile) {
        final String foo = EntityMan.getEntityInfo(bookFile).get("bookmark");
        return foo != null && HistoryItem.unflatten(foo).length > 0;
    }

    /**
     * Creates the history file if it is missing; a failure to create it is ignored.
     */
    public ReadingHistory() {
        synchronized (s_lock) {
            m_histFile = new File(TheApp.getEbrDir(), READING_HISTORY_FILENAME);
            if (!m_histFile.exists()) {
                try {
                    FileUtils.touch(m_histFile);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Compares the antialiased absolute path with the history. getHistory returns a fresh array,
     * so sorting it for the binary search affects nothing else, and entries for missing files are
     * already filtered out there, so they do not count as present.
     */
    public boolean isInHistory(eFile file) {
        final String absPath = DiskFile.getAntialias(file.getAbsolutePath());
        String[] hist = getHistory();
        Arrays.sort(hist);
        return (Arrays.binarySearch(hist, absPath) >= 0);
    }

    /**
     * Replaces the history entries of the same audiobook with this file's path, so only one
     * position per audiobook is remembered.
     */
    public void putToHistory(final AudioFile file) {
        synchronized (s_lock) {
            // For streams, the part before the first '?' identifies the audiobook, e.g.
            // "x.mp3?t=5" and "x.mp3?t=9" share the key "x.mp3".
            final String[] fileNameParts = file.getAbsolutePath().split("\\?");
            final String fileNameOnly = fileNameParts[0];
            eFile bookFile = file.getFile();
            File bookDir = bookFile.getParentFile();
            final String[] hist = getHistory();
            final HashSet<String> itemsToDelete = new HashSet<String>();
            String aliasToStore = null;
            if (file.isStream()) {
                if (hist.length > 0) {
                    for (String item : hist) {

                        eFile foo = FileFactory.create(item);
                        if (foo.isStream()) {
                            String bar = foo.getAbsolutePath().split("\\?")[0];

                            if (fileNameOnly.equals(bar)) {

                                itemsToDelete.add(item);
                                // Other positions of the same stream lose their data unless they
                                // are bookmarked; the entry equal to the new file keeps its data.
                                if (!foo.equals(bookFile)) {
                                    cleanUp(item, EnumSet.of(CleanupRetainPolicy.RETAIN_BOOKMARKS, CleanupRetainPolicy.RETAIN_SPECIAL));
                                }
                            }
                        }
                    }
                    // Passing every flag makes cleanUp keep the data whatever the bookmark state,
                    // because RETAIN_BOOKMARKS and RETAIN_OTHERS together can never both be
                    // satisfied; superseded entries were already handled above.
                    deleteFromHistory(itemsToDelete, EnumSet.allOf(CleanupRetainPolicy.class));
                }
            }
            else if (file.isDiskFile()) {
                if (hist.length > 0) {
                    // hist[0] is the newest entry. If it is an ebook, it is removed now and
                    // re-appended after the audio path, so it stays the most recent item.
                    if (EntityMan.getEntityType(hist[0]) == EntityMan.EntityType.EBOOK) {
                        aliasToStore = hist[0];
                        itemsToDelete.add(aliasToStore);
                    }

                /*
                 * create a list of all known disk audio files in given directory
                 */
                    File[] bookFiles = bookDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return AudioFile.isKnown(filename);
                        }
                    });

                /*
                 * sort the list of files -- binary search eats non-sorted files as a treat!
                 */
                    Arrays.sort(bookFiles, NameFileComparator.NAME_COMPARATOR);

                    for (String item : hist) {
                        File foo = new File(item);
                        // NAME_COMPARATOR compares file names only, so a history entry whose name
                        // matches an audio file in this folder is treated as part of this
                        // audiobook, whatever directory it is in.
                        if (Arrays.binarySearch(bookFiles, foo, NameFileComparator.NAME_COMPARATOR) >= 0) {
                    /*
                     * this path belong to current audiobook
                     */
                            itemsToDelete.add(item);
                            if (!foo.equals(bookFile)) {
                                cleanUp(item, EnumSet.of(CleanupRetainPolicy.RETAIN_BOOKMARKS, CleanupRetainPolicy.RETAIN_SPECIAL));
                            }
                        }
                    }
                    deleteFromHistory(itemsToDelete, EnumSet.allOf(CleanupRetainPolicy.class));
                }
            }
            // Appended after the removals, so it becomes the last line of the file and the first
            // item getHistory returns.
            putToHistory(file.getAbsolutePath());
            if (aliasToStore != null) { //re-store the book at the head of history, if found for this audiobook
                putToHistory(aliasToStore);
            }
        }
    }

    /**
     * Replaces oldFile's exact entry with file's path. Unlike the single-argument version, it
     * matches no siblings, and when the history is empty it only appends.
     */
    public void putToHistory(final AudioFile oldFile, final AudioFile file ) {
        synchronized (s_lock) {
            final String[] hist = getHistory();
            final HashSet<String> itemsToDelete = new HashSet<String>();
            String aliasToStore = null;

            if (hist.length > 0) {
                if (EntityMan.getEntityType(hist[0]) == EntityMan.EntityType.EBOOK) {
                    aliasToStore = hist[0];
                    itemsToDelete.add(aliasToStore);
                }
                itemsToDelete.add(oldFile.getAbsolutePath());
                // oldFile's data is deleted unless it has bookmarks; the deleteFromHistory call
                // below uses every flag and so clears nothing more.
                cleanUp(oldFile.getAbsolutePath(), EnumSet.of(CleanupRetainPolicy.RETAIN_BOOKMARKS, CleanupRetainPolicy.RETAIN_SPECIAL));
                deleteFromHistory(itemsToDelete, EnumSet.allOf(CleanupRetainPolicy.class));
            }
            putToHistory(file.getAbsolutePath());
            if (aliasToStore != null) { //re-store the book at the head of history, if found for this audiobook
                putToHistory(aliasToStore);
            }
        }
    }

    /**
     * A tree book keeps one entry per folder: any history entry named like a file in the book's
     * directory is dropped before the new path is appended. Other paths, including bookshelf keys,
     * are appended directly.
     */
    public void putToHistory(String bookPath) {
        final File bookFile = new File(bookPath);

        if (Tree.isTreeBook(bookFile)) {
            synchronized (s_lock) {

                final File bookDir = bookFile.getParentFile();

            /*
             * get full history list
             */
                final String[] hist = getHistory();
            /*
             * create list for items to be deleted from history
             */
                final HashSet<String> itemsToDelete = new HashSet<String>();
                if (hist.length > 0) {
                /*
                 * create a list of all files in given directory
                 */
                    File[] bookFiles = bookDir.listFiles();

                /*
                 * sort the list of files -- binary search eats non-sorted files as a treat!
                 */
                    Arrays.sort(bookFiles, NameFileComparator.NAME_COMPARATOR);

                    for (String item : hist) {
                        File foo = new File(item);
                        if (Arrays.binarySearch(bookFiles, foo, NameFileComparator.NAME_COMPARATOR) >= 0) {
                    /*
                     * this path belong to current book
                     */
                            itemsToDelete.add(item);
                            // Sibling entries of the same tree book lose their data unless they
                            // are bookmarked; the entry for this very file is only removed from
                            // the list and re-added below.
                            if (!foo.equals(bookFile)) {
                                cleanUp(item, EnumSet.of(CleanupRetainPolicy.RETAIN_BOOKMARKS, CleanupRetainPolicy.RETAIN_SPECIAL));
                            }
                        }
                    }
                    deleteFromHistory(itemsToDelete, EnumSet.allOf(CleanupRetainPolicy.class));
                }

                putToHistory_(bookFile.getAbsolutePath());
            }
        } else {
            putToHistory_(bookPath);
        }
    }

    /**
     * Moves absolutePath to the end of the file. It copies every other line, drops exact
     * duplicates and any bookshelf entry whose local file name occurs in the new path, and then
     * writes the new path last with no trailing newline. The next rewrite reads that last line
     * back with readLine and adds the newline after it.
     */
    private void putToHistory_(String absolutePath)
    {
        synchronized (s_lock) {
            final File newFile = new File(m_histFile.getParentFile(), READING_HISTORY_FILENAME + ".new");

            BufferedWriter fw = null;
            BufferedReader fr = null;
            try {
                fr = new BufferedReader(new FileReader(m_histFile));
                fw = new BufferedWriter(new FileWriter(newFile));

                String str;
                while ((str = fr.readLine()) != null) {
                    if (!str.equals(absolutePath)) {
                        if(isBookInfo(str))
                        {
                            String localFileName= getBookInfoLocalFilename(str);
                            if(localFileName!=null&&localFileName.length()>0)
                            {
                                // Substring test: e.g. a stored "/bookshelf id=42/filename=a.epub"
                                // is dropped when "/books/a.epub" is added, so the bookshelf key
                                // and the real file do not both appear.
                                if(absolutePath.contains(localFileName))
                                {
                                    continue;
                                }
                            }
                        }
                        fw.write(str);
                        fw.write('\n');
                    }
                }
                fw.write(absolutePath);
                fw.flush();
            } catch (IOException e) {
                Log_debug.e(LOG_TAG, "Failed writing history file:", e);
                newFile.delete();
                return;
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                    }
                }
            }

            // The original is deleted before the move because commons-io moveFile refuses an
            // existing destination; errors from the move are ignored.
            m_histFile.delete();
            try {
                FileUtils.moveFile(newFile, m_histFile);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a bookshelf key with an empty local name and returns that key, e.g. id "42" gives
     * "/bookshelf id=42/filename="; updateItemsByStore can later fill in the file name.
     */
    public String putBookInfoToHistory(String bookId)
    {
        final String absolutePath = PREFIX_BOOKSHELF_ID+bookId+POSTFIX_BOOKSHELF_ID;
        putToHistory(absolutePath);
        return absolutePath;
    }

    /**
     * Default removal: data is deleted only for items that have no bookmarks.
     */
    public void deleteFromHistory(Set<String> items) {
        deleteFromHistory(items, EnumSet.of(CleanupRetainPolicy.RETAIN_BOOKMARKS));
    }

    public static boolean isBookInfo(String fileName)
    {
        return fileName.startsWith(PREFIX_BOOKSHELF_ID);
    }

    /**
     * Takes the id between the prefix and "/filename=", or up to the end if that marker is absent,
     * e.g. "42" from "/bookshelf id=42/filename=a.epub". It looks the id up in the shared shelf
     * store and then in the store from getAnotherInstance; it returns null for non-bookshelf
     * strings or when neither store has the id.
     */
    public static BookInfo getBookInfo(String fileName)
    {
        BookInfo result= null;
        if(fileName.startsWith(PREFIX_BOOKSHELF_ID))
        {
            int index= fileName.indexOf(POSTFIX_BOOKSHELF_ID);
            String bookId= fileName.substring(PREFIX_BOOKSHELF_ID.length(), (index==-1)?fileName.length():index);
            BookInfoStore bookShelfInfoStore= BookShelfInfoStore.getInstance();
            result= bookShelfInfoStore.findBookInfoById(bookId);
            if(result==null)
            {
                bookShelfInfoStore= bookShelfInfoStore.getAnotherInstance(TheApp.getStaticApplicationContext());
                result= bookShelfInfoStore.findBookInfoById(bookId);
            }
        }
        return result;
    }

    /**
     * Returns the text after "/filename=", or null when nothing follows it; e.g. "/bookshelf
     * id=42/filename=" gives null and "/bookshelf id=42/filename=a.epub" gives "a.epub".
     */
    private static String getBookInfoLocalFilename(String fileName)
    {
        String result= null;
        if(fileName.startsWith(PREFIX_BOOKSHELF_ID))
        {
            int index= fileName.indexOf(POSTFIX_BOOKSHELF_ID)+POSTFIX_BOOKSHELF_ID.length();
            if(index<fileName.length())
            {
                result= fileName.substring(index);
            }
        }
        return result;
    }

    /**
     * Rewrites each bookshelf entry from the store's current book id and full local file name, and
     * leaves other lines as they are. The file is replaced only if at least one entry was found in
     * a store; otherwise, or after an I/O error, the temp file is discarded.
     */
    public void updateItemsByStore()
    {
        synchronized (s_lock) {
            final File newFile = new File(m_histFile.getParentFile(), READING_HISTORY_FILENAME + ".new");

            BufferedWriter fw = null;
            BufferedReader fr = null;
            boolean needSave= false;
            try {
                fr = new BufferedReader(new FileReader(m_histFile));
                fw= new BufferedWriter(new FileWriter(newFile));

                String str;
                while ((str = fr.readLine()) != null) {
                    final String absolutePath;
                    if(isBookInfo(str))
                    {
                        BookInfo curInfo= getBookInfo(str);
                        if(curInfo!=null)
                        {
                            absolutePath= PREFIX_BOOKSHELF_ID+curInfo.getBookID()+POSTFIX_BOOKSHELF_ID+curInfo.generateFullLocalFilename();
                            needSave= true;
                        }
                        else
                            absolutePath= str;
                    }
                    else
                        absolutePath= str;
                    fw.write(absolutePath);
                    fw.write('\n');
                }
                fw.flush();
            } catch (IOException e) {
                Log_debug.e(LOG_TAG, "Failed writing history file:", e);
                needSave= false;
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                    }
                }
            }
            if(needSave) {
                m_histFile.delete();
                try {
                    FileUtils.moveFile(newFile, m_histFile);
                } catch (Exception e) {
                }
            }
            else
            {
                newFile.delete();
            }

        }
    }

    /**
     * Copies every line that is not in items, matching by exact string. Each dropped line,
     * duplicates included, is passed to cleanUp with cleanupMask, so the mask alone decides
     * whether book data is deleted.
     */
    public void deleteFromHistory(Set<String> items, EnumSet<CleanupRetainPolicy> cleanupMask) {
        synchronized (s_lock) {
            final File newFile = new File(m_histFile.getParentFile(), READING_HISTORY_FILENAME + ".new");

            BufferedWriter fw = null;
            BufferedReader fr = null;
            try {
                fr = new BufferedReader(new FileReader(m_histFile));
                fw = new BufferedWriter(new FileWriter(newFile));

                String str;
                while ((str = fr.readLine()) != null) {
                    if (items.contains(str)) {
                        cleanUp(str, cleanupMask);
                        continue;
                    }

                    fw.write(str);
                    fw.write('\n');
                }
                fw.flush();
            } catch (IOException e) {
                Log_debug.e(LOG_TAG, "Failed writing history file:", e);
                newFile.delete();
                return;
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                    }
                }
            }

            m_histFile.delete();
            try {
                FileUtils.moveFile(newFile, m_histFile);
            } catch (Exception e) {
            }


        }
    }

    /**
     * Removes everything getHistory returns and cleans up the data of books without bookmarks.
     * Lines for files that no longer exist are not returned by getHistory, so they stay in the
     * file.
     */
    public void deleteAllFromHistory() {

       /*
        * blatantly ugly approach, but works
        */

        synchronized (s_lock) {
            final String[] hist = getHistory();
            final HashSet<String> deleteSet = new HashSet<String>(hist.length);
            for (String item : getHistory()) {
                deleteSet.add(item);
            }
            deleteFromHistory(deleteSet);
        }
    }

    /**
     * Unlike deleteAllFromHistory, this ignores bookmarks: it empties the history file and deletes
     * everything in the books directory. Each step logs its own failure, so the second step runs
     * even if the first fails.
     */
    public void clear() {
        /*
         * truncate history file and delete all books
         */

        synchronized (s_lock) {
            try {
                // Opening with append set to false truncates the file to zero length; closing it
                // at once writes nothing.
                new FileOutputStream(m_histFile, false).close();
            } catch (IOException e) {
				/*
				 * failed cleaning
				 */
                Log_debug.e(LOG_TAG, "Failed trancating history file:", e);
            }

            try {
                FileUtils.cleanDirectory(EntityMan.getBooksDir());
            } catch (IOException ex) {
				/*
				 * failed cleaning
				 */
                Log_debug.e(LOG_TAG, "Failed cleaning books directory:", ex);
            }
        }
    }

    /**
     * Returns entries newest first, capped at the history depth from GeneralSettings. Lines for
     * missing files are skipped and logged but left in the file, while lines beyond the depth are
     * collected and removed from the file.
     */
    public String[] getHistory() {
        final Set<String> deleteSet;
        final LinkedList<String> resultList;
        /*
         * load history file by line
         */
        synchronized (s_lock) {
      /*
       * allocate structures to store strings to be deleted from file
	   * and actual result
	   */
            deleteSet = new HashSet<String>();
            resultList = new LinkedList<String>();
            final GeneralSettings gs = new GeneralSettings();
            final int maxHistCount = gs.getHistoryMaxCount();
            int currentHistCount = 0;

            BufferedReader fr = null;
            try {
                fr = new BufferedReader(new FileReader(m_histFile));
                String str;
                while ((str = fr.readLine()) != null) {
                    // Bookshelf keys are kept without any existence check.
                    if(isBookInfo(str))
                    {
                        // addFirst reverses the file order. With a depth of 3 and lines A, B, C, D
                        // the list goes [A], [B,A], [C,B,A], [D,C,B,A]; the fourth line pushes A
                        // out, so the result is [D,C,B] and A is deleted.
                        resultList.addFirst(str);
                        if (++currentHistCount > maxHistCount) {
				/*
				 * add line to delete list if it exceeds history depth
				 */
                            deleteSet.add(resultList.removeLast());
                        }
                    }
                    else {
                /*
                 * ensure it belongs to a file that actually exists
                 */
                        if ((str.startsWith(PREFIX_BOOKSHELF_ID)) || (FileFactory.create(str).getRealFile().exists())) {
                            resultList.addFirst(str);
                            if (++currentHistCount > maxHistCount) {
                        /*
                         * add line to delete list if it exceeds history depth
                         */
                                deleteSet.add(resultList.removeLast());
                            }
                        } else {
                            Log_debug.d(LOG_TAG, "History file doesn't exist: " + str);
                        }
                    }
                }
            } catch (IOException e) {
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (!deleteSet.isEmpty()) {
                Log_debug.d(LOG_TAG, "Deleting superfluous files from history");
                // Overflow entries lose their data unless they are bookmarked; this call nests
                // inside the lock already held, which is reentrant.
                deleteFromHistory(deleteSet);
            }

            if (resultList.size() == 0) {
                // An empty history is handed to the resource manager, which may add entries to
                // this same list before it is returned.
                TheApp.RM().addToHistoryIfEmpty(this, resultList);
            }

            return resultList.toArray(new String[resultList.size()]);
        }
    }

    /**
     * Converts each entry, newest first, into a HistoryItem built from the absolute path of the
     * alias of the entry's file.
     */
    public HistoryItem[] getHistoryItems() {
        synchronized (s_lock) {
            final String[] historyStrings = getHistory();
            final HistoryItem[] historyItems = new HistoryItem[historyStrings.length];
            for (int ii = 0; ii < historyItems.length; ++ii) {
                final eFile temp = FileFactory.create(historyStrings[ii]).getAlias();
                historyItems[ii] = new HistoryItem(temp.getAbsolutePath());
            }
            return historyItems;
        }
    }

    /**
     * Returns the newest entry whose alias is a known audio file directly inside dir, or null if
     * none matches. The item is built from the raw entry, not from the alias.
     */
    public HistoryItem getAudioHistoryItemFromDir(File dir) {
        synchronized (s_lock) {
            final String[] historyStrings = getHistory();
            HistoryItem result = null;
            for (String historyItem : historyStrings) {
                eFile temp = FileFactory.create(historyItem).getAlias();
                File parentDir = temp.getParentFile();
                if (AudioFile.isKnown(temp.getName()) && parentDir.equals(dir)) {
                    result = new HistoryItem(historyItem);
                    break;
                }
            }
            return result;
        }
    }

    /**
     * When the policy allows, deletes the book's private directory and announces it with a
     * HistoryCleanedUpEvent. With RETAIN_BOOKMARKS a bookmarked book is kept, with RETAIN_OTHERS a
     * book without bookmarks is kept, with both nothing is deleted, and with neither the data is
     * always deleted.
     */
    private void cleanUp(final String filename, EnumSet<CleanupRetainPolicy> policy) {
        final boolean hasBookmarks = hasBookmarks(filename);

        // 'special' books are not supported, so none is treated as special
        final boolean special = false;

        // E.g. policy {RETAIN_BOOKMARKS, RETAIN_SPECIAL} and no bookmarks gives (false || true) &&
        // (true || ...) = true, so the data is cleared.
        boolean doClear =
                (!policy.contains(CleanupRetainPolicy.RETAIN_BOOKMARKS) || !hasBookmarks) &&
                        (!policy.contains(CleanupRetainPolicy.RETAIN_OTHERS) || hasBookmarks || special);

        if (doClear) {
            try {
                /*
                 * delete book data stored in books directory
				 */
                {
                    Log_debug.d(LOG_TAG, "Clear all for " + filename);
                    FileUtils.deleteDirectory(EntityMan.getRealBookPrivateDir(filename));
                    // The event is posted from the UI thread, not from the thread that deleted the
                    // data; a failed delete posts nothing.
                    TheApp.runOnUiThread(new Runnable() {
                        public void run() {
                            BusProvider.post(new HistoryCleanedUpEvent(filename));
                        }
                    });
                }
            } catch (IOException e) {
				/*
				 * failed cleaning
				 */
            }
        }
    }

    /**
     * Leaves an empty "needClear.cfg" marker in the book's private directory. createNewFile leaves
     * an existing marker as it is, and an error is only printed.
     */
    public void markDbForClearBookParsing(String filename)
    {
        File boolFile= new File(EntityMan.getRealBookPrivateDir(filename), "needClear.cfg");
        Log.e(LOG_TAG, "markDbForClearBookParsing create "+boolFile.getAbsolutePath());
        try {
            boolFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
