/*
 * Shows a book's table of contents passed in by the launching Intent. onCreate reads the TocItem
 * array and current page from the extras, sets the header's bold font, makes the back button close
 * the screen, connects the list to the scroll bar and then fills the list. The activity is
 * registered on the event bus only between onResume and onPause.
 */
package com.mitabex.ebookengine;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.ui.EbrScrollBar;
import com.mitabex.ebookengine.ui.list.TocListView;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Assertion;
import com.mitabex.ebookengine.utils.FontManager;

public class TocActivity extends EbrActivity {
  public static final String EXTRA_TOC = "toc";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(TheApp.RM().get_layout_toc_activity());
    
    final Bundle extras = getIntent().getExtras();
    // Extras are required. A missing "current_page" reads as 0, which is getInt's default.
    Assertion.check(extras != null, "Extras must contain at least toc array");
    final int mCurrentPage = extras.getInt("current_page");
    final Parcelable[] tocParcelables = extras.getParcelableArray(EXTRA_TOC);
    // The Bundle returns the array typed as Parcelable[], so the elements are copied into a new
    // array of type TocItem[] instead of casting the array itself.
    final TocItem mTocArray[] = API8.Arrays_copyOf(tocParcelables,
                                                   tocParcelables.length,
                                                   TocItem[].class);
    
    final TextView headerTitle = (TextView) findViewById(TheApp.RM().get_id_title());
    final TocListView view = (TocListView) findViewById(TheApp.RM().get_id_toc_list_view());
    final EbrScrollBar scrollBar = (EbrScrollBar) findViewById(TheApp.RM().get_id_ebr_scrollbar());
    
    headerTitle.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));

    findViewById(TheApp.RM().get_id_button_back()).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        TocActivity.this.finish();
      }
    });
    
    // This is attached before populate, so any scrollable-state change caused by filling the list
    // is already reported to the scroll bar.
    view.setOnScrollableStateChangedListener(scrollBar);
    view.populate(mTocArray, mCurrentPage);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // This pairs with the unregister in onPause, so bus events reach this activity only while it
    // is in the foreground.
    BusProvider.register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    BusProvider.unregister(this);
  }

}
