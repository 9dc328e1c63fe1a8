/*
 * Reads a feed stream with the platform pull parser into a list of Entry objects, one per entry
 * element under the root feed element, sorted newest first. parse drives readFeed, which hands
 * each entry to readEntry. readEntry routes title, id, published, content and link children to
 * small readers built on readText, and skip passes over any other element along with everything
 * nested inside it. Each reader expects the parser on its start tag and leaves it on the matching
 * end tag, which lets the enclosing loops continue with next().
 */
package com.mitabex.ebookengine.online.facebook;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FacebookXmlParser {
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Closes the input stream in every case; nextTag moves to the root start tag, which readFeed
     * then requires to be feed.
     */
    public ArrayList<Entry> parse(InputStream is) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            return readFeed(parser);
        } finally {
            is.close();
        }
    }

    private ArrayList<Entry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        // Throws XmlPullParserException unless the root is feed. Each direct child named entry, in
        // any letter case, becomes one Entry; every other child subtree is skipped.
        parser.require(XmlPullParser.START_TAG, ns, "feed");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equalsIgnoreCase("entry")) {
                entries.add(readEntry(parser));
            }
            else {
                skip(parser);
            }
        } 

        // Newest first, so a caller that keeps only the leading entries keeps the latest posts.
        Collections.sort(entries, COMPARATOR);

        return entries;
    }

    // This class represents a single entry (post) in the XML feed.
    public static class Entry {
        public final String id;
        public final String title;
        public String link;
        public Date publishedDate = null;
        public String content;

        public Entry(String _id, String _title, Date _publishedDate, String _content, String _link) {
            id = _id;
            title = _title;
            link = _link;
            publishedDate = _publishedDate;
            // Non-breaking space entities become plain spaces; a missing content stays null.
            content = _content == null ? null : _content.replaceAll("&nbsp;", " ");
        }

        public Entry(String _id, String _title, String _publishedDate, String _content, String _link) {
            this(_id, _title, new Date(), _content, _link);
            // The date starts as the current time and is overwritten with the parsed published
            // value; on a ParseException the current time is kept.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault());

            try {
                publishedDate = sdf.parse(_publishedDate);
            } catch (ParseException e) {
                e.printStackTrace();
                publishedDate = new Date();
            }
        }

    }

    // Parses the contents of an entry. Title, id, published, content and link tags are handed
    // off to their respective read___ methods for processing. Otherwise, skips the tag.
    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Children may come in any order and match case-insensitively. A tag that never appears
        // leaves its value null, and a repeated tag keeps its last value.
        parser.require(XmlPullParser.START_TAG, ns, "entry");
        String id = null;
        String title = null;
        String publish = null;
        String content = null;
        String link = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("title")) {
                title = readTitle(parser);
            }
            else if (name.equalsIgnoreCase("id")) {
                id = readId(parser);
            }
            else if (name.equalsIgnoreCase("published")) {
                publish = readPublished(parser);
            }
            else if (name.equalsIgnoreCase("content")) {
                content = readContent(parser);
            }
            else if (name.equalsIgnoreCase("link")) {
                link = readLink(parser);
            }
            else {
                skip(parser);
            }
        }
        return new Entry(id, title, publish, content, link);
    }

    // Processes id tags in the feed.
    private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "id");
        String id = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "id");
        return id;
    }

    // Processes title tags in the feed.
    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    // Processes published tags in the feed.
    private String readPublished(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "published");
        String publish = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "published");
        return publish;
    }

    // Processes content tags in the feed.
    private String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "content");
        String content = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "content");
        return content;
    }

    // Processes link tags in the feed.
    private String readLink(XmlPullParser parser) {
        String link = null;
        try {
            parser.require(XmlPullParser.START_TAG, ns, "link");
            // Takes the first href attribute; parse errors below are only printed, and whatever
            // href was found is still returned.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equals("href")) {
                    link = parser.getAttributeValue(i);
                    break;
                }
            }
            // Consumes the element's body: for a self-closing link, next() returns its END_TAG at
            // once, readText yields an empty string and the require below passes.
            readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "link");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return link;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns an empty string for an element with no text; after reading text, nextTag leaves
        // the parser on the end tag that the caller requires.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips the current element and all its descendants by tracking depth; e.g. for <a><b/></a>
     * the depth goes 1, 2, 1, 0 and the parser ends on </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType()!= XmlPullParser.START_TAG) {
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
     * Orders entries by publishedDate, latest first; every Entry built by readEntry has a non-null
     * date, which this comparison needs.
     */
    protected static final Comparator<Entry> COMPARATOR = new Comparator<Entry>() {
        public int compare(Entry c1, Entry c2) {
            // date is desc (latest first)
            return c2.publishedDate.compareTo(c1.publishedDate);

        }
    };
}
