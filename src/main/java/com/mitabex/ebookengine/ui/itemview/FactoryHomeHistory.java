/*
 * Same mapping as the current-item factory, but it builds SimpleHomeHistoryView items with the
 * home-history drawables. Audio expands right and shows time; books and plain files expand left
 * and show a count. Directories, images, fonts and dictionary packages are not overridden, so
 * asking for them throws IllegalStateException.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;

public class FactoryHomeHistory extends ItemViewFactory {
  @Override public ItemViewBase createAudioFileView(Context ctx, eFile f) {
    return new SimpleHomeHistoryView(ctx, f, TheApp.RM().get_drawable_home_history_vinil(),
        ItemViewBase.CoverExpansion.TO_RIGHT, ItemViewBase.DisplayProgress.AS_TIME);
  }

  @Override public ItemViewBase createBookFileView(Context ctx, eFile f) {
    return new SimpleHomeHistoryView(ctx, f, TheApp.RM().get_drawable_home_history_book_back(),
        ItemViewBase.CoverExpansion.TO_LEFT, ItemViewBase.DisplayProgress.AS_QUANTITY);
  }

  @Override public ItemViewBase createPlainFileView(Context ctx, eFile f) {
    return new SimpleHomeHistoryView(ctx, f, TheApp.RM().get_drawable_home_history_book_back(),
        ItemViewBase.CoverExpansion.TO_LEFT, ItemViewBase.DisplayProgress.AS_QUANTITY);
  }
}
