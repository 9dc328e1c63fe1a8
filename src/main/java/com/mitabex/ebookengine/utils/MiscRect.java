package com.mitabex.ebookengine.utils;

import android.graphics.Rect;

public final class MiscRect {
  public static final int MIN_TOUCHABLE_SIZE_DIP = 72; // 72dp

  // Keeps the original rect size as is.
  public static void normalizeRectSize(Rect rect) {
  }
}
