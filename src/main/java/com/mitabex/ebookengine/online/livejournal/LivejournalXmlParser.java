/*
 * Parses an Atom-style XML stream into a list of Entry objects, sorted newest first. parse sets up
 * a pull parser without namespace processing, moves to the root tag and hands it to readFeed.
 * readFeed collects each entry element through readEntry and passes any other element to skip,
 * which consumes its whole subtree. readText takes the single text node of a leaf element. Entry
 * turns the published timestamp into a Date and falls back to the time of construction when it
 * does not parse; parse closes the input stream whether or not parsing succeeds.
 */
package com.mitabex.ebookengine.online.livejournal;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a LiveJournal Atom feed: each feed/entry gives id, title, published and content.
 */
public class LivejournalXmlParser {
    /**
     * With namespace processing off, a null namespace makes require compare only the event type
     * and tag name.
     */
    private static final String ns = null;

    public static class Entry {
        public final String id;
        public final String title;
        public String content;
        public Date publishedDate = null;

        public Entry(String id, String title, String published, String content) {
            this.id = id;
            this.title = title;
            // Literal "&nbsp;" sequences in the text become plain spaces; content is never null
            // here because readEntry starts every field as "".
            this.content = content.replaceAll("&nbsp;", " ");
            // The current time is the fallback, so publishedDate stays non-null even when parsing
            // fails, which COMPARATOR depends on.
            this.publishedDate = new Date();

            // Only UTC times ending in a literal Z match, e.g. "2014-03-01T12:00:00Z". An offset
            // such as "+04:00", or the empty string from an entry without published, throws
            // ParseException and keeps the fallback.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Calendar date = Calendar.getInstance();
                date.setTime(format.parse(published));
                this.publishedDate = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Skips the prolog and whitespace to the first start tag, so readFeed's require sees
            // the root element.
            parser.nextTag();
            return readFeed(parser);
        } finally {
            // Runs even when parsing throws, so the caller never has to close the stream.
            in.close();
        }
    }

    private ArrayList<Entry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        // Throws XmlPullParserException unless the root element is feed.
        parser.require(XmlPullParser.START_TAG, ns, "feed");
        // This END_TAG is feed's own closing tag, because readEntry and skip each consume their
        // element through its end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Tag names are matched ignoring case, here and in readEntry.
            if (parser.getName().equalsIgnoreCase("entry")) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }

        // Sorts newest first, since COMPARATOR compares rhs against lhs.
        Collections.sort(entries, COMPARATOR);
        return entries;
    }

    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "entry");
        // A child that is missing leaves its field as "".
        String id = "";
        String title = "";
        String published = "";
        String content = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equalsIgnoreCase("id")) {
                id = readText(parser);
            } else if (name.equalsIgnoreCase("title")) {
                title = readText(parser);
            } else if (name.equalsIgnoreCase("published")) {
                published = readText(parser);
            } else if (name.equalsIgnoreCase("content")) {
                content = readText(parser);
            } else {
                skip(parser);
            }
        }
        return new Entry(id, title, published, content);
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an element with text, returns the text and moves to its end tag. An empty element
        // returns "" and leaves the parser on its own END_TAG, which the caller's loop then treats
        // as that element's end.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    protected static final Comparator<Entry> COMPARATOR =
        new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                // The arguments are swapped, so later dates sort first.
                return rhs.publishedDate.compareTo(lhs.publishedDate);
            }
        };

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The parser must stand on the start tag of the subtree to skip.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // depth counts the open elements. For <a><b/></a>: starting at 1, START b makes 2, END b
        // makes 1, and END a makes 0, so the parser stops on a's end tag.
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
}
