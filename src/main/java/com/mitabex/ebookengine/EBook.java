/*
 * Wraps one native book renderer and adds page-number tracking, paragraph highlighting and reader
 * settings on top of it. load() is the only way to build an instance, and it returns null unless
 * the renderer parsed the book. After that, most getters pass straight through to that renderer,
 * while the table of contents, paragraph bounds and close() go through static NativeIface calls
 * instead. drawPage() renders into the caller's bitmap and then paints every selected paragraph
 * over it. Two of the settings flags are cached from BookViewSettings at construction and are
 * written back by their setters; the other settings are read or written fresh on each call.
 */
package com.mitabex.ebookengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.nativeiface.NativeRenderer;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.util.ArrayList;
import java.util.List;


public class EBook {
	
	/**
	 * Set once by the constructor and used by every delegating method.
	 */
	private NativeRenderer m_renderer;
	
	/**
	 * Starts at 0; setCurrentPage clamps it to a valid page before storing it and passing it to
	 * the renderer.
	 */
	private int m_currentPage;

	/**
	 * Native paragraph references to highlight. Duplicates are kept, so a paragraph added twice is
	 * painted twice and looks darker.
	 */
	private List<Long> m_selectedParas = new ArrayList<Long>();
	private Paint      m_selectedPaint = new Paint();
	private boolean isCurlSound = true;
    private boolean isBackgroundInReader = true;
	
	private EBook(NativeRenderer renderer) {
		m_renderer = renderer;
		m_currentPage = 0;
		// setColor sets all four ARGB channels, so setAlpha must come after it; in the other order
		// the alpha would be 0xFF and the fill would hide the text. 0x44 is 68 of 255, about 27%
		// opacity.
		m_selectedPaint.setColor(0xFF888888);
		m_selectedPaint.setAlpha(0x44);
		m_selectedPaint.setStyle(Paint.Style.FILL);
		
		// The two flags are read once here; later changes go through setCurlSoundOn and
		// setBackgroundInReader, which update both the field and the stored setting.
		BookViewSettings bvs = new BookViewSettings();
        isCurlSound = bvs.getCurlSoundOn();
        isBackgroundInReader = bvs.getBackgroundInReader();
	}
	

	public static boolean isKnown(String fileName) {
		return NativeIface.isKnown(fileName);
	}

	public static ItemData getBookInfo(String fileName) {
        return NativeRenderer.getBookInfo(fileName);
	}
	
	/**
	 * Returns null in two cases: the renderer constructs but reports the book as not parsed, or
	 * construction throws. In the first case the renderer is recycled before returning. In the
	 * second, removeDB is called with the history item's file name.
	 */
	public static EBook load(int width, int height, HistoryItem hi, PageAgent agent, boolean isReflow, String fontFile, String fontName, String cacheDir) {
	    EBook res = null;
		try {
            NativeRenderer renderer = new NativeRenderer(agent, width, height, hi, isReflow, fontFile, fontName, cacheDir);
            if (renderer.isParsed())
            	res = new EBook(renderer);
            else renderer.recycle();
		} catch (Exception e) {
		    e.printStackTrace();
		    NativeRenderer.removeDB(hi.getFilename());
		}
		
		return res;
	}
	
	public void open() {

	} 
	
	/**
	 * Calls NativeIface statically rather than going through m_renderer.
	 */
	public void close() {
        NativeIface.CloseBook();
	}
	
	
	/**
	 * The native renderer draws first and the highlights are drawn afterwards, so they sit on top
	 * of the text. Each paragraph's bounds are looked up for this particular page.
	 */
	public void drawPage(Bitmap page, int pageToDraw, boolean isFullDraw) {
		m_renderer.drawPage(page, pageToDraw, isFullDraw);
        Canvas c = new Canvas(page);
        // highlight the selected paragraphs on top of the rendered page
        for (long par : m_selectedParas) {
        	// A fresh Rect is used for each paragraph, and the native call fills it in.
        	Rect r = new Rect();
        	NativeIface.getParagraphBoundsOnPage(par, pageToDraw, r);
        	c.drawRect(r, m_selectedPaint);
        }
	}
	
	public void clearSelectedParagraphs() { 
		m_selectedParas.clear();
	}
	
	public boolean hasBookmarkAt(int page) {
		return m_renderer.hasBookmarkAt(page);
	}
	
	public boolean hasSelectedParagraphs() {
		return !m_selectedParas.isEmpty();
	}
	
	public void addSelectedParagraph(long ref) {
		m_selectedParas.add(ref);
	}
		
	public int getPageWidth() { return m_renderer.getPageWidth(); }
	public int getPageHeight() { return m_renderer.getPageHeight(); }
	public int getCurrentPage() { return m_currentPage; }
	public int getPagesCount() { return m_renderer.getPagesCount(); }
	public String getFontFilename() { return m_renderer.getFontFilename(); }
	public boolean isHyphenation() { return m_renderer.isHyphenation(); }
	public boolean isBukvica() { return m_renderer.isBukvica(); }
	public boolean isFullImage() { return m_renderer.isFullImage(); }
	public int getHorPadding() { return m_renderer.getHorPadding(); }
	public int getVertPadding() { return m_renderer.getVertPadding(); }
	public HistoryItem cloneStartingHistoryItem() { return m_renderer.cloneStartingHistoryItem(); } 
	public long getParagraphByPage(int page) { return m_renderer.getParagraphByPage(page); }
	public int getPageByParagraph(long ref) { return m_renderer.getPageByParagraph(ref); }
	public int getFontSize() {return m_renderer.getFontSize(); }
	/**
	 * Multiplies before dividing, so integer truncation happens only once: a size of 18 gives 54 /
	 * 4 = 13.
	 */
	public int getNotesFontSize() { return this.getFontSize() * 3 / 4; }
	public int getLineInterval() { return m_renderer.getLineInterval(); }
	public String getBookFilename() { return m_renderer.getBookFilename(); }


	/**
	 * Maps the paragraph to a page, then uses setCurrentPage so the result is clamped and sent to
	 * the renderer.
	 */
	public void setCurrentPageByParagraph(long ref) {
		this.setCurrentPage(m_renderer.getPageByParagraph(ref), getPagesCount() );
	}

	/**
	 * For books on the LiveJournal path, the file is also recorded in reading history. The
	 * bookmark itself always goes on the current page.
	 */
	public void putBookmark(String title) {
		if (EntityMan.isOnLiveJournalPath(getBookFilename())) {
			new ReadingHistory().putToHistory(getBookFilename());
		}
		m_renderer.putBookmarkAt(title, getCurrentPage());
	}
	
	/**
	 * Removes a bookmark on the current page if one exists; otherwise adds one with an empty
	 * title.
	 */
	public void toggleBookmark() {
		int curPage = getCurrentPage();
		if (m_renderer.hasBookmarkAt(curPage)) {
			m_renderer.deleteBookamrkAt(curPage);
		} else {
			this.putBookmark("");
		}
	}
	
	/**
	 * The array size comes from the native count, and each slot is filled by GetTocItem. A count
	 * of 0 gives an empty array.
	 */
	public TocItem[] getTOC() {
		int tocCount = getTocCount();
		TocItem[] items = new TocItem[tocCount];
		for (int i = 0; i < tocCount; i++) { 
			items[i] = new TocItem();
			getTocItem(i, items[i]);
		}
		return items;
	}
	
	public int getTocCount() {
		return NativeIface.GetTocCount();
	} 
	
	private void getTocItem(int i, TocItem item) {
    	NativeIface.GetTocItem(i, item);
	}
	
	/**
	 * For example, with 10 pages: -3 becomes 0, 10 becomes 9 (the renderer's page count minus 1),
	 * and 5 stays 5. The stored value is then passed to the renderer.
	 */
	public void setCurrentPage(int page, int pagesCount) {
		if (page < 0) 
			page = 0;
		else if (page >= pagesCount) 
			page = m_renderer.getPagesCount() - 1;
		m_currentPage = page;
		m_renderer.setCurrentPage(m_currentPage);
	}
	
	public String checkForWord(int x1, int y1, int x2, int y2) {
		return m_renderer.getWord(x1, y1, x2, y2);
	}
	
	public boolean getCurlSoundOn() {
        return isCurlSound;
    }
	
	/**
	 * Updates the cached flag and also saves the value through a new BookViewSettings.
	 */
	public void setCurlSoundOn(boolean value) {
    	this.isCurlSound = value;
        BookViewSettings bvs = new BookViewSettings();
    	bvs.setCurlSoundOn(value);
    }

    public boolean getBackgroundInReader() {
        return isBackgroundInReader;
    }

    public void setBackgroundInReader(boolean value) {
        this.isBackgroundInReader = value;
        BookViewSettings bvs = new BookViewSettings();
        bvs.setBackgroundInReader(value);
    }
	
	
	/**
	 * Only saves the value; nothing is cached here. isAnimation and isTapTurnsPage below also read
	 * the stored setting on every call.
	 */
	public void setNightMode(boolean value) {
		BookViewSettings bvs = new BookViewSettings();
    	bvs.setNightMode(value);
	}
	
	public boolean isAnimation() {
		BookViewSettings bvs = new BookViewSettings();
    	return bvs.isAnimation();
	}
	
	public boolean isTapTurnsPage() {
		BookViewSettings bvs = new BookViewSettings();
		return bvs.isTapTurnsPage();
	}

	public Rect getWordLastPart(int i, int j, int mX, int mY) {
		return m_renderer.getWordLastPart(i, j, mX, mY);
	}
	
	public Rect getWordFirstPart(int i, int j, int mX, int mY) {
		return m_renderer.getWordFirstPart(i, j, mX, mY);
	}


	public int translatePageToCurrentConfig(int pageToDraw, long paragrapghIfAny) {
		return m_renderer.translatePageToCurrentConfig(pageToDraw, paragrapghIfAny);
	}

}
