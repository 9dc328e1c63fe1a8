/*
 * Hosts one PagedTabContent tab and ties its bus registration and progresser to the activity
 * lifecycle. The tab registers on start and unregisters on stop, while the scoped bus is resumed
 * and paused with onResume and onPause. Activity results and destruction are forwarded to the tab.
 */
package com.mitabex.ebookengine.treebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.EbrCoverCloseActivity;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.eventbus.UpdateStatusOptionsVisibilityEvent;
import com.mitabex.ebookengine.ui.paged_activity.PagedTabContent;

public class OctoBookListActivity extends EbrCoverCloseActivity {
  private static final String                    LOG_TAG          = "OctoBookListActivity";

  protected PagedTabContent                      fragment;
  private final ScopedBus                        m_scopedBus      = new ScopedBus();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(TheApp.RM().treebook_get_layout_activity_octobook_list());
    setUnderCoverView((ImageView) findViewById(TheApp.RM().get_id_bitmap_under_cover()));

    // The activity also subscribes to its own scoped bus.
    m_scopedBus.register(this);
    fragment = (PagedTabContent) findViewById(TheApp.RM().get_id_octobook_tab());
    // Hide status options
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        // Sent on the app-wide bus from BusProvider, not the scoped one, and run after onCreate
        // returns, because the Handler posts to this thread's queue.
        BusProvider.getInstance().post(new UpdateStatusOptionsVisibilityEvent(false));
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStop unregisters the tab, so it registers again on each start; resumed() then puts it on
    // the bus.
    fragment.registerOnBus(m_scopedBus);
  }

  @Override
  protected void onResume() {
    super.onResume();
    m_scopedBus.resumed();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pairs with registerOnBus in onStart and closes the tab's progresser.
    fragment.unregisterOnBus(m_scopedBus);
  }

  @Override
  protected void onPause() {
    super.onPause();
    m_scopedBus.paused();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The tab's cleanup runs after the superclass's onDestroy and recycles the tab's cached
    // bitmaps.
    fragment.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result is passed to the tab, which acts only on request code 1.
    fragment.onActivityResult(requestCode, resultCode, data);
  }

  public void onClickBack(View v) {
    finish();
  }

  @Override
  protected View getMainView() {
    return findViewById(TheApp.RM().get_id_mainView());
  }
}
