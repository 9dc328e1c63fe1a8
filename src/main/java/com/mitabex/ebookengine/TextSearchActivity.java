/*
 * Shows the text search results for one book. It reads the book's file name and the search string
 * from the starting intent, makes the back button close the screen, and lets the result list drive
 * the custom scroll bar before filling it. It is registered on the event bus only between onResume
 * and onPause.
 */
package com.mitabex.ebookengine;

import android.os.Bundle;
import android.view.View;

import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.list.TextSearchListView;

public class TextSearchActivity extends EbrActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(TheApp.RM().get_layout_text_search_activity());

        final Bundle incomingData = getIntent().getExtras();

        // Extras are read without a null check, so the starting intent has to carry them; the
        // search key is spelled "seach_string".
        final String filename = incomingData.getString("book_filename");
        final String searchString = incomingData.getString("seach_string");

        View backBtn = findViewById(TheApp.RM().get_id_button_back());
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EbrScrollBar scrollBar = (EbrScrollBar) findViewById(TheApp.RM().get_id_ebr_scrollbar());
        TextSearchListView textSearchLV = (TextSearchListView) findViewById(TheApp.RM().get_id_text_search_list_view());
        // Linked before populate, so the scroll bar is already listening when the list is first
        // filled.
        textSearchLV.setOnScrollableStateChangedListener(scrollBar);
        textSearchLV.populate(filename, searchString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.register(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.unregister(this);
    }
}
