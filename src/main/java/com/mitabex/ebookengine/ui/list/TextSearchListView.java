/*
 * Shows text-search results and lets the user pick one. populate passes the book path and search
 * string to its TextSearchListAdapter. A tap opens a popup with the whole paragraph and its
 * matches highlighted, and tapping that text returns the search string and paragraph number as the
 * host activity's result, then finishes the activity.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;

import java.util.regex.Pattern;

public class TextSearchListView extends eBookListView {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "TextSearchListView";

    public TextSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSearchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextSearchListView(Context context) {
        super(context);
    }

    public void populate(String bookPath, String searchString) {
        ((TextSearchListAdapter) getAdapter()).populate(bookPath, searchString);
    }

    @Override
    protected void init() {
        super.init();
        setAdapter(new TextSearchListAdapter(getContext()));
    }

    @Override
    public boolean onSingleTapUp(int index, View v) {
        TextSearchListAdapter adapter = (TextSearchListAdapter) getAdapter();
        final FrameLayout paraLayout = (FrameLayout) inflate(getContext(), TheApp.RM()
                .get_layout_text_search_para_view(), null);
        TextView tv = (TextView) paraLayout.findViewById(TheApp.RM().get_id_para_text());

        // The adapter's items are boxed Integer paragraph numbers, widened to long for the result
        // intent.
        final long paragraphNum = (Integer) adapter.getItem(index);
        ViewGroup.LayoutParams lparams = tv.getLayoutParams();
        final String searchString = adapter.getSearchString();
        String paraText = adapter.getFoundParaText(index);
        // the search string is matched literally, case-insensitive
        String highlightedText = paraText.replaceAll("(?i)(" + Pattern.quote(String.valueOf(searchString)) + ")", "<b>" + "<u>"
                + "$1" + "</u>" + "</b>");
        Spanned sText = Html.fromHtml(highlightedText);

        // The popup text takes 4/5 of the list's width, so a list 1000 px wide gives 800 px.
        lparams.width = getWidth() * 4 / 5;
        tv.setLayoutParams(lparams);
        tv.setText(sText);

        // The dialog shows the layout inflated above, and show needs the host to be a
        // FragmentActivity.
        final DialogFragment dlgFrag = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle bundle) {
                Dialog dlg = new Dialog(getContext(), R.style.Theme_PopupBox);
                dlg.setContentView(paraLayout);
                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(true);
                return dlg;
            }
        };

        dlgFrag.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "DialogFragment");
        // Tapping the paragraph closes the popup, then finishes the host with RESULT_OK and both
        // extras.
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlgFrag.dismiss();

                Activity activity = (Activity) getContext();
                Intent extra = new Intent();
                extra.putExtra("seach_string", searchString);
                extra.putExtra("search_selected_paragraph", paragraphNum);
                activity.setResult(Activity.RESULT_OK, extra);
                activity.finish();
            }
        });
        return true;
    }

    protected void showOptionsMenu() {
    }
}

// vim:ts=4:sw=4
