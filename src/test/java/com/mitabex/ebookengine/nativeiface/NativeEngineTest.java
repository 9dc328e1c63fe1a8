package com.mitabex.ebookengine.nativeiface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.mitabex.ebookengine.ActiveAreaAction;
import com.mitabex.ebookengine.ActiveAreaActionFactory;
import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EBook;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.PageAgent;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.FileFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the shipped first chapter through EBook/NativeRenderer, with the engine stand-in, and
 * checks the pages against the chapter's own FB2 text.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
	private static final int WIDTH = 360, HEIGHT = 640;

	private final List<String> paragraphs = new ArrayList<String>();
	private byte[] picture;

	@Test
	public void readsShippedChapter() throws Exception {
		// The app unpacks its book into files/book on start; the reader opens the FB2 inside a zip.
		String chapter = FileFactory.create(new File(TheApp.getInstance().getFilesDir(), "book/ch1.zip")).getAlias().getAbsolutePath();
		assertTrue(chapter, chapter.endsWith("ch1.zip/ch1.fb2"));
		assertTrue(EBook.isKnown(chapter));
		readChapter(chapter);
		String text = String.join(" ", paragraphs).replaceAll(" +", " ");
		int pictureColor = BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(0, 0);

		HistoryItem item = new HistoryItem(chapter);
		PageAgent agent = new PageAgent(false);
		EBook book = EBook.load(WIDTH, HEIGHT, item, agent, false, null, null, null);
		assertNotNull(book);
		agent.setEBook(book);

		// Page count: the pages together show the whole chapter, in order, and none is empty.
		int count = book.getPagesCount();
		assertTrue(count > 1);
		List<List<String>> pages = new ArrayList<List<String>>();
		StringBuilder shown = new StringBuilder();
		for (int p = 0; p < count; p++) {
			List<String> lines = drawnLines(agent.orderPage(p), book.getHorPadding(), pictureColor);
			assertTrue("page " + p, !lines.isEmpty());
			pages.add(lines);
			for (String line : lines)
				shown.append(shown.length() > 0 ? " " : "").append(line);
			// A page's first line belongs to the paragraph the engine reports for it.
			String para = paragraphs.get((int) book.getParagraphByPage(p));
			assertTrue("page " + p + ": " + lines.get(0), para.contains(lines.get(0)));
		}
		assertEquals(text, shown.toString());
		assertEquals(paragraphs.get(0), pages.get(0).get(0));
		assertEquals(String.valueOf(count), EBook.getBookInfo(chapter).get("overall_pos"));

		// The picture: find it on its page and tap it (content coordinates, as EBookView passes).
		int[] spot = null;
		int picturePage = -1;
		for (int p = 0; p < count && spot == null; p++) {
			spot = find(agent.orderPage(p), pictureColor);
			picturePage = p;
		}
		assertNotNull(spot);
		Tap tap = new Tap();
		agent.checkForActiveArea(picturePage, spot[0] - book.getHorPadding(), spot[1] - book.getVertPadding(), 10, tap, null);
		assertEquals(ActiveAreaAction.Type.IMAGE_PARAGRAPH, tap.type);
		assertArrayEquals(picture, (byte[]) tap.params.get("paragraph_image"));
		assertEquals(paragraphs.get(0), tap.params.get("paragraph_title"));  // the section title
		agent.checkForActiveArea(0, 5, 5, 10, tap, null);
		assertEquals(ActiveAreaAction.Type.NONE, tap.type);

		// The position is kept across a reopen.
		String secondPagePara = paragraphs.get((int) book.getParagraphByPage(1));
		book.setCurrentPage(1, count);
		book.close();
		HistoryItem again = new HistoryItem(chapter);
		assertEquals(1, again.getCurrentPos());
		PageAgent agent2 = new PageAgent(false);
		EBook reopened = EBook.load(WIDTH, HEIGHT, again, agent2, false, null, null, null);
		agent2.setEBook(reopened);
		int page = reopened.translatePageToCurrentConfig(again.getCurrentPos(), again.getId());
		assertEquals(1, page);
		assertEquals(pages.get(1), drawnLines(agent2.orderPage(page), reopened.getHorPadding(), pictureColor));

		// With a larger font the chapter takes more pages and the saved page moves to where the
		// paragraph it began with now starts.
		BookViewSettings settings = new BookViewSettings();
		settings.setFontSize(settings.getFontSize() * 3 / 2);
		PageAgent agent3 = new PageAgent(false);
		EBook larger = EBook.load(WIDTH, HEIGHT, new HistoryItem(chapter), agent3, false, null, null, null);
		agent3.setEBook(larger);
		assertTrue(larger.getPagesCount() > count);
		page = larger.translatePageToCurrentConfig(1, again.getId());
		boolean starts = false;
		for (String line : drawnLines(agent3.orderPage(page), larger.getHorPadding(), pictureColor))
			starts |= !line.isEmpty() && secondPagePara.startsWith(line);
		assertTrue(starts);
	}

	/** The chapter's paragraphs (title first, a picture as an empty one) and its picture, read straight from the FB2. */
	private void readChapter(String chapter) throws Exception {
		InputStream in = FileFactory.create(chapter).getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		String fb2 = out.toString("UTF-8");
		// The engine numbers a picture among the paragraphs; it has no text here.
		Matcher m = Pattern.compile("<p>(.*?)</p>|<image[^>]*>", Pattern.DOTALL).matcher(fb2);
		while (m.find())
			paragraphs.add(m.group(1) == null ? "" : m.group(1).replaceAll("<[^>]+>", "").replaceAll("\\s+", " ").trim());
		m = Pattern.compile("<binary[^>]*>([^<]*)</binary>").matcher(fb2);
		assertTrue(m.find());
		picture = Base64.decode(m.group(1), Base64.DEFAULT);
	}

	/**
	 * The text lines drawn on a page: the engine paints each character as a cell whose RGB 5-6-5
	 * bits hold its code, with one blank column after it; an empty cell is a space.
	 */
	private static List<String> drawnLines(Bitmap page, int left, int pictureColor) {
		List<String> lines = new ArrayList<String>();
		int bg = page.getPixel(0, 0);
		for (int y = 0; y < page.getHeight(); y++) {
			int end = y;
			boolean hasPicture = false;
			while (end < page.getHeight() && !rowIs(page, end, bg)) {
				hasPicture |= find(page, pictureColor, end);
				end++;
			}
			if (end == y || hasPicture) {
				y = end;
				continue;
			}
			int mid = (y + end) / 2, run = left;
			while (page.getPixel(run, mid) != bg)
				run++;
			int cell = run - left + 1;
			StringBuilder line = new StringBuilder();
			for (int x = left; x + cell - 1 <= page.getWidth(); x += cell) {
				int c = page.getPixel(x, mid);
				line.append(c == bg ? ' '
						: (char) ((Color.red(c) >> 3) << 11 | (Color.green(c) >> 2) << 5 | Color.blue(c) >> 3));
			}
			lines.add(line.toString().trim());
			y = end;
		}
		return lines;
	}

	private static boolean rowIs(Bitmap page, int y, int color) {
		for (int x = 0; x < page.getWidth(); x++)
			if (page.getPixel(x, y) != color)
				return false;
		return true;
	}

	private static boolean find(Bitmap page, int color, int y) {
		for (int x = 0; x < page.getWidth(); x++)
			if (page.getPixel(x, y) == color)
				return true;
		return false;
	}

	/** The middle of the area painted in color, or null. */
	private static int[] find(Bitmap page, int color) {
		int n = 0, sx = 0, sy = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if (page.getPixel(x, y) == color) {
					n++;
					sx += x;
					sy += y;
				}
		return n == 0 ? null : new int[] { sx / n, sy / n };
	}

	private static class Tap extends ActiveAreaActionFactory {
		ActiveAreaAction.Type type;
		HashMap<String, Object> params;

		@Override
		protected ActiveAreaAction create(ActiveAreaAction.Type type, HashMap<String, Object> params) {
			this.type = type;
			this.params = params;
			return null;
		}
	}
}
