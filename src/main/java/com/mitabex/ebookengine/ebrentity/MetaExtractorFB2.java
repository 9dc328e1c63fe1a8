/*
 * Reads book metadata out of an FB2 XML file with a pull parser and returns it as an ItemData map.
 * extract opens the file and walks down from the FictionBook root into description and title-info.
 * There it stores the title, date, languages, numbered genres, authors and translators, and it
 * also scans binary elements for the cover image. The coverpage image link sets an instance field,
 * so a binary is taken as the cover only if its id matches a link read earlier in the stream. Each
 * read method starts on its start tag and returns on its matching end tag, and unknown elements
 * are skipped whole. After parsing, a tree book gets its title and cover from the tree.
 */
package com.mitabex.ebookengine.ebrentity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MetaExtractorFB2 extends MetaExtractorBase {

    private static final String LOG_TAG = "MetaExtractorFB2";

    private static final String FB2_TAG_FICTION_BOOK = "FictionBook";
    private static final String FB2_TAG_DESCRIPTION = "description";
    private static final String FB2_TAG_TITLE_INFO = "title-info";
    private static final String FB2_TAG_GENRE = "genre";
    private static final String FB2_TAG_AUTHOR = "author";
    private static final String FB2_TAG_TRANSLATOR = "translator";
    private static final String FB2_TAG_FIRST_NAME = "first-name";
    private static final String FB2_TAG_MIDDLE_NAME = "middle-name";
    private static final String FB2_TAG_LAST_NAME = "last-name";
    private static final String FB2_TAG_BOOK_TITLE = "book-title";
    private static final String FB2_TAG_DATE = "date";
    private static final String FB2_TAG_LANG = "lang";
    private static final String FB2_TAG_SRC_LANG = "src-lang";
    private static final String FB2_TAG_COVER_PAGE = "coverpage";
    private static final String FB2_TAG_IMAGE = "image";
    private static final String FB2_TAG_BINARY = "binary";

    private static final String FB2_XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";
    private static final String FB2_ATTR_HREF = "href";
    private static final String FB2_ATTR_ID = "id";

    /**
     * Next suffix for book_authorN keys; it starts at 1, so the first author is stored as
     * book_author1. The translator and genre counters below work the same way.
     */
    private int m_authorCount = 1;
    private int m_translatorCount = 1;
    private int m_genreCount = 1;

    /**
     * Cover id taken from the coverpage image href with any leading '#' removed, so "#cover.jpg"
     * becomes "cover.jpg"; it stays null until a coverpage image is read.
     */
    private String m_coverPageId = null;
    /**
     * Set once a matching binary has been decoded, so later binaries with the same id are skipped.
     */
    private boolean m_coverPageFound = false;

    public MetaExtractorFB2(eFile file) {
        super(file);
    }

    @Override
    public ItemData extract() {
        ItemData meta = new ItemData();
        InputStream in = null;
        try {
            in = new BufferedInputStream(this.getFile().getInputStream());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // With namespace processing on, getName returns local names and the xlink href can be
            // looked up by namespace URI.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);
            // Moves past the prolog and whitespace onto the root start tag, which readFictionBook
            // requires.
            parser.nextTag();
            this.readFictionBook(parser, meta);
        } catch (IOException e) {
            // read errors are ignored, whatever was parsed so far is kept
        } catch (XmlPullParserException e) {
            // Malformed XML is logged and whatever meta was filled before the error is still
            // returned.
            Log_debug.e(LOG_TAG, "Failed extracting meta:", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                    // do nothing;
                }
            }
        }
        try {
            // For a tree book the FB2 title becomes the chapter and the tree's name becomes the title
            if (Tree.isTreeBook(this.getFile().toFile())) {
                Tree tree = Tree.getInstance(this.getFile().toFile());
                if (tree != null) {
                    meta.put("book_chapter", meta.get("book_title"));
                    meta.put("book_title", tree.getName());
                    // The cover comes from the tree's drawable resource, re-encoded as PNG at
                    // quality 100, and is passed to putCoverToMeta as both the bitmap and the
                    // bytes.
                    Bitmap b = BitmapFactory.decodeResource(TheApp.getStaticApplicationContext().getResources(), tree.getCoverResId());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    this.putCoverToMeta(b, byteArray, meta);
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures in the tree step are printed, and the meta from the FB2 parse is
            // still returned.
            e.printStackTrace();
        }
        return meta;
    }

    /**
     * Loops over the direct children of the root. Each child reader consumes its element through
     * the end tag, so the next END_TAG this loop sees is the root's own.
     */
    private void readFictionBook(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_FICTION_BOOK);
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_DESCRIPTION)) {
                this.readDescription(parser, meta);
            } else if (tagName.equals(FB2_TAG_BINARY)) {
                // Each binary is checked against the cover id read so far, so a binary that comes
                // before the description is never matched.
                this.readCoverPage(parser, meta);
            } else {
                this.skip(parser);
            }
        }
    }

    private void readDescription(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_DESCRIPTION);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_TITLE_INFO)) {
                this.readTitleInfo(parser, meta);
            } else {
                this.skip(parser);
            }
        }
    }

    /**
     * Records the href of the image inside coverpage; if there are several images, the last one's
     * href wins. Every child, matched or not, is skipped to its end tag so that the loop ends on
     * coverpage's end.
     */
    private void readCoverPageId(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_COVER_PAGE);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_IMAGE)) {
                this.m_coverPageId = parser.getAttributeValue(FB2_XLINK_NAMESPACE, FB2_ATTR_HREF);
                if (!TextUtils.isEmpty(this.m_coverPageId) && this.m_coverPageId.charAt(0) == '#') {
                    this.m_coverPageId = this.m_coverPageId.substring(1);
                }
            }
            this.skip(parser);
        }
    }

    /**
     * Decodes the base64 body of the binary whose id matches the cover id and hands the bytes to
     * saveCovers; any other binary is skipped unread.
     */
    private void readCoverPage(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_BINARY);
        // The id attribute has no namespace prefix, so it is looked up with a null namespace.
        String coverId = parser.getAttributeValue(null, FB2_ATTR_ID);
        if (!this.m_coverPageFound && this.m_coverPageId != null && this.m_coverPageId.equals(coverId)) {
            String coverData = this.fetchSimpleTagText(parser, FB2_TAG_BINARY);
            byte[] coverBytes;
            try {
                // Malformed base64 throws IllegalArgumentException; it is logged and no cover is
                // stored.
                coverBytes = Base64.decode(coverData, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                Log_debug.e(LOG_TAG, "Failed decoding cover:", e);
                return;
            }
            this.saveCovers(coverBytes, meta);
            this.m_coverPageFound = true;
        } else {
            this.skip(parser);
        }
        parser.require(XmlPullParser.END_TAG, null, FB2_TAG_BINARY);
    }

    /**
     * Maps each known title-info child to a meta key. Genre keys get a running suffix, so the
     * second genre goes under book_genre2. A repeated book-title, date or lang overwrites the
     * earlier value.
     */
    private void readTitleInfo(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_TITLE_INFO);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_GENRE)) {
                this.readSimpleTag(parser, tagName, "book_genre" + m_genreCount++, meta);
            } else if (tagName.equals(FB2_TAG_BOOK_TITLE)) {
                this.readSimpleTag(parser, tagName, "book_title", meta);
            } else if (tagName.equals(FB2_TAG_DATE)) {
                this.readSimpleTag(parser, tagName, "book_date", meta);
            } else if (tagName.equals(FB2_TAG_LANG)) {
                this.readSimpleTag(parser, tagName, "book_lang", meta);
            } else if (tagName.equals(FB2_TAG_SRC_LANG)) {
                this.readSimpleTag(parser, tagName, "book_src_lang", meta);
            } else if (tagName.equals(FB2_TAG_AUTHOR)) {
                this.readAuthor(parser, meta);
            } else if (tagName.equals(FB2_TAG_TRANSLATOR)) {
                this.readTranslator(parser, meta);
            } else if (tagName.equals(FB2_TAG_COVER_PAGE)) {
                this.readCoverPageId(parser, meta);
            } else {
                this.skip(parser);
            }
        }
    }

    /**
     * Gathers the name parts of one author element and stores them joined under the next
     * book_authorN key.
     */
    private void readAuthor(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_AUTHOR);
        // Collect and assemble author info
        String firstName = null;
        String middleName = null;
        String lastName = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_FIRST_NAME)) {
                firstName = this.fetchSimpleTagText(parser, tagName);
            } else if (tagName.equals(FB2_TAG_MIDDLE_NAME)) {
                middleName = this.fetchSimpleTagText(parser, tagName);
            } else if (tagName.equals(FB2_TAG_LAST_NAME)) {
                lastName = this.fetchSimpleTagText(parser, tagName);
            } else {
                this.skip(parser);
            }
        }

        // Missing parts are left out rather than joined as empty, so first-name John with
        // last-name Doe gives "John Doe". An author with no name parts is stored as an empty
        // string.
        List<String> authorName = new ArrayList<String>(3);
        if (firstName != null) authorName.add(firstName);
        if (middleName != null) authorName.add(middleName);
        if (lastName != null) authorName.add(lastName);

        // Each author takes the next number, even when the joined name is empty.
        meta.put("book_author" + this.m_authorCount++, TextUtils.join(" ", authorName).trim());
    }

    /**
     * Assembles the name the same way as readAuthor, but writes to book_translatorN keys.
     */
    private void readTranslator(XmlPullParser parser, ItemData meta) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, FB2_TAG_TRANSLATOR);
        // Collect and assemble translator info
        String firstName = null;
        String middleName = null;
        String lastName = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            if (tagName.equals(FB2_TAG_FIRST_NAME)) {
                firstName = this.fetchSimpleTagText(parser, tagName);
            } else if (tagName.equals(FB2_TAG_MIDDLE_NAME)) {
                middleName = this.fetchSimpleTagText(parser, tagName);
            } else if (tagName.equals(FB2_TAG_LAST_NAME)) {
                lastName = this.fetchSimpleTagText(parser, tagName);
            } else {
                this.skip(parser);
            }
        }

        List<String> translatorName = new ArrayList<String>();
        if (firstName != null) translatorName.add(firstName);
        if (middleName != null) translatorName.add(middleName);
        if (lastName != null) translatorName.add(lastName);

        meta.put("book_translator" + this.m_translatorCount++, TextUtils.join(" ", translatorName).trim());
    }


    /**
     * An empty element stores an empty string under the key, not null.
     */
    private void readSimpleTag(XmlPullParser parser, String tag, String key, ItemData meta) throws XmlPullParserException, IOException {
        String value = this.fetchSimpleTagText(parser, tag);
        meta.put(key, value);
    }

    /**
     * require with a null namespace matches the tag in any namespace. Both checks throw
     * XmlPullParserException if the parser is not on the expected start tag and end tag.
     */
    private String fetchSimpleTagText(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String result = this.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return result;
    }

    /**
     * Consumes the current element and all its descendants by counting depth, and leaves the
     * parser on the element's end tag. For <a><b/></a>, depth starts at 1, <b> makes it 2, </b>
     * makes it 1 and </a> makes it 0, which stops the loop.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // There is no element to skip unless the parser stands on a start tag.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the text right after a start tag and advances to the next tag. For an empty element
     * the first next() already lands on the end tag, so "" is returned.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
