/*
 * Tests HistoryItem's text storage. flatten turns an array of items, bookmarks included, into one
 * string, and unflatten turns that string back into the array. The second test builds a stream by
 * hand: an int 1 followed by an ArrayList, Base64-encoded. It expects unflatten to return a
 * one-slot array whose slot stays null.
 */
package com.mitabex.ebookengine;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Bookmarks kept as flattened text come back whole, and stored text holding other classes is not read. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemTest {
    /**
     * Overall position is fixed at 90, so items differ only in file, position and name.
     */
    private static HistoryItem item(String file, int pos, String name) {
        HistoryItem item = new HistoryItem();
        item.setFilename(file);
        item.setCurrentPos(pos);
        item.setOverallPos(90);
        item.setName(name);
        return item;
    }

    @Test
    public void flattenedItemsComeBackWithTheirBookmarks() {
        HistoryItem book = item("/books/a.fb2", 5, "a");
        book.addBookmark(item("/books/a.fb2", 7, "mark"));
        HistoryItem[] back = HistoryItem.unflatten(HistoryItem.flatten(new HistoryItem[] {book, item("/books/b.fb2", 1, "b")}));
        assertEquals(2, back.length);
        assertEquals(book, back[0]);
        assertEquals("mark", back[0].getBookmarks()[0].getName());
        // Compares the whole bookmark, not just its name.
        assertEquals(book.getBookmarks()[0], back[0].getBookmarks()[0]);
        assertEquals("/books/b.fb2", back[1].getFilename());
    }

    @Test
    public void storedTextHoldingAnotherClassIsNotRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeInt(1);
            out.writeObject(new ArrayList<String>());
        }
        // new HistoryItem[1] holds one null, so the list in the stream must not be placed in the
        // result.
        assertArrayEquals(new HistoryItem[1], HistoryItem.unflatten(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)));
    }
}
