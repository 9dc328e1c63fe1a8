/*
 * Shows the currently opened item: title, authors, chapter, an optional file name, a cover with a
 * side image, and a progress bar with a text line. update(ItemData) fills the text first.
 * updateProgress then sets the bar or, for tree books, a chapter counter. The cover comes from the
 * hashHomeCover map, or is loaded and then cached. The layout stays invisible until a posted
 * runnable has a measured height, sizes the cover and side image from it and from the bitmap's
 * aspect ratio, and only then shows it.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.AutoResizeTextView;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscText;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class SimpleCurrentView extends SimpleHomeView {

  private ItemViewBase.CoverExpansion m_expansionPos = ItemViewBase.CoverExpansion.TO_LEFT;
  private ItemViewBase.DisplayProgress m_progrAs = ItemViewBase.DisplayProgress.AS_QUANTITY;

  /**
   * Drawable shown in the vinil image beside the cover. On the left side a value of -1 suppresses
   * the image; the right side uses it unchecked.
   */
  private int m_coverExpansionId;

  /**
   * @param context             -ctx
   * @param file                -file to show
   * @param expansion_id        -vinil or other
   * @param cover_expansion_pos -side of the cover expansion
   * @param progress_as         -how the progress is displayed
   */
  public SimpleCurrentView(Context context, eFile file, int expansion_id, ItemViewBase.CoverExpansion cover_expansion_pos,
                           ItemViewBase.DisplayProgress progress_as) {
    // All widgets are looked up once here. curFilename is only looked up when its id is not -1, so
    // it may stay null, and update checks for that.
    super(context, file, TheApp.RM().get_layout_current_book_view());
    m_coverExpansionId = expansion_id;
    m_expansionPos = cover_expansion_pos;
    m_progrAs = progress_as;

    progress = (ProgressWidget) findViewById(TheApp.RM().get_id_current_progress());
    progrDescr = (TextView) findViewById(TheApp.RM().get_id_current_progress_description());
    layout_for_hide = findViewById(TheApp.RM().get_id_book_layout());

    curTitle = (AutoResizeTextView) findViewById(TheApp.RM().get_id_current_title());
    // Enlarges the title's upper size bound by half, e.g. 20 becomes 30, so short titles can grow
    // larger.
    curTitle.setMaxTextSize(curTitle.getMaxTextSize() * 1.5f);

    curChapter = (TextView) findViewById(TheApp.RM().get_id_current_chapter());
    curAuthor = (TextView) findViewById(TheApp.RM().get_id_current_author());
    if (TheApp.RM().get_id_current_filename() != -1)
      curFilename = (TextView) findViewById(TheApp.RM().get_id_current_filename());

    curCover = (CoverImageView) findViewById(TheApp.RM().get_id_current_cover_page());
  }

  protected View layout_for_hide;

  protected AutoResizeTextView curTitle;
  protected TextView curChapter;
  protected TextView curAuthor;
  protected TextView curFilename;

  protected CoverImageView curCover;

  /**
   * Set in update to whichever side image is in use, and read later by the posted sizing runnable.
   */
  protected ImageView vinil;

  protected ProgressWidget progress;
  protected TextView progrDescr;

  /**
   * Tree books hide the bar and append a position counter to the chapter text. Other files show
   * the bar, bookmark marks and a formatted description, or hide everything when data is null.
   */
  private void updateProgress(ItemData data) {

    if (Tree.isTreeBook(m_file.toFile())) {
      progress.setVisibility(View.GONE);
      progrDescr.setVisibility(View.GONE);

      // Missing or unparsable positions, and null data (a NullPointerException), are swallowed, so
      // the chapter text stays as set.
      try {
        int overallPos = Math.max(1, Integer.parseInt(data.get("overall_pos")));
        int currentPos = Integer.parseInt(data.get("current_pos"));
        // E.g. current_pos 4 and overall_pos 12 give " (5/12)", because positions are zero-based.
        curChapter.setText(curChapter.getText() + " (" + (currentPos + 1) + "/" + overallPos + ")");
      } catch (RuntimeException ignored) {
        // nothing usefull
      }
    } else {

      progress.setVisibility(View.VISIBLE);
      progrDescr.setVisibility(View.VISIBLE);

      Resources res = getResources();

      if (data == null) {
        progress.setVisibility(View.GONE);
        progrDescr.setVisibility(View.GONE);
      } else {
        // Unlike the tree branch, nothing here catches parse errors. E.g. current_pos 49 and
        // overall_pos 200 give percent round(50 / 200 * 100) = 25. The clamp keeps the divisor at
        // least 1.
        int overallPos = Math.max(1, Integer.parseInt(data.get("overall_pos")));
        int currentPos = Integer.parseInt(data.get("current_pos"));
        int percent = Math.round(((float) currentPos + 1) / overallPos * 100);

        progress.setVisibility(View.VISIBLE);
        // With zero-based positions the last one is overallPos - 1, so reaching it fills the bar.
        progress.setMaxPosition(overallPos - 1);
        progress.setPosition(currentPos);
        progress.clearMarks();
        // The bookmark value holds flattened history items; each one's position becomes a mark on
        // the bar.
        if (data.containsKey("bookmark")) {
          HistoryItem[] history = HistoryItem.unflatten(data.get("bookmark"));
          for (HistoryItem item : history) {
            progress.addMark(item.getCurrentPos());
          }
        }
        progrDescr.setVisibility(View.VISIBLE);
        // AS_TIME treats both positions as milliseconds, e.g. 90000 becomes 90 seconds before
        // formatting.
        if (m_progrAs == ItemViewBase.DisplayProgress.AS_QUANTITY)
          progrDescr.setText(getResources().getString(TheApp.RM().get_string_fmt_book_progress(),
              currentPos + 1, overallPos, percent));
        else
          progrDescr.setText(res.getString(TheApp.RM().get_string_fmt_audio_progress(),
              AudioFile.durationStringFromSeconds(currentPos / 1000),
              AudioFile.durationStringFromSeconds(overallPos / 1000)));

        progress.invalidate();
      }
    }
  }

  @Override
  protected void update(final ItemData data) {
    // do not show before calculate required size
    layout_for_hide.setVisibility(View.INVISIBLE);

    final Typeface type_italic = FontManager.getFont(FontManager.FontFlavour.ITALIC);
    final Typeface type_bold = FontManager.getFont(FontManager.FontFlavour.BOLD);

    curTitle.setTypeface(type_bold);
    curAuthor.setTypeface(type_bold);
    progrDescr.setTypeface(type_bold);

    if (curFilename != null)
      curFilename.setTypeface(type_italic);
    curChapter.setTypeface(type_italic);

    // Progress is shown only when config_id is present and non-negative; otherwise updateProgress
    // gets null and hides it.
    boolean hasConfig = (data.containsKey("config_id") &&
        Long.parseLong(data.get("config_id")) >= 0);

    if (curFilename != null) {
      curFilename.setText(FilenameUtils.getName(data.get("filename")));
    }

    List<String> bookAuthors = MiscText.getAllLike(data, "book_author");
    String book_authors = "";
    // A single author is shown as is; several are joined with ", ".
    if (bookAuthors.size() == 1) {
      book_authors = TextUtils.join("", bookAuthors);
    } else if (bookAuthors.size() > 1) {
      book_authors = TextUtils.join(", ", bookAuthors);
    }
    if (!API8.isEmpty(book_authors)) {
      curAuthor.setVisibility(View.VISIBLE);
      curAuthor.setText(book_authors);
    } else {
      curAuthor.setVisibility(View.GONE);
      curAuthor.setText(null);
    }

    String chapterStr = data.get("book_chapter");
    if (MiscText.notNullOrEmpty(chapterStr)){
      curChapter.setVisibility(View.VISIBLE);
      curChapter.setText(chapterStr);
    } else {
      curChapter.setVisibility(View.GONE);
      curChapter.setText(null);
    }

    String titleStr = data.get("book_title");
    // With no title in the data, the file name is used with dashes and underscores turned into
    // spaces: "my-book_v2.epub" becomes "my book v2.epub". If that is empty too, the previous
    // title text stays.
    if (!MiscText.notNullOrEmpty(titleStr)) {
      titleStr = getFile().getName();
      if (titleStr != null)
        titleStr = titleStr.replace("-", " ").replace("_", " ");
    }
    if (MiscText.notNullOrEmpty(titleStr)) {
      curTitle.setVisibility(View.VISIBLE);
      curTitle.setText(titleStr);
    }

    if (hasConfig)
      updateProgress(data);
    else {
      updateProgress(null);
    }

    Bitmap cpImage = null;
    // The cache is keyed by the hash of the cover path. On a miss the itemview2 factory loads the
    // cover into curCover, and the result is cached only when both the bitmap and the path exist.
    String cover_page = data.get("book_cover_page_full");
    if (cover_page != null)
      cpImage = hashHomeCover.get(cover_page.hashCode());
    if (cpImage != null) {
      curCover.setImageBitmap(cpImage);
      Log_debug.d("SimpleItemView hashCover", "cover from hash cpImage=" + cpImage);
    } else {
      cpImage = com.mitabex.ebookengine.ui.itemview2.ItemViewFactory.setCover(
          getFile(), curCover, cover_page,
          com.mitabex.ebookengine.ui.itemview2.ItemViewFactory.CoverType.CURRENT_COVER);
      if (cpImage != null && cover_page != null) {
        hashHomeCover.put(cover_page.hashCode(), cpImage);
      }
    }

    // The 64x64 default gives a square aspect ratio when no bitmap was loaded.
    int book_w = 64, book_h = 64;
    if (cpImage != null) {
      book_w = cpImage.getWidth();
      book_h = cpImage.getHeight();
    }

    // Left expansion hides the right image and shows the left one only when both the drawable and
    // the layout id exist.
    if (m_expansionPos == ItemViewBase.CoverExpansion.TO_LEFT) {
      findViewById(TheApp.RM().get_id_right_vinil()).setVisibility(View.GONE);
      if (m_coverExpansionId != -1 && TheApp.RM().get_id_left_vinil() != -1) {
        vinil = (ImageView) findViewById(TheApp.RM().get_id_left_vinil());
        if (vinil != null) {
          vinil.setVisibility(View.VISIBLE);
          vinil.setImageResource(m_coverExpansionId);
        }
      }
    } else if (m_expansionPos == ItemViewBase.CoverExpansion.TO_RIGHT) {
      // Right expansion hides the left image, shows the right one, and makes the cover group wrap
      // its width while filling the height.
      if (TheApp.RM().get_id_left_vinil() != -1) {
        vinil = (ImageView) findViewById(TheApp.RM().get_id_left_vinil());
        if (vinil != null)
          vinil.setVisibility(View.GONE);
      }
      vinil = (ImageView) findViewById(TheApp.RM().get_id_right_vinil());
      if (vinil != null) {
        vinil.setVisibility(View.VISIBLE);
        vinil.setImageResource(m_coverExpansionId);

        View container = findViewById(TheApp.RM().get_id_cover_group());
        if (container != null) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.MATCH_PARENT);
          container.setLayoutParams(params);
        }
      }
    }

    final int cover_w = book_w;
    final int cover_h = book_h;

    // Height is 0 until layout has run, so the runnable re-posts itself until a measured height
    // exists.
    post(new Runnable() {
      @Override
      public void run() {
        int mHeight = layout_for_hide.getHeight();
        if (mHeight == 0) {
          post(this);
          return;
        }

        if (m_expansionPos == ItemViewBase.CoverExpansion.TO_LEFT) {
          // The cover takes 80% of the height and keeps the bitmap's ratio. E.g. height 300 gives
          // 240, and a 600x900 cover becomes 160 wide.
          int mHeight9 = mHeight * 8 / 10;
          int mWidth9 = (cover_w * mHeight9) / cover_h;
          ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(mWidth9, mHeight9);
          curCover.setLayoutParams(params);
          if (vinil != null) {
            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, mHeight9);
            vinil.setLayoutParams(params);
          }
        } else if (m_expansionPos == ItemViewBase.CoverExpansion.TO_RIGHT) {
          // Right expansion uses 70%. E.g. height 300 gives 210, and a 600x900 cover becomes 140
          // wide.
          int mHeight9 = mHeight * 7 / 10;
          int mWidth9 = (cover_w * mHeight9) / cover_h;
          ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(mWidth9, mHeight9);
          curCover.setLayoutParams(params);
          if (vinil != null) {
            params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, mHeight9);
            vinil.setLayoutParams(params);
          }
        }

        // when layout calculated, show it
        layout_for_hide.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Nothing is released here: bitmaps stay in the cover cache and the widgets stay bound.
   */
  public void recycle() {
    // do nothing!
  }
}
