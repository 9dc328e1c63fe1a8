/*
 * Wraps the native engine for one open book. The constructor waits for engine initialization,
 * prepares the book's private directory, deletes a broken database and runs the native parse with
 * the view size, reading position and BookViewSettings values. Instance methods either forward to
 * NativeIface without a book argument or return settings and sizes. Static helpers locate the
 * per-book database through EntityMan and run DatabaseSaneCheck on it, then read book info and
 * bookmarks, or rename or delete bookmarks, through native calls.
 */
package com.mitabex.ebookengine.nativeiface;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.PageAgent;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.io.File;

public class NativeRenderer {

	private BookViewSettings bvs;

	
	/**
	 * False until NativeIface.Parse returns true in the constructor.
	 */
	private boolean m_isParsed;


	private HistoryItem m_hItem;

	private String m_dbFile;
	private int m_viewWidth;
	private int m_viewHeight;


	/**
	 * Probes an existing database by opening it read-only and reading one row of android_metadata.
	 * If opening or querying throws, or the cursor is null, the database is closed if open and the
	 * file is deleted. A missing file is left alone.
	 */
	public static void DatabaseSaneCheck(String file){
		File db = new File(file);
		SQLiteDatabase sdb = null;

		try{
			if(db.exists() == false)
			{
				return;
			}

			sdb = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = sdb.rawQuery("SELECT * FROM android_metadata LIMIT 1;", null);
			if( c == null ) // Android metadata is not available
			{
				throw new RuntimeException();
			}
			c.close();
			sdb.close();
		}catch(Exception e)
		{
			Log.e("NativeRenderer", "Base "+file+"are insane!");
			e.printStackTrace();
			
			if(sdb != null && sdb.isOpen())
				sdb.close();
			db.delete();
		}

	}


	public NativeRenderer(PageAgent pageAgent, int viewWidth, int viewHeight, HistoryItem hItem, boolean isNightMode, String fontFilename, String cachePath, String userDataPath)
	{
		Log.i("NativeRenderer", "NativeRenderer viewWidth="+viewWidth+" viewHeight="+viewHeight+" isNightMode="+isNightMode);

		// Waits for engine initialization before any native call in this constructor.
		TheApp.WaitForEngineInitialized();

		m_hItem = hItem;

		m_viewWidth  = viewWidth;
		m_viewHeight = viewHeight;


		m_isParsed=false;
		String bookFile = m_hItem.getFilename();

		File dstDir = EntityMan.getBookPrivateDir(bookFile);
		File dbFile = new File(dstDir, EntityMan.getBookDBFilename());

		// The directory has to exist before its database path is given to native code; mkdirs does
		// nothing if it already exists.
		dstDir.mkdirs();

		m_dbFile = dbFile.getAbsolutePath();

		DatabaseSaneCheck(m_dbFile); // Удаляем базу если она сломана внутри

		// 255 in night mode and 0 otherwise, the same mapping drawPage uses.
		int globalAlpha = isNightMode? 255: 0;

		Log.i("parser", "density:"+TheApp.getContext().getResources().getDisplayMetrics().density);


		bvs = new BookViewSettings();

		// An explicit fontFilename overrides the settings font for parsing only, while
		// getFontFilename still reports the settings value. The density is scaled by 100 and
		// truncated, so a density of 1.5 becomes 150.
		m_isParsed = NativeIface.Parse(
				bookFile,
				m_dbFile,
				pageAgent,
				globalAlpha,
				m_viewWidth,
				m_viewHeight,
                fontFilename != null ? fontFilename : bvs.getFontFilename(),
				bvs.isHyphenationEnabled(),
				bvs.isBukvicaEnabled(),
				bvs.isFullImageEnabled(),
				TheApp.getContext().getResources().getConfiguration().orientation,
				bvs.getHorPadding(),
				bvs.getVertPadding(),
				m_hItem.getCurrentPos(),
				m_hItem.getOverallPos(),
				bvs.getFontSize(),
				bvs.getLineInterval(),
				(int)(100*TheApp.getContext().getResources().getDisplayMetrics().density),
				m_hItem.getId(),
				bvs.isAlwaysBold(),
				cachePath,
				userDataPath);

	}

	public boolean isParsed()
	{
		return m_isParsed;
	}

	public int drawPage(Bitmap bmp, int pageNumber, boolean isNightMode)
	{
		Log.i("NativeRenderer", "drawPage:" + pageNumber+" isNightMode="+isNightMode);
		return NativeIface.Draw(bmp, isNightMode?255:0, pageNumber, isNightMode?1:0 );
	}

	/**
	 * Only logs; nothing is released here.
	 */
	public void recycle()
	{
		Log.i("NativeRenderer", "recycle");
	}

	public int getPagesCount()
	{
		return NativeIface.PagesCount();
	}

	public int getPageWidth()
	{
        // The content width excludes padding on both sides; for example, with a 40-pixel padding,
        // 1080 - 2*40 = 1000.
        return m_viewWidth - bvs.getHorPadding()*2;
	}

	public int getPageHeight()
	{
        return m_viewHeight - bvs.getVertPadding()*2;
	}

	public String getFontFilename()
	{
		return bvs.getFontFilename();
	}

	public boolean isHyphenation()
	{
		return bvs.isHyphenationEnabled();
	}

	public boolean isBukvica()
	{
		return bvs.isBukvicaEnabled();
	}

	public boolean isFullImage()
	{
		return bvs.isFullImageEnabled();
	}

	public int getHorPadding()
	{
		return bvs.getHorPadding();
	}

	public int getVertPadding()
	{
		return bvs.getVertPadding();
	}


	public long getParagraphByPage(int page)
	{
		return NativeIface.ParagraphFromPage(page);
	}

	public int getPageByParagraph(long paragraphId)
	{
		return NativeIface.PageFromParagraph(paragraphId);
	}


	/**
	 * Seeds the defaults filename, a null name, current_pos "0" and overall_pos "1" into the map,
	 * then lets GetBookInfo fill or overwrite entries from the book's database.
	 */
	public static ItemData getBookInfo(String filePath)
	{
		ItemData info = new ItemData();

		/* Первичные значения */
		info.put("filename",    filePath);
		info.put("name",        null);
		info.put("current_pos", "0");
		info.put("overall_pos", "1");

		File dstDir = EntityMan.getBookPrivateDir(filePath);
		File dbFile = new File(dstDir, EntityMan.getBookDBFilename());


		DatabaseSaneCheck(dbFile.getAbsolutePath()); // Удаляем битую базу в самом начале


		NativeIface.GetBookInfo(dbFile.getAbsolutePath(), info.asMap());

		int bookmarkCount = NativeIface.GetBookmarksCount(dbFile.getAbsolutePath());

		if(bookmarkCount > 0)
		{
			// The native call is given bookmarkCount objects that already exist, each built from
			// the info map, to fill in.
			HistoryItem items[] = new HistoryItem[bookmarkCount];
			for(int i=0;i<bookmarkCount;i++)
				items[i] = new HistoryItem(info);

			// The id comes back from the info call as a string and is parsed as an int. Without an
			// id no bookmark entry is added, and a non-numeric id throws NumberFormatException.
			String bookId = (String)info.get("id");

			if( bookId != null && NativeIface.GetBookmarks(dbFile.getAbsolutePath(), Integer.parseInt(bookId), bookmarkCount, items) == true)
				info.put("bookmark", HistoryItem.flatten(items) );
		}

		return info;
	}

	public static void renameBookmark(HistoryItem bookmark, String newName)
	{
		// A bookmark without a filename is ignored.
		if(bookmark.getFilename() != null)
		{
			File dstDir = EntityMan.getBookPrivateDir(bookmark.getFilename());
			File dbFile = new File(dstDir, EntityMan.getBookDBFilename());
			DatabaseSaneCheck(dbFile.getAbsolutePath()); // Удаляем битую базу в самом начале
			NativeIface.RenameBookmark(dbFile.getAbsolutePath(), bookmark.getId(), newName);
		}
	}

	public static void deleteBookmark(HistoryItem bookmark)
	{
		if(bookmark.getFilename() != null)
		{
			File dstDir = EntityMan.getBookPrivateDir(bookmark.getFilename());
			File dbFile = new File(dstDir, EntityMan.getBookDBFilename());
			DatabaseSaneCheck(dbFile.getAbsolutePath()); // Удаляем битую базу в самом начале
			NativeIface.DeleteBookmark(dbFile.getAbsolutePath(), bookmark.getId());
		}
	}

	public boolean hasBookmarkAt(int pageid)
	{
		return NativeIface.IsPageBookmarked(pageid);
	}

	public void deleteBookamrkAt(int pageid)
	{
		NativeIface.DeleteBookmarkAtPage(pageid);
	}

	public void putBookmarkAt(String text, int pageid)
	{
		NativeIface.PutBookmarkAtPage(pageid, text);
	}

	/**
	 * Deletes only the database file and leaves the private directory in place.
	 */
	public static void removeDB(String filePath)
	{
		File localDir = EntityMan.getBookPrivateDir(filePath);

		File dbFile = new File(localDir, EntityMan.getBookDBFilename());

		dbFile.delete();
	}

	public String getBookFilename()
	{
		return m_hItem.getFilename();
	}

	public int getLineInterval() {
		return bvs.getLineInterval();
	}

	public int getFontSize() {
		return bvs.getFontSize();
	}

	public void setCurrentPage(int page) {
		NativeIface.SetCurrentPage(page);
	}

	public HistoryItem cloneStartingHistoryItem() {
		return m_hItem.copy();
	}

	public String getWord(int x, int y, int pageid, int width)
	{
		String word = NativeIface.getWord(x, y, pageid, width);
		
		if(word != null){
			Log.i("NativeRenderer::getWord", word);
		} else {
			Log.i("NativeRenderer::getWord", "NULL");
		}
		
		return word;
	}

	public Rect getWordLastPart(int x, int y, int pageid, int width) {
		// Returns a fresh Rect that the native call fills in.
		Rect ret = new Rect();
		NativeIface.getWordLastPart(x,y,pageid,width,ret);
		return ret;
	}
	public Rect getWordFirstPart(int x, int y, int pageid, int width) {
		Rect ret = new Rect();
		NativeIface.getWordFirstPart(x,y,pageid,width,ret);
		return ret;
	}

	public int translatePageToCurrentConfig(int page, long paragraphId)
	{
		return NativeIface.translatePageToCurrentConfig(page, paragraphId);
	}
}
