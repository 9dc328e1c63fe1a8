/*
 * Builds SimpleCurrentView items for the current-item variety. Audio files get the audio vinil
 * drawable, cover expansion to the right and progress as time. Books and plain files share the
 * book-back drawable, expansion to the left and progress as a count. Any other kind falls through
 * to the base methods, which throw.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;

class FactoryCurrent extends ItemViewFactory {
  @Override public ItemViewBase createAudioFileView(Context ctx, eFile f) {
    return new SimpleCurrentView(ctx, f, TheApp.RM().get_drawable_current_audio_vinil(),
        ItemViewBase.CoverExpansion.TO_RIGHT, ItemViewBase.DisplayProgress.AS_TIME);
  }

  @Override public ItemViewBase createBookFileView(Context ctx, eFile f) {
    return new SimpleCurrentView(ctx, f, TheApp.RM().get_drawable_current_book_back(),
        ItemViewBase.CoverExpansion.TO_LEFT, ItemViewBase.DisplayProgress.AS_QUANTITY);
  }

  @Override public ItemViewBase createPlainFileView(Context ctx, eFile f) {
    return new SimpleCurrentView(ctx, f, TheApp.RM().get_drawable_current_book_back(),
        ItemViewBase.CoverExpansion.TO_LEFT, ItemViewBase.DisplayProgress.AS_QUANTITY);
  }
}
