/*
 * Base for item views that show one file's metadata in a FrameLayout holding an inflated layout.
 * initialize() loads the data in one of two ways: from reading-history book info when there is an
 * entry, or from an entity extractor whose later results come back through onInfoChanged. Either
 * way the data ends in the subclass's update(ItemData), which fills the widgets. Once created, the
 * extractor is reused for later updates, and its listener is cleared on detach.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;
import android.widget.FrameLayout;

import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.OnInfoChangedListener;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

public abstract class ItemViewBase extends FrameLayout implements OnInfoChangedListener {
  protected eFile m_file;

  public ItemViewBase(Context context, eFile file, int layout_id) {
    super(context);

    m_file = file;
    addView(inflate(context, layout_id, null));
  }

  /**
   * Kept out of the constructor so that update(ItemData) runs only after subclass constructors
   * have looked up their widgets; ItemViewFactory.createViewFor calls it right after building the
   * view.
   */
  public void initialize() {
      update(m_file);
  }

  /**
   * Use to automatic update info on loaded
   */
  public void onInfoChanged(String path, ItemData info) {
    // Callbacks for other files are ignored. A matching path refills the widgets, then asks for a
    // new layout and a redraw, since text and cover sizes may change.
    if (path.equals(m_file.getAbsolutePath())) {
      update(info);

      requestLayout();
      invalidate();
    }
  }

  protected eFile getFile() {
    return m_file;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (m_info != null)
      m_info.setOnInfoChagedListener(null);
  }

  public enum DisplayProgress {
    AS_TIME,
    AS_QUANTITY
  }

  public enum CoverExpansion {
    NONE,
    TO_LEFT,
    TO_RIGHT
  }

  private EntityInfoExtractor m_info;

  public ItemData update(eFile f) {
    m_file = f;
    ItemData data = null;

    if (ReadingHistory.isBookInfo(m_file.getAbsolutePath())) {
      BookInfo info = ReadingHistory.getBookInfo(m_file.getAbsolutePath());
      if (info != null)
        data = info.getItemData();
      else {
        data = new ItemData();
        data.put("book_title", "...");
      }
    } else {
      // The extracted data may be partial; registering this view as listener lets onInfoChanged
      // apply the rest when it arrives.
      m_info = createEntityInfoExtractor(m_file);
      data = m_info.extract();
      m_info.setOnInfoChagedListener(this);
    }
    update(data);

    return data;
  }

  protected EntityInfoExtractor mEntityInfoExtractor=null;

  protected EntityInfoExtractor createEntityInfoExtractor(eFile file){
    EntityInfoExtractor.WhatInfo info=EntityInfoExtractor.WhatInfo.ALL_NO_FULL_COVER;
    if (mEntityInfoExtractor == null) {
      mEntityInfoExtractor = new EntityInfoExtractor(file, info);
    } else {
      mEntityInfoExtractor.update(file,info);
    }
    return mEntityInfoExtractor;
  }

  protected abstract void update(ItemData data);
}
