/*
 * Binds a font row by hiding the detail views and the icon frame, then showing the font's display
 * name drawn in that font. FontManager looks up the typeface by the base name of the font file, so
 * fontPath decides how the text looks and fontName decides what it says.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.graphics.Typeface;
import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.list.FontListAdapter;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.FontManager;

import org.apache.commons.io.FilenameUtils;

public class FactoryFonts extends ItemViewFactory {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "FactoryFonts";

	@Override
	public void update(eFile ef, ViewHolder ivh,  ItemData itData) {
		updateFontFileView(ef, ivh, itData);
	}

	@Override
	public void updateFontFileView(eFile ef, ViewHolder ivh,  ItemData itData) {
		ivh.bookmark_name.setVisibility(View.GONE);
		ivh.btnBuy.setVisibility(View.GONE);
		ivh.counter.setVisibility(View.GONE);
		ivh.description.setVisibility(View.GONE);
		ivh.progress.setVisibility(View.GONE);
		ivh.progress_description.setVisibility(View.GONE);
		ivh.rating.setVisibility(View.GONE);
		ivh.filesize.setVisibility(View.GONE);

		ivh.selection_box.setVisibility(View.VISIBLE);

		// The icon frame is found from the row root on each bind and hidden, so font rows show no
		// icon.
		final View icon_frame = (View)ivh.root.findViewById(TheApp.RM().get_id_icon_frame());
		icon_frame.setVisibility(View.GONE);

		final FontListAdapter.FontItemData fontItem = (FontListAdapter.FontItemData)itData;
		// Example: a fontPath of /fonts/Serif.ttf gives the key Serif, because getBaseName drops
		// both the directory and the extension.
		final String baseFontName = FilenameUtils.getBaseName(fontItem.fontPath);
		final Typeface typeface = FontManager.getFont(baseFontName);

		ivh.filename.setVisibility(View.VISIBLE);
		ivh.filename.setTypeface(typeface);

		ivh.filename.setText(fontItem.fontName);
	}
}
