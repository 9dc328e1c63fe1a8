// Stands in for the native ebrparser engine behind NativeIface, which is not available: under
// Robolectric each native method runs here. It reads the FB2 it is given (also inside a zip, through
// FileFactory), lays its paragraphs and pictures out in pages and keeps the reading position in the
// per-book SQLite database. Draw paints every character of a line as a solid cell whose RGB 5-6-5
// bits hold the character's UTF-16 code (inverted at night), so a page's text can be read back from
// its pixels, even in an RGB_565 bitmap; pictures are copied pixel by pixel.
package com.mitabex.stubs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.mitabex.ebookengine.ActiveAreaAction;
import com.mitabex.ebookengine.PageAgent;
import com.mitabex.ebookengine.TocItem;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.nativeiface.NativeIface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

@Implements(NativeIface.class)
public class ShadowNativeIface {
	private static final String TAG = "ShadowNativeIface";
	private static final List<String> TEXT_TAGS = Arrays.asList("p", "v", "subtitle", "text-author", "td");

	private static class Para {
		String text;       // null for a picture
		String href;       // picture: binary id
		byte[] image;      // picture: encoded bytes
		String caption;
		int[] pixels;
		int imgW, imgH;
	}

	/** One text line or one picture on a page, in content coordinates. */
	private static class Line {
		int para, x, y, w, h;
		String text;
	}

	private static class Book {
		String dbPath, name;
		final List<Para> paras = new ArrayList<Para>();
		final List<int[]> toc = new ArrayList<int[]>();       // level, paragraph
		final List<String> tocTitles = new ArrayList<String>();
		final List<List<Line>> pages = new ArrayList<List<Line>>();
		int viewW, viewH, horPad, vertPad, charW, lineH, band;
		long configId;
	}

	private static volatile Book book;
	private static volatile int progress;
	private static final LinkedList<Integer> ordered = new LinkedList<Integer>();

	@Implementation
	protected static boolean InitEngine(String filepath) {
		return new File(filepath).isDirectory();
	}

	@Implementation
	protected static boolean isKnown(String filename) {
		return filename.toLowerCase().endsWith(".fb2");
	}

	@Implementation
	protected static void ResetProgress() {
		progress = 0;
	}

	@Implementation
	protected static int Progress() {
		return progress;
	}

	/** bookid is the path of the book's database (see NativeRenderer). */
	@Implementation
	protected static boolean Parse(String filepath, String bookid, PageAgent pageAgent, int globalAlpha,
			int viewWidth, int viewHeight, String fontFamilyFilename, boolean enableHyphenation,
			boolean enableBukvica, boolean enableFullImage, int orientation, int horPadding, int vertPadding,
			int currentPos, int overallPos, int fontSize, int interval, int density, long fingerprint,
			boolean alwaysBold, String cachePath, String userDataPath) {
		// Only the view size, paddings, font size, interval and density shape this stub's layout.
		// The font file name and bold flag only name the stored configuration. globalAlpha, the
		// hyphenation, bukvica, full-image and orientation flags, both positions, the fingerprint
		// and both paths are not read.
		try {
			Book b = read(filepath);
			b.dbPath = bookid;
			pageAgent.throwIfCancelled();
			progress = 10;

			// No font is measured: every character takes a fixed cell half the font's pixel size
			// wide. For example, fontSize 20 at density 150 gives 30 px, so cells are 15 px wide;
			// with interval 12, lines are 36 px high and hold 22 px bands.
			int fontPx = Math.max(4, fontSize * density / 100);
			b.viewW = viewWidth;
			b.viewH = viewHeight;
			b.horPad = horPadding;
			b.vertPad = vertPadding;
			b.charW = Math.max(2, fontPx / 2);
			b.lineH = Math.max(2, fontPx * interval / 10);
			b.band = Math.max(1, Math.min(fontPx, b.lineH) * 3 / 4);
			book = b;
			layout(b, pageAgent, viewWidth - 2 * horPadding, viewHeight - 2 * vertPadding, density);
			if (b.pages.isEmpty())
				return false;

			String config = viewWidth + "x" + viewHeight + " pad " + horPadding + "," + vertPadding + " font "
					+ fontFamilyFilename + " " + fontSize + (alwaysBold ? " bold" : "") + " interval " + interval
					+ " density " + density;
			store(b, config);
			deliver(pageAgent, b, b.pages.size());
			return true;
		} catch (CancellationException e) {
			return false;
		} catch (Exception e) {
			Log.e(TAG, "Parse " + filepath, e);
			return false;
		} finally {
			synchronized (ordered) {
				ordered.clear();
			}
			progress = 100;
		}
	}

	private static Book read(String filepath) throws Exception {
		Book b = new Book();
		Map<String, byte[]> binaries = new HashMap<String, byte[]>();
		InputStream in = FileFactory.create(filepath).getInputStream();
		try {
			XmlPullParser x = Xml.newPullParser();
			x.setInput(in, null);
			StringBuilder text = null, title = null, bin = null, bookTitle = null;
			String binId = null, lastTitle = null;
			boolean inBody = false;
			int level = 0, titleStart = 0;
			for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
				String n = x.getName();
				if (e == XmlPullParser.START_TAG) {
					if (n.equals("body")) {
						inBody = attr(x, "name") == null;    // named bodies hold notes
					} else if (n.equals("book-title")) {
						bookTitle = new StringBuilder();
					} else if (n.equals("binary")) {
						binId = attr(x, "id");
						bin = new StringBuilder();
					} else if (!inBody) {
						continue;
					} else if (n.equals("section")) {
						level++;
					} else if (n.equals("title")) {
						titleStart = b.paras.size();
						title = new StringBuilder();
					} else if (TEXT_TAGS.contains(n)) {
						text = new StringBuilder();
					} else if (n.equals("empty-line")) {
						addText(b, "");
					} else if (n.equals("image")) {
						if (text != null) {
							addText(b, text.toString());
							text = new StringBuilder();
						}
						Para p = new Para();
						String href = attr(x, "href");
						p.href = href == null ? null : href.replaceFirst("^#", "");
						p.caption = attr(x, "title") != null ? attr(x, "title") : lastTitle;
						b.paras.add(p);
					}
				} else if (e == XmlPullParser.TEXT) {
					if (bin != null)
						bin.append(x.getText());
					else if (text != null)
						text.append(x.getText());
					else if (bookTitle != null)
						bookTitle.append(x.getText());
				} else if (e == XmlPullParser.END_TAG) {
					if (n.equals("binary")) {
						binaries.put(binId, Base64.decode(bin.toString().replaceAll("\\s", ""), Base64.DEFAULT));
						bin = null;
					} else if (n.equals("book-title")) {
						b.name = bookTitle.toString().trim();
						bookTitle = null;
					} else if (!inBody) {
						continue;
					} else if (n.equals("body")) {
						inBody = false;
					} else if (TEXT_TAGS.contains(n) && text != null) {
						String t = addText(b, text.toString());
						if (title != null)
							title.append(' ').append(t);
						text = null;
					} else if (n.equals("title") && title != null) {
						lastTitle = title.toString().trim();
						b.toc.add(new int[] { level, titleStart });
						b.tocTitles.add(lastTitle);
						title = null;
					} else if (n.equals("section")) {
						level--;
					}
				}
			}
		} finally {
			in.close();
		}
		for (Para p : b.paras) {
			if (p.text != null || (p.image = binaries.get(p.href)) == null)
				continue;
			Bitmap bmp = BitmapFactory.decodeByteArray(p.image, 0, p.image.length);
			if (bmp == null)
				continue;
			p.imgW = bmp.getWidth();
			p.imgH = bmp.getHeight();
			p.pixels = new int[p.imgW * p.imgH];
			bmp.getPixels(p.pixels, 0, p.imgW, 0, 0, p.imgW, p.imgH);
		}
		return b;
	}

	private static String attr(XmlPullParser x, String name) {
		for (int i = 0; i < x.getAttributeCount(); i++) {
			String a = x.getAttributeName(i);
			if (a.equals(name) || a.endsWith(":" + name))
				return x.getAttributeValue(i);
		}
		return null;
	}

	private static String addText(Book b, String raw) {
		Para p = new Para();
		p.text = raw.replaceAll("\\s+", " ").trim();
		b.paras.add(p);
		return p.text;
	}

	/** Greedy word wrap in fixed-width cells; a picture keeps its size times density, shrunk to fit. */
	private static void layout(Book b, PageAgent agent, int width, int height, int density) {
		int cols = Math.max(1, width / b.charW);
		List<Line> page = new ArrayList<Line>();
		int y = 0;
		for (int i = 0; i < b.paras.size(); i++) {
			Para p = b.paras.get(i);
			List<Line> lines = new ArrayList<Line>();
			if (p.text != null) {
				for (String s : wrap(p.text, cols)) {
					Line l = new Line();
					l.text = s;
					l.h = b.lineH;
					lines.add(l);
				}
			} else if (p.pixels != null) {
				Line l = new Line();
				l.w = Math.max(1, p.imgW * density / 100);
				l.h = Math.max(1, p.imgH * density / 100);
				if (l.w > width) {
					l.h = Math.max(1, l.h * width / l.w);
					l.w = width;
				}
				if (l.h > height) {
					l.w = Math.max(1, l.w * height / l.h);
					l.h = height;
				}
				l.x = Math.max(0, (width - l.w) / 2);
				lines.add(l);
			}
			for (Line l : lines) {
				if (y + l.h > height && !page.isEmpty()) {
					page = new ArrayList<Line>();
					y = 0;
				}
				if (page.isEmpty()) {
					synchronized (b) {
						b.pages.add(page);
					}
				}
				l.para = i;
				l.y = y;
				y += l.h;
				synchronized (b) {
					page.add(l);
				}
			}
			deliver(agent, b, b.pages.size() - 1);
			agent.throwIfCancelled();
			progress = 10 + 80 * (i + 1) / b.paras.size();
		}
	}

	private static List<String> wrap(String text, int cols) {
		List<String> out = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			if (line.length() > 0 && line.length() + 1 + word.length() > cols) {
				out.add(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			while (line.length() > cols) {
				out.add(line.substring(0, cols));
				line.delete(0, cols);
			}
		}
		if (line.length() > 0 || out.isEmpty())
			out.add(line.toString());
		return out;
	}

	/** Hands the pages ordered so far that are laid out (below ready) to the agent. */
	private static void deliver(PageAgent agent, Book b, int ready) {
		while (true) {
			Integer page = null;
			synchronized (ordered) {
				for (Iterator<Integer> it = ordered.iterator(); it.hasNext() && page == null;) {
					int p = it.next();
					if (p < ready) {
						page = p;
						it.remove();
					}
				}
			}
			if (page == null)
				return;
			agent.putReadyPage(page, b.viewW, b.viewH);
		}
	}

	@Implementation
	protected static void orderPage(int i) {
		synchronized (ordered) {
			if (!ordered.contains(i))
				ordered.add(i);
		}
	}

	/**
	 * The layout of each configuration is kept (first paragraph of every page), so a position saved
	 * under another configuration can be translated.
	 */
	private static void store(Book b, String config) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(b.dbPath, null);
		try {
			db.beginTransaction();
			db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS config (id INTEGER PRIMARY KEY, layout TEXT UNIQUE, pages INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS page (config_id INTEGER, page INTEGER, paragraph INTEGER, PRIMARY KEY (config_id, page))");
			db.execSQL("CREATE TABLE IF NOT EXISTS book (id INTEGER PRIMARY KEY, name TEXT, current_pos INTEGER, config_id INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY, config_id INTEGER, page INTEGER, name TEXT)");
			db.execSQL("INSERT OR IGNORE INTO config (layout) VALUES (?)", new Object[] { config });
			b.configId = longQuery(db, "SELECT id FROM config WHERE layout = ?", config);
			String id = String.valueOf(b.configId);
			db.execSQL("UPDATE config SET pages = ? WHERE id = ?", new Object[] { b.pages.size(), id });
			db.execSQL("DELETE FROM page WHERE config_id = ?", new Object[] { id });
			for (int i = 0; i < b.pages.size(); i++)
				db.execSQL("INSERT INTO page (config_id, page, paragraph) VALUES (?, ?, ?)",
						new Object[] { id, i, b.pages.get(i).get(0).para });
			db.execSQL("INSERT OR IGNORE INTO book (id, name, current_pos, config_id) VALUES (1, ?, 0, ?)",
					new Object[] { b.name, id });
			db.execSQL("UPDATE book SET name = ? WHERE id = 1", new Object[] { b.name });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	private static long longQuery(SQLiteDatabase db, String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	@Implementation
	protected static int PagesCount() {
		Book b = book;
		return b == null ? 0 : b.pages.size();
	}

	/** The engine keeps the laid-out book for drawing; the database is opened per call. */
	@Implementation
	protected static void CloseBook() {
	}

	@Implementation
	protected static int Draw(Bitmap pageBytes, int globalAlpha, int page, int nightMode) {
		Book b = book;
		if (b == null || page < 0)
			return 0;
		List<Line> lines;
		synchronized (b) {
			if (page >= b.pages.size())
				return 0;
			lines = new ArrayList<Line>(b.pages.get(page));
		}
		int bottom = 0;
		for (Line l : lines) {
			int top = b.vertPad + l.y;
			if (l.text != null) {
				int[] cell = new int[(b.charW - 1) * b.band];
				for (int k = 0; k < l.text.length(); k++) {
					char c = l.text.charAt(k);
					if (c == ' ')
						continue;
					Arrays.fill(cell, glyphColor(nightMode != 0 ? ~c : c));
					put(pageBytes, cell, b.charW - 1, b.band, b.horPad + k * b.charW, top + (b.lineH - b.band) / 2);
				}
			} else {
				Para p = b.paras.get(l.para);
				int[] px = new int[l.w * l.h];
				for (int yy = 0; yy < l.h; yy++)
					for (int xx = 0; xx < l.w; xx++)
						px[yy * l.w + xx] = p.pixels[(yy * p.imgH / l.h) * p.imgW + xx * p.imgW / l.w];
				put(pageBytes, px, l.w, l.h, b.horPad + l.x, top);
			}
			bottom = top + l.h;
		}
		return bottom + b.vertPad;
	}

	/** The colour a 5-6-5 value expands to, so it comes back the same from an RGB_565 bitmap however it is rounded. */
	private static int glyphColor(int code) {
		int r = (code >> 11) & 31, g = (code >> 5) & 63, b = code & 31;
		return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
	}

	private static void put(Bitmap bmp, int[] px, int w, int h, int x, int y) {
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(bmp.getWidth(), x + w), y1 = Math.min(bmp.getHeight(), y + h);
		if (x1 > x0 && y1 > y0)
			bmp.setPixels(px, (y0 - y) * w + (x0 - x), w, x0, y0, x1 - x0, y1 - y0);
	}

	@Implementation
	protected static void SetCurrentPage(int pageId) {
		Book b = book;
		if (b == null)
			return;
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(b.dbPath, null);
		try {
			db.execSQL("UPDATE book SET current_pos = ?, config_id = ? WHERE id = 1", new Object[] { pageId, b.configId });
		} finally {
			db.close();
		}
	}

	@Implementation
	protected static void GetBookInfo(String filepath, HashMap<String, String> info) {
		if (!new File(filepath).exists())
			return;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(filepath, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT b.id, b.name, b.current_pos, c.pages, b.config_id FROM book b "
					+ "LEFT JOIN config c ON c.id = b.config_id", null);
			if (c.moveToFirst()) {
				info.put("id", c.getString(0));
				if (!c.isNull(1))
					info.put("name", c.getString(1));
				info.put("current_pos", c.getString(2));
				if (!c.isNull(3))
					info.put("overall_pos", c.getString(3));
				info.put("config_id", c.getString(4));
			}
			c.close();
		} catch (RuntimeException e) {
			Log.e(TAG, "GetBookInfo " + filepath, e);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** A number read from the database at path, or -1. */
	private static long longQuery(String path, String sql, String... args) {
		if (path == null || !new File(path).exists())
			return -1;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			return longQuery(db, sql, args);
		} catch (RuntimeException e) {
			Log.e(TAG, sql, e);
			return -1;
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Implementation
	protected static int GetBookmarksCount(String filepath) {
		// No code here writes the bookmark table, so the count stays 0 unless the database got
		// bookmarks some other way. A missing file also gives 0, because the -1 from longQuery is
		// raised to 0.
		return (int) Math.max(0, longQuery(filepath, "SELECT COUNT(*) FROM bookmark"));
	}

	@Implementation
	protected static boolean IsPageBookmarked(int page) {
		Book b = book;
		return b != null && longQuery(b.dbPath, "SELECT COUNT(*) FROM bookmark WHERE config_id = ? AND page = ?",
				String.valueOf(b.configId), String.valueOf(page)) > 0;
	}

	/** Paragraph (0-based) of the first line on the page. */
	@Implementation
	protected static long ParagraphFromPage(int page) {
		Book b = book;
		if (b == null || b.pages.isEmpty())
			return 0;
		return b.pages.get(Math.max(0, Math.min(page, b.pages.size() - 1))).get(0).para;
	}

	/** Callers pass a paragraph number one above ParagraphFromPage's; the page where it starts. */
	@Implementation
	protected static int PageFromParagraph(long paragraph) {
		Book b = book;
		return b == null ? 0 : pageOf(b, paragraph - 1);
	}

	private static int pageOf(Book b, long para) {
		int page = 0;
		for (int i = 0; i < b.pages.size(); i++) {
			List<Line> lines = b.pages.get(i);
			if (lines.get(0).para > para)
				break;
			page = i;
			if (lines.get(lines.size() - 1).para >= para)
				break;
		}
		return page;
	}

	/**
	 * page was saved under the configuration stored with the book's position; its first paragraph
	 * gives the page in the current layout.
	 */
	@Implementation
	protected static int translatePageToCurrentConfig(int page, long paragraphId) {
		Book b = book;
		if (b == null)
			return -1;
		long saved = longQuery(b.dbPath, "SELECT config_id FROM book WHERE id = 1");
		if (saved == b.configId)
			return Math.min(page, b.pages.size() - 1);
		long para = longQuery(b.dbPath, "SELECT paragraph FROM page WHERE config_id = ? AND page = ?",
				String.valueOf(saved), String.valueOf(page));
		return para < 0 ? -1 : pageOf(b, para);
	}

	@Implementation
	protected static int GetTocCount() {
		Book b = book;
		return b == null ? 0 : b.toc.size();
	}

	@Implementation
	protected static void GetTocItem(int i, TocItem item_out) {
		Book b = book;
		int[] t = b.toc.get(i);
		item_out.SetTocItem(t[0], b.tocTitles.get(i), t[1], pageOf(b, t[1]));
	}

	/** A tap within tolerance of a picture on the page yields that picture. */
	@Implementation
	protected static int findActiveArea(int page, int px, int py, int width, HashMap<String, Object> out) {
		Book b = book;
		if (b != null && page >= 0 && page < b.pages.size()) {
			for (Line l : b.pages.get(page)) {
				if (l.text == null && px >= l.x - width && px <= l.x + l.w + width && py >= l.y - width
						&& py <= l.y + l.h + width) {
					Para p = b.paras.get(l.para);
					out.put(ActiveAreaAction.PARAM_PARAGRAPH_IMAGE, p.image);
					out.put(ActiveAreaAction.PARAM_PARAGRAPH_TITLE, p.caption);
					return ActiveAreaAction.Type.IMAGE_PARAGRAPH.ordinal();
				}
			}
		}
		return ActiveAreaAction.Type.NONE.ordinal();
	}
}
