/*
 * Shows the book playlist screen with a header, a back button that closes the activity, and a
 * PlayListView scrolled to the index passed in the intent extras. The activity and the list view
 * are registered on a ScopedBus, which is told when the screen resumes and pauses.
 */
package com.mitabex.ebookengine;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.list.PlayListView;
import com.mitabex.ebookengine.utils.FontManager;

/**
 * This class contains the book playlist screen UI elements.
 */
public class PlayListActivity extends EbrActivity {

    public final static String EXTRA_CURRENT_INDEX = "current_index";
    private ScopedBus m_scopedBus = new ScopedBus();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_playlist_activity());

        // Extras may be null when the screen is started without them; then no item is scrolled
        // into view.
        Bundle ext = getIntent().getExtras();
        Typeface reader_font = FontManager.getFont(FontManager.FontFlavour.BOLD);

        TextView header = (TextView)findViewById(TheApp.RM().get_id_header_text());
        header.setTypeface(reader_font);
        header.setText(TheApp.RM().get_string_hdr_playlist());

        findViewById(TheApp.RM().get_id_button_goback()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PlayListView listView = (PlayListView) findViewById(TheApp.RM().get_id_playlist());
        if(ext != null) {
            listView.ensureVisible(ext.getInt(EXTRA_CURRENT_INDEX));
        }
        // The scroll bar is notified when the list's scrollable state changes.
        listView.setOnScrollableStateChangedListener((EbrScrollBar)findViewById(TheApp.RM().get_id_ebr_scrollbar()));

        // Both receivers are registered once in onCreate; onResume and onPause only tell the bus
        // the screen's current state.
        m_scopedBus.register(this);
        m_scopedBus.register(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_scopedBus.resumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_scopedBus.paused();
    }
}
