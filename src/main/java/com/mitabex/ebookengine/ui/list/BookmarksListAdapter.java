/*
 * Builds a flat list with one row per bookmark, drawn from the reading history plus any book
 * directories found on disk that the history lacks. updateData fills two parallel arrays,
 * m_filenames and mBookmarks, so row pos belongs to book m_filenames[pos] and bookmark
 * mBookmarks[pos]. updateView, getItem and updateItem all index into these arrays. Per-book
 * display data is cached by file name and built on first display, and onInfoChanged replaces that
 * cache entry and redraws the matching row.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.SearchDirectoryWalker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BookmarksListAdapter extends eBookListAdapter {
    private HistoryItem[] mBookmarks;
    private final static String LOG_TAG = "BookmarksListAdapter";
    private String[] m_filenames;

    @Override
    protected ItemViewFactory getFactory() {
        return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.BOOKMARKS);
    }

    /**
     * Row data handed to the bookmarks item factory: the book's display fields, built from the
     * source item's map, plus the specific bookmark shown in that row.
     */
    public static class HistoryItemData extends ItemData {
        public HistoryItem mHItem;
        public HistoryItemData(ItemData src, HistoryItem hItem) {
            super(src.asMap());
            mHItem = hItem;
        }
    }
    public BookmarksListAdapter(Context ctx){
        super(ctx);
    }

    @Override
    public int getItemsCount() {
        return mBookmarks == null? 0 : mBookmarks.length;
    }

    @Override
    protected void updateView(ViewHolder holder, int pos) {
        Log_debug.e(LOG_TAG, "updateView index=" + pos);
        // Cached data is keyed by book file name, so rows for several bookmarks of one book share
        // a single entry that is built once.
        ItemData item = getDataItem(m_filenames[pos]);
        eFile file = FileFactory.create(m_filenames[pos]);
        if (item == null) {
            item = getFactory().getData(file, this);
            updateSingleDataItem(m_filenames[pos], item);
        }
        // With a null holder the call only prepares and caches the data.
        if (holder != null) {
            getFactory().update(file, holder, new HistoryItemData(item, mBookmarks[pos]));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void updateData() {
        resetAllData();

        File dir = EntityMan.getBooksDir();
        SearchDirectoryWalker walker =
                new SearchDirectoryWalker(new String[]{EntityMan.getBookDBFilename()});

        // walk disk
        List<eFile> files = walker.search(dir.getAbsolutePath());

        ReadingHistory history = new ReadingHistory();
        String[] histNames = history.getHistory();
        HistoryItem[] histItems = history.getHistoryItems();
        List<String> filenames = new LinkedList<>();
        List<HistoryItem> hItems = new LinkedList<>();

        for (int i = 0; i < histNames.length; i++) {
            String name = histNames[i];
            HistoryItem item = histItems[i];
            // A history entry is kept when its book file still exists, or when its name marks a
            // custom stream, which this check accepts without looking at the disk.
            if (FileFactory.create(name).exists() || (name.contains("customstream"))) {
                filenames.add(name);
                hItems.add(item);
            }
            HistoryItem[] bookmarks = item.getBookmarks();
            if (bookmarks == null) {
                // no bookmarks
            }
            else for (HistoryItem bookmark : bookmarks) {
            }
        }

        // Sorted only after the loop above, which pairs histNames[i] with histItems[i] by index;
        // the binarySearch below needs this sorted order.
        Arrays.sort(histNames);
        for (eFile file : files) {
            String filename = file.getParent().replaceFirst(dir.getAbsolutePath(), "")
                    .replace("/customstream/", "customstream://");
            String antialis = DiskFile.getAntialias(filename);
            int idx = Arrays.binarySearch(histNames, antialis);
            // A negative index means the book is not in the history, so a history item is built
            // from its stored entity info.
            if (idx < 0) {
                eFile file2 = FileFactory.create(filename);
                if ((file2.exists()) || (filename.contains("customstream"))) {
                    ItemData data = EntityMan.getEntityInfo(file2);
                    HistoryItem item = new HistoryItem(data);
                    filenames.add(antialis);
                    hItems.add(item);
                    HistoryItem[] bookmarks = item.getBookmarks();
                    if (bookmarks == null) {
                        // no bookmarks
                    }
                    else for (HistoryItem bookmark : bookmarks) {
                    }
                }
            }
        }
        ArrayList<HistoryItem> bookmarks = new ArrayList<>();
        ArrayList<String> aFilenames = new ArrayList<>();
        // Flattens per-book bookmarks into rows; e.g. books A with 2 bookmarks, B with none and C
        // with 1 give 3 rows whose file names are A, A, C. A null bookmark array counts as none.
        for (int i = 0; i < filenames.size(); i++) {
            HistoryItem[] b = hItems.get(i).getBookmarks();
            int count = (b == null? 0: b.length);
            for (int k = 0; k < count; k++) {
                bookmarks.add(b[k]);
                aFilenames.add(filenames.get(i));
            }
        }
        m_filenames = aFilenames.toArray(new String[aFilenames.size()]);
        mBookmarks = bookmarks.toArray(new HistoryItem[bookmarks.size()]);
    }

    @Override
    public Object getItem(int pos) {
        return mBookmarks[pos];
    }

    @Override
    public void onInfoChanged(String fileName, ItemData data) {
        updateSingleDataItem(fileName, data);
        updateItem(fileName);
    }

    @Override
    protected void updateItem(Object tag) {
        // Stops at the first row whose book matches the tag; if no row matches, the whole list is
        // redrawn instead.
        for (int i = 0; i < m_filenames.length; i++) {
            if (m_filenames[i].equals(tag)) {
                updateItem(i);
                return;
            }
        }
        // bad filename?
        notifyDataSetChanged();
    }

    @Override
    protected int getStringResIdAboutEmptyList() {
        return TheApp.RM().get_string_strNoBookmarks();
    }
}
