/*
 * Lists the paragraphs of the open book that contain a search string. populate asks the native
 * layer for the matching paragraph numbers, stores them with the string and invalidates the list;
 * rows then fetch each paragraph's text from the native layer on demand and show it with every
 * match in bold and underline. The items are the paragraph numbers themselves, there is no item
 * view factory, and updateData does nothing because populate holds all the state.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearchListAdapter extends eBookListAdapter {
    private static final String LOG_TAG = "TextSearchListAdapter";
    /**
     * Maximum number of paragraph lines shown per row, chosen by screen orientation.
     */
    private static final int NUM_SAMPLE_LINES_PORTRAIT = 4;
    private static final int NUM_SAMPLE_LINES_LANDSCAPE = 2;
    private int[] m_parasFound;
    private String m_searchString;

    public TextSearchListAdapter(Context context) {
        super(context);
        updateData();
    }

    @Override
    public int getItemsCount() {
        if (m_parasFound == null)
            return 0;

        return m_parasFound.length;
    }

    /**
     * Builds the highlighted text by walking the matches: text between matches is HTML-escaped,
     * and each match is escaped and wrapped in bold and underline tags. Searching cat in "A Cat &
     * cat" gives "A <b><u>Cat</u></b> &amp; <b><u>cat</u></b>", so markup characters in the book
     * text are not read as tags.
     */
    @Override
    protected void updateView(ViewHolder holder, int index) {
        Log.e(LOG_TAG, "updateView index=" + index);
        if (holder != null) {
            String paraText = getFoundParaText(index);
            // the search string is matched literally, case-insensitive
            Matcher matcher = Pattern.compile("(?i)(" + Pattern.quote(String.valueOf(m_searchString)) + ")").matcher(paraText);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (matcher.find()) {
                sb.append(TextUtils.htmlEncode(paraText.substring(last, matcher.start())))
                        .append("<b>" + "<u>").append(TextUtils.htmlEncode(matcher.group(1))).append("</u>" + "</b>");
                last = matcher.end();
            }
            sb.append(TextUtils.htmlEncode(paraText.substring(last)));
            String highlightedText = sb.toString();
            // Each match keeps its original case; fromHtml turns the inserted tags into bold and
            // underline spans.
            Spanned sText = Html.fromHtml(highlightedText);

            // The row reuses the general item layout, so every part except the filename text is
            // hidden, the icon frame included.
            holder.bookmark_name.setVisibility(View.GONE);
            holder.btnBuy.setVisibility(View.GONE);
            holder.counter.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.progress_description.setVisibility(View.GONE);
            holder.rating.setVisibility(View.GONE);
            holder.filesize.setVisibility(View.GONE);
            holder.selection_box.setVisibility(View.GONE);

            View iconFrame = holder.root.findViewById(TheApp.RM().get_id_icon_frame());
            iconFrame.setVisibility(View.GONE);

            holder.filename.setVisibility(View.VISIBLE);
            holder.filename.setSingleLine(false);
            holder.filename.setTypeface(FontManager.getFont(FontManager.FontFlavour.NORMAL));
            holder.filename.setTextSize(TypedValue.COMPLEX_UNIT_PX, TheApp.getContext().getResources()
                    .getDimension(R.dimen.fileman_filesize_text_size));

            // Portrait shows up to 4 lines; any other orientation shows 2.
            int linesNum = NUM_SAMPLE_LINES_PORTRAIT;
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                linesNum = NUM_SAMPLE_LINES_PORTRAIT;
            else
                linesNum = NUM_SAMPLE_LINES_LANDSCAPE;

            holder.filename.setMaxLines(linesNum);
            holder.filename.setText(sText);
        }
    }

    /**
     * bookPath is not used here; the native search gets only the string. notifyDataSetInvalidated
     * makes the list rebuild with the new count.
     */
    public void populate(String bookPath, String searchString) {
        m_searchString = searchString;
        m_parasFound = NativeIface.getParagraphsContaining(searchString);
        updateData();
        notifyDataSetInvalidated();
    }

    @Override
    public Object getItem(int index) {
        return m_parasFound[index];
    }

    /**
     * position indexes m_parasFound, which turns it into the native paragraph number.
     */
    public String getFoundParaText(int position) {
        return NativeIface.getTextForParagraph(m_parasFound[position]);
    }

    public String getSearchString() {
        return m_searchString;
    }

    @Override
    protected void updateData() {
    }

    @Override
    public void onInfoChanged(String path, ItemData info) {
        Log.e(LOG_TAG, "onInfoChanged");
        updateSingleDataItem(path, info);
        updateItem(path);
    }

    /**
     * Rows are not keyed by path, so any item change redraws the whole list.
     */
    @Override
    protected void updateItem(Object o) {
        notifyDataSetChanged();
    }

    /**
     * There is no factory; updateView draws each row itself.
     */
    @Override
    protected ItemViewFactory getFactory() {
        return null;
    }

}
