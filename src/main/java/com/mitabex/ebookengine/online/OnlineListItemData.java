package com.mitabex.ebookengine.online;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;

import com.mitabex.ebookengine.ui.itemview2.ItemData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of an online feed. It keeps its source and its position there so that launch can be
 * passed on to the source.
 */
public abstract class OnlineListItemData extends ItemData {
    protected Date mPublishedDate = null;
    protected String mTitle;

    protected final DataKeeper mDataKeeper;
    protected final int mIndexInKeeper;
    protected final String mId;
    protected String mContentShort;
    protected boolean mIsUnread = true;
    protected boolean mIsNewPost = false;

    public OnlineListItemData(DataKeeper dataKeeper, int indexInKeeper, String id, String title, String content, Date published, boolean unread, boolean isNewPost) {
        mDataKeeper = dataKeeper;
        mIndexInKeeper = indexInKeeper;
        mId = id;
        mTitle = title;
        mContentShort = content;
        mPublishedDate = published;
        mIsUnread = unread;
        mIsNewPost = isNewPost;
    }

    public String getTitle() {
        // Removes '#' characters. The title must not be null.
        return mTitle.replace("#", "");
    }

    public void setContent(String content) {
        mContentShort = content;
    }

    public String getContent() {
        return mContentShort;
    }

    private static String stripHtml(String html) {
        Spanned spanned = Html.fromHtml(html);
        return spanned.toString();
    }

    /**
     * Text of 200 or more characters is stripped of HTML. It is then cut after the first period at
     * positions 100 to 199, or at 200 if there is none. For example, a period at index 150 gives
     * 151 characters. Shorter text keeps its HTML.
     */
    public String getContentShort() {
        if (mContentShort != null && mContentShort.length() >= 200) {
            String result = stripHtml(mContentShort);
            // skip leading spaces and non-breaking space lead bytes
            while (result.length() > 0 && (result.getBytes()[0] == -62 || result.charAt(0) == ' ')) {
                result = result.substring(1);
            }
            int trim_pos = 200;
            int min_ending_pos = 100;
            for (int i = min_ending_pos; i < result.length() && i < trim_pos; i++) {
                if (result.charAt(i) == '.') {
                    trim_pos = i + 1;
                    break;
                }
            }
            return result.substring(0, result.length() > trim_pos ? trim_pos : result.length()).replace("#", "");
        }
        // '#' is removed on both paths.
        return mContentShort.replace("#", "");
    }

    public Date getPublishedDate() {
        return mPublishedDate;
    }

    /**
     * Returns an empty string when there is no date. Otherwise the format is day.month.year, then
     * the hour without a leading zero and two-digit minutes.
     */
    public String getPublishedDateFormated() {
        if (getPublishedDate() == null)
            return "";

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault());
        return formatter.format(getPublishedDate());
    }

    public abstract String getImageSrcUrl();

    public abstract FeedType getFeedType();

    public int getIconResId() {
        return mDataKeeper.getIconResId();
    }

    /**
     * The source opens the item by the index it was given when the item was built.
     */
    public boolean launch(Activity activity) {
        return mDataKeeper.launch(activity, mIndexInKeeper);
    }

    public boolean isNew() {
        return mIsNewPost;
    }

    public void markAsNew(boolean isNewPost) {
        mIsNewPost = isNewPost;
    }

    public boolean isUnread() {
        return mIsUnread;
    }

    public String getId() {
        return mId;
    }

    /**
     * Clears both flags, so the row loses its bold text and its counter.
     */
    public void touch() {
        mIsUnread = false;
        mIsNewPost = false;
    }

}
