/*
 * Binds one reading-history entry for the home screen: title, authors, chapter, cover image and a
 * progress bar with bookmark marks. update reads string fields from an ItemData map and fills the
 * text views. It then calls updateProgress with the map only when a non-negative config_id is
 * present, and loads the cover from the parent's shared cache or through ItemViewFactory. The book
 * layout stays invisible until a posted Runnable sees a non-zero height, sizes the cover and side
 * image from it, and shows the layout. Tree books get a position suffix on the chapter instead of
 * the progress bar.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscText;

import java.util.List;

public class SimpleHomeHistoryView extends SimpleHomeView {
	
	protected ProgressWidget progress;
	protected TextView progrDescr;
	protected CoverImageView coverPage;
	protected View layout_for_hide;
	protected TextView title;
	protected TextView author;
	protected TextView chapter;
	protected ImageView vinil;
	
	/**
	 * Chooses which side image is shown and which fraction of the layout height the cover gets;
	 * each constructor overwrites this default.
	 */
	private CoverExpansion m_expansionPos = CoverExpansion.TO_LEFT;
	private DisplayProgress m_progrAs = DisplayProgress.AS_QUANTITY;
	/**
	 * Drawable resource put into the side image; -1 skips setting the left one.
	 */
	private int m_coverExpansionId;

	/**
	 * Views are looked up once here; vinil is found later in update because it depends on the
	 * expansion side.
	 */
	public SimpleHomeHistoryView(Context context, eFile file, int coverExpansionId, CoverExpansion expansionPos, DisplayProgress progrAs) {
		super(context, file, TheApp.RM().get_layout_home_history_book_view());
		m_coverExpansionId = coverExpansionId;
		m_expansionPos = expansionPos;
		m_progrAs = progrAs;
		progress = (ProgressWidget)findViewById(TheApp.RM().get_id_progress());
		
		progrDescr = (TextView)findViewById(TheApp.RM().get_id_progress_description());
		coverPage = (CoverImageView)findViewById(TheApp.RM().get_id_cover_page());
		layout_for_hide = findViewById(TheApp.RM().get_id_book_layout());
		title = (TextView)findViewById(TheApp.RM().get_id_title());
		author = (TextView)findViewById(TheApp.RM().get_id_author());
		chapter = (TextView)findViewById(TheApp.RM().get_id_chapter());
	}

	/**
	 * layoutResId is not used; with CoverExpansion.NONE, update sets no side image and the posted
	 * Runnable only reveals the layout without resizing the cover.
	 */
	public SimpleHomeHistoryView(Context context, eFile file, int layoutResId){
		this(context, file, 0, CoverExpansion.NONE, DisplayProgress.AS_QUANTITY);
	}
	
	@Override
	public void recycle() {
	}

	/**
	 * A null map hides the bar for non-tree books. In the tree branch a null map or a missing or
	 * non-numeric field throws a RuntimeException, which is swallowed and leaves the chapter text
	 * as it was.
	 */
	private void updateProgress (ItemData items) {
		if (Tree.isTreeBook(m_file.toFile())) {
			progress.setVisibility(View.GONE);
			progrDescr.setVisibility(View.GONE);
			try {
				int overallPos = Math.max(1, Integer.parseInt(items.get("overall_pos")));
				int currentPos = Integer.parseInt(items.get("current_pos"));
				// Appends to the text update just set, e.g. current_pos 4 and overall_pos 10 give
				// " (5/10)".
				chapter.setText(chapter.getText() + " (" + (currentPos + 1) + "/" + overallPos + ")");
			} catch (RuntimeException e) {
				// ignore
			}
		} else {
			progress.setVisibility(View.VISIBLE);
			progrDescr.setVisibility(View.VISIBLE);
			Resources resources = getResources();
			if (items == null){
				progress.setVisibility(View.GONE);
				progrDescr.setVisibility(View.GONE);
			} else {
				// Parse errors here are not caught. Clamping to 1 keeps the division below and the
				// bar maximum valid, e.g. overall_pos 0 is treated as 1.
				int overallPos = Math.max(1, Integer.parseInt(items.get("overall_pos")));
				int currentPos = Integer.parseInt(items.get("current_pos"));

				progress.setVisibility(View.VISIBLE);
				// Positions are zero-based, so the last one fills the bar.
				progress.setMaxPosition(overallPos - 1);
				progress.setPosition(currentPos);
				// Clears marks from any earlier call so they do not pile up.
				progress.clearMarks();
				if (items.containsKey("bookmark")){
					// The bookmark field holds a flattened list of HistoryItem entries; each one's
					// position becomes a mark.
					for(HistoryItem hi : HistoryItem.unflatten(items.get("bookmark"))){
						progress.addMark(hi.getCurrentPos());
					}
				}
				
				progrDescr.setVisibility(View.VISIBLE);
				if (m_progrAs == DisplayProgress.AS_QUANTITY){
					// Float math before rounding, e.g. current_pos 49 and overall_pos 200 give
					// 50/200 = 25%.
					final int percent = Math.round(((float)currentPos + 1) / overallPos * 100); 
					progrDescr.setText(resources.getString(TheApp.RM().get_string_fmt_book_progress(), currentPos + 1, overallPos, percent));
				} else {
					// Positions are treated as milliseconds; integer division drops the remainder,
					// e.g. 90500 becomes 90 seconds.
					progrDescr.setText(resources.getString(TheApp.RM().get_string_fmt_audio_progress(), AudioFile.durationStringFromSeconds(currentPos / 1000), AudioFile.durationStringFromSeconds(overallPos / 1000)));
				}
				
				progress.invalidate();
			}
		}
	}
	
	@Override
	protected void update(final ItemData items) {
		// Hidden until the posted Runnable has sized the cover, so an unsized cover never shows.
		layout_for_hide.setVisibility(View.INVISIBLE);

		Typeface bold_font = FontManager.getFont(FontManager.FontFlavour.BOLD);
		title.setTypeface(bold_font);
		author.setTypeface(bold_font);
		progrDescr.setTypeface(bold_font);
		chapter.setTypeface(bold_font);
		// A config_id that is present but not a number throws here; a negative one counts as
		// incomplete data and hides progress.
		final boolean completeDataAvailable = items.containsKey("config_id") && Long.parseLong(items.get("config_id")) >= 0;
		String authorStr = "";
		// Every field whose key matches book_author is collected and joined with commas.
		final List<String> authorList = MiscText.getAllLike(items, "book_author");
		if (authorList.size() == 1){
			authorStr = TextUtils.join("", authorList);
		} else if (authorList.size() > 1){
			authorStr = TextUtils.join(", ", authorList);
		}
		String chapterText = items.get("book_chapter");
		if (!API8.isEmpty(authorStr)){
			author.setVisibility(View.VISIBLE);
			author.setText(authorStr);
		} else {
			author.setVisibility(View.GONE);
		}
		if (MiscText.notNullOrEmpty(chapterText)){
			chapter.setVisibility(View.VISIBLE);
			chapter.setText(chapterText);
		} else {
			chapter.setVisibility(View.GONE);
		}
		
		String titleStr;
		// Falls back to the file name with dashes and underscores turned into spaces, e.g.
		// "war-and_peace" becomes "war and peace".
		if(!MiscText.notNullOrEmpty(titleStr = items.get("book_title"))) {
			titleStr = getFile().getName().replace("-", " ").replace("_", " ");
		}
		
		if(MiscText.notNullOrEmpty(titleStr)){
		    title.setVisibility(View.VISIBLE);
		    title.setText(titleStr);
		}else{
		    title.setVisibility(View.GONE);
		}
		
		Bitmap cpImage = null;
		// Must run after the chapter text is set, because the tree branch appends to it.
		if (completeDataAvailable) {
			updateProgress(items);
		} else {
			updateProgress(null);
		}
		
		// The shared cache is keyed by path.hashCode(), so two paths with the same hash share an
		// entry.
		String path = items.get("book_cover_page_full");
		if (path != null) {
			cpImage = hashHomeCover.get(path.hashCode());
		}
		if (cpImage != null) {
			coverPage.setImageBitmap(cpImage);
			Log_debug.d("SimpleItemView hashCover", "cover from hash cpImage=" + cpImage);
		} else {
			// On a miss the factory loads and sets the cover; the result is cached only when both
			// bitmap and path are non-null.
			cpImage = ItemViewFactory.setCover(getFile(), coverPage, path, ItemViewFactory.CoverType.HISTORY_COVER);
			if (cpImage != null && path != null) {
				hashHomeCover.put(path.hashCode(), cpImage);
			}
		}
		
		// The 64x64 fallback gives a square aspect ratio and a non-zero divisor for the sizing
		// math.
		int coverWidth = 64;
		int coverHeight = 64;
		if (cpImage != null) {
			coverWidth = cpImage.getWidth();
			coverHeight = cpImage.getHeight();
		}
		
		if (m_expansionPos == CoverExpansion.TO_LEFT) {
			View dummyVinil = findViewById(TheApp.RM().get_id_right_vinil());
			dummyVinil.setVisibility(View.GONE);
			// -1 means no image for the left side.
			if (m_coverExpansionId != -1) {
				vinil = (ImageView)findViewById(TheApp.RM().get_id_left_vinil());
				if (vinil != null) {
					vinil.setVisibility(View.VISIBLE);
					vinil.setImageResource(m_coverExpansionId);
				}
			}
		}
		else if (m_expansionPos == CoverExpansion.TO_RIGHT) {
			// The left image is hidden only when both the image id and the left view id are not
			// -1.
			if (m_coverExpansionId != -1 && TheApp.RM().get_id_left_vinil() != -1) {
				View dummyVinil = (ImageView)findViewById(TheApp.RM().get_id_left_vinil());
				if (dummyVinil != null) {
					dummyVinil.setVisibility(View.GONE);
				}
			}
			vinil = (ImageView)findViewById(TheApp.RM().get_id_right_vinil());
			if (vinil != null) {
				vinil.setVisibility(View.VISIBLE);
				vinil.setImageResource(m_coverExpansionId);
			}
		}
		
		final int finalCoverWidth = coverWidth;
		final int finalCoverHeight = coverHeight;
		// Height is known only after layout, so the Runnable reposts itself until the height is
		// non-zero.
		post(new Runnable() {
			@Override
			public void run() {
				int height = layout_for_hide.getHeight();

				if (height == 0) {
					post(this);
				}
				else {
					final int COMPENSATOR = 2;
					if (m_expansionPos == CoverExpansion.TO_LEFT) {
						// Cover takes 11/20 of the height, e.g. height 400 gives 220; a 300x450
						// bitmap then gives width 220*300/450 = 146.
						int newHeight = height * 11 / 20;
						int newWidth = newHeight * finalCoverWidth / finalCoverHeight;
						if (newWidth > getWidth()) {
							// try to fit by width
							newWidth = getWidth() - COMPENSATOR; // COMPENSATOR for border
							newHeight = newWidth * finalCoverHeight / finalCoverWidth;;
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
						coverPage.setLayoutParams(params);
						if (vinil != null) {
							// The side image is matched to the cover height and keeps its own
							// width.
							LinearLayout.LayoutParams paramsVinil = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, newHeight);
							vinil.setLayoutParams(paramsVinil);
						}
					}
					else if (m_expansionPos == CoverExpansion.TO_RIGHT) {
						// Right expansion uses 8/20 of the height, e.g. 400 gives 160.
						int newHeight = height * 8 / 20;
						int newWidth = newHeight * finalCoverWidth / finalCoverHeight;
						if (newWidth > getWidth()) {
							// try to fit by width
							newWidth = getWidth() - COMPENSATOR; // COMPENSATOR for border
							newHeight = newWidth * finalCoverHeight / finalCoverWidth;;
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newWidth, newHeight);
						coverPage.setLayoutParams(params);
						if (vinil != null) {
							LinearLayout.LayoutParams paramsVinil = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, newHeight);
							vinil.setLayoutParams(paramsVinil);
						}
					}
					
					// Shown only after the cover has its final size.
					layout_for_hide.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
