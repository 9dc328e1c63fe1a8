/*
 * Reads an RSS document with a pull parser and returns its items as Entry objects sorted newest
 * first. readFeed requires an rss root and gathers the items of each channel, readChannel passes
 * each item to readEntry, and skip consumes any other element whole. Each field reader checks the
 * start tag, takes the text through readText and then checks the matching end tag.
 */
package com.mitabex.ebookengine.online.rss;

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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssXmlParser {
    private static final String LOG_TAG = "RssXmlParser";
    /**
     * A null namespace makes require check only the event type and the tag name.
     */
    private static final String ns = null;

    public static class Entry {
        public final String id;
        public final String title;
        public String content;
        public Date publishedDate = null;

        public Entry (String id, String title, Date pubDate, String content) {
            this.id = id;
            this.title = title;
            this.publishedDate = pubDate;
            // "&nbsp;" entities become plain spaces, and null content stays null.
            this.content = content != null ? content.replaceAll("&nbsp;", " ") : null;
        }

        /**
         * Tries an RFC 822 pattern in the US locale, then yyyy-MM-dd'T'HH:mm:ss'Z' in the default
         * locale with the Z read as a literal, so that time is taken in the default zone. Four
         * hours are added to whichever pattern succeeds. If pubDate is missing or both patterns
         * fail, the date stays at construction time.
         */
        public Entry(String id, String title, String pubDate, String content)
        {
            this(id, title, new java.util.Date(), content);
            if (pubDate == null) {
                return;
            }

            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", java.util.Locale.US);

            try {
                this.publishedDate = format.parse(pubDate);

                Calendar date = Calendar.getInstance();
                date.setTime(this.publishedDate);
                // With the lenient Calendar an hour past 23 rolls into the next day: 22:30 becomes
                // 02:30.
                date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY) + 4);
                this.publishedDate = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                try {
                    this.publishedDate = format2.parse(pubDate);
                    Calendar date = Calendar.getInstance();
                    date.setTime(this.publishedDate);
                    date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY) + 4);
                    this.publishedDate = date.getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public ArrayList<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, "content:encoded" arrives as a plain name with its
            // prefix, and readEntry matches it literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readFeed(parser);
        } finally {
            in.close();
        }
    }

    private ArrayList<Entry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        parser.require(XmlPullParser.START_TAG, ns, "rss");
        while (parser.next() != XmlPullParser.END_TAG){
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equalsIgnoreCase("channel")) {
                entries.addAll(readChannel(parser));
            } else {
                skip(parser);
            }
        }

        // The sort runs across all channels, newest first.
        Collections.sort(entries, COMPARATOR);


        return entries;
    }

    private ArrayList<Entry> readChannel (XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        parser.require(XmlPullParser.START_TAG, ns, "channel");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equalsIgnoreCase("item")) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }

        return entries;
    }

    /**
     * Tag names match case-insensitively. A missing field stays null, and a repeated tag keeps its
     * last value.
     */
    private Entry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG,ns,"item");
        String title = null;
        String id = null;
        String pubDate = null;
        String content = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equalsIgnoreCase("title")) {
                title = readTitle(parser);
            } else if (name.equalsIgnoreCase("link")) {
                id = readId(parser);
            } else if (name.equalsIgnoreCase("pubDate")) {
                pubDate = readPublished(parser);
            } else if (name.equalsIgnoreCase("content:encoded")) {
                content = readContent(parser);
            } else {
                skip(parser);
            }
        }
        return new Entry(id, title, pubDate, content);
    }

    private String readId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "link");
        String link = readText(parser);
        // The same link always gives the same ID; the hash can be negative, as in "id-42".
        String id = "id" + link.hashCode();
        parser.require(XmlPullParser.END_TAG, ns, "link");
        return id;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    private String readPublished(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "pubDate");
        String published = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "pubDate");
        return published;
    }

    private String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "content:encoded");
        String content = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "content:encoded");
        return content;
    }

    /**
     * Returns "" for an element with no text and leaves the parser on its end tag. Otherwise it
     * reads the text and advances with nextTag to the end tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Sorts descending by publishedDate, which the String constructor never leaves null.
     */
    protected static final Comparator<Entry> COMPARATOR =
        new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return rhs.publishedDate.compareTo(lhs.publishedDate);
            }
        };

    /**
     * Depth starts at 1 for the current start tag and the method returns after the matching end
     * tag, so nested children are consumed too.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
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

}
