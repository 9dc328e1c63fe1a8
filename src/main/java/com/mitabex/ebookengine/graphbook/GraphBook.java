/*
 * Routes graphic-book files to viewer activities by extension and manages each book's stored
 * HistoryItem. showDocument passes the item to the viewer as a flattened intent extra, and
 * GraphBookActivity reads it back. The other helpers locate the item's file in the book's private
 * directory, load it, change it and store it again.
 */
package com.mitabex.ebookengine.graphbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.lanreren.djvudroid.DjvuViewerActivity;
import org.lanreren.pdfdroid.PdfViewerActivity;

public class GraphBook {


	/**
	 * Lists the same extensions as the map's keys, so isKnown accepts exactly the files that
	 * showDocument can route.
	 */
	private static final String[] s_knownExt = {"pdf", "djvu", "djv", "cbr", "cbz" };
	private static final HashMap<String, Class<? extends Activity>> extensionToActivity;
	static {
		extensionToActivity = new HashMap<String, Class<? extends Activity>>();
		extensionToActivity.put("pdf", PdfViewerActivity.class);
		extensionToActivity.put("djvu", DjvuViewerActivity.class);
		extensionToActivity.put("djv", DjvuViewerActivity.class);
		extensionToActivity.put("cbr", ComicsBookActivity.class);
		extensionToActivity.put("cbz", ComicsBookActivity.class);
	}

	public static final String EXTRA_GBOOK_HISTORY_ITEM = "history_item";

	public static boolean isKnown(String fileName) {
		// The name is lowercased first, so "BOOK.PDF" matches "pdf".
		return FilenameUtils.isExtension(fileName.toLowerCase(), s_knownExt);
	}

	public static void showDocument(Context context, HistoryItem hitem) {
		eFile bookFile = FileFactory.create(hitem.getFilename());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(bookFile.toFile()));
        String extension = FilenameUtils.getExtension(hitem.getFilename()).toLowerCase();
        // The extension is lowercased to match the map's keys; callers are expected to have
        // checked isKnown.
        intent.setClass(context, extensionToActivity.get(extension));
		intent.putExtra(EXTRA_GBOOK_HISTORY_ITEM, hitem.flatten());

        context.startActivity(intent);
	}

	public static ItemData getBookInfo(String pathToBookDbInFilesDir) {
		File lastbookGbookDir = EntityMan.getBookPrivateDir(pathToBookDbInFilesDir);
		File hitemFile = new File(lastbookGbookDir, EntityMan.getBookDBFilename());
		HistoryItem hitem = HistoryItem.load(hitemFile);
		ItemData bookInfo = new ItemData();
		// When no stored item exists, an empty ItemData is returned without the config_id entry.
		if (hitem != null) {
			bookInfo.putAll(hitem.asMap());
			bookInfo.put("config_id", "1");
		}
		return bookInfo;
	}
	
	public static void deleteBookmark(HistoryItem hitemToDeleteBookmark) {
		// Works on a freshly loaded copy from disk, not on any item currently open in a viewer.
		File hitemFile = getHitemFile(hitemToDeleteBookmark.getFilename());
		HistoryItem hitem = HistoryItem.load(hitemFile);
		if (hitem == null || hitem.getBookmarks() == null)
			return;

		for (HistoryItem bookmark : hitem.getBookmarks()) {
			// Stops at the first equal bookmark, so each call removes at most one and writes the
			// file once.
			if (bookmark.equals(hitemToDeleteBookmark)) {
				hitem.deleteBookmark(bookmark);
				hitem.store(hitemFile);
				break;
			}
		}
	}

	public static void renameBookmark(HistoryItem hitemToRenameBookmark, String bookmarkNewName) {
		File hitemFile = getHitemFile(hitemToRenameBookmark.getFilename());
		HistoryItem hitem = HistoryItem.load(hitemFile);
		if (hitem == null || hitem.getBookmarks() == null)
			return;

		for (HistoryItem bookmark : hitem.getBookmarks()) {
			if (bookmark.equals(hitemToRenameBookmark)) {
				// The bookmark is renamed in place inside the loaded item, and then the whole item
				// is stored.
				bookmark.setName(bookmarkNewName);
				hitem.store(hitemFile);
				break;
			}
		}
	}

	/**
	 * Builds the same file path that getBookInfo and GraphBookActivity use, from the book's
	 * private directory and the shared database filename.
	 */
	private static File getHitemFile(String bookFilename) {
		File bookPrivateDir = EntityMan.getBookPrivateDir(bookFilename);
		return new File(bookPrivateDir, EntityMan.getBookDBFilename());
	}
}
