/*
 * Declares the JNI entry points of the native book engine as static methods and loads the
 * ebrparser library when the class is initialized. Parse opens and lays out a book from its file
 * and view settings. The drawing, page, paragraph, TOC, word-lookup and page-bookmark methods take
 * no book argument, while the bookmark-list and book-info methods take a database path. Several
 * calls return their data by filling a caller-supplied HashMap, Rect, TocItem or HistoryItem
 * array.
 */
package com.mitabex.ebookengine.nativeiface;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.PageAgent;
import com.mitabex.ebookengine.TocItem;

import java.util.HashMap;

public class NativeIface {

	public native static void ScanFontsDirectory(String filename);
	public native static void enumFonts(HashMap<String, String> fontlist);
	public native static void ResetProgress();

	/**
	 * NativeRenderer passes the per-book database path as bookid, 255 or 0 as globalAlpha for
	 * night or day mode, the history item id as fingerprint, and the display density times 100 as
	 * density.
	 */
	public native static boolean Parse(
            String filepath,
            String bookid,
            PageAgent pageAgent,
            int globalAlpha,
            int viewWidth,
            int viewHeight,
            String fontFamilyFilename,
            boolean enableHyphenation,
            boolean enableBukvica,
            boolean enableFullImage,
            int orientation,
            int horPadding,
            int vertPadding,
            int currentPos,
            int overallPos,
            int fontSize,
            int interval,
            int density,
            long fingerprint,
            boolean alwaysBold,
            String cachePath,
            String userDataPath
    );
	public native static int Progress();

	public native static String getFontFamily(String fontname);
	public native static boolean isFont(String fontname);
	public native static boolean isKnown(String filename);
	public native static String[] getAllFilesByFamilynameInDir(String fontname, String dir);

	/**
	 * NativeRenderer passes 255 and 1 in night mode and 0 and 0 otherwise, and the page is drawn
	 * into the supplied bitmap.
	 */
	public native static int Draw(Bitmap pageBytes, int globalAlpha, int page, int nightMode );

	public native static int PagesCount();
	public native static void CloseBook();

	/**
	 * items must already hold count allocated objects; NativeRenderer sizes the array from
	 * GetBookmarksCount and uses the result only when this returns true.
	 */
	public native static boolean GetBookmarks(String filepath, int status, int count, HistoryItem[] items);
	public native static int GetBookmarksCount(String filepath);
	public native static void GetBookInfo(String filepath, HashMap<String, String> info);
	public native static void RenameBookmark(String filepath, long bookmark_id, String new_name);
	public native static void DeleteBookmark(String filepath, long bookmark_id);

	public native static int GetTocCount();
	public native static void GetTocItem(int i, TocItem item_out);

	public native static void getParagraphBoundsOnPage(long paragraphId, int page, Rect rect);

	public native static boolean InitEngine(String filepath);

	public native static long ParagraphFromPage(int page);
	public native static int PageFromParagraph(long paragraph);
	public native static String getWord(int x, int y, int page, int width);
	public native static void getWordLastPart(int x, int y, int page, int width, Rect out);
	public native static void getWordFirstPart(int x, int y, int page, int width, Rect out);

	public native static boolean IsPageBookmarked(int page);
	public native static void DeleteBookmarkAtPage(int page);
	public native static void PutBookmarkAtPage(int page, String text);

	public native static int findActiveArea(int page, int px, int py, int width, HashMap<String,Object> out);

	public native static int translateBookmarkIdToPage(long bookmarkId);
	public native static String getTextForParagraph(long paragraphId);
	public native static void orderPage(int i);

	public native static void SetCurrentPage(int pageId);

	public native static int[] getParagraphsContaining(String nameSubstring);

	public native static int translatePageToCurrentConfig(int page, long paragraphId);

	static{
		// Runs once on the first use of the class, so the library is loaded before any native
		// method here can be called; if the library is missing, class initialization fails.
		System.loadLibrary("ebrparser");
	}
}
