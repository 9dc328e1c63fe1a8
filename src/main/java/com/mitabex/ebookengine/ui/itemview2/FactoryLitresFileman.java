/*
 * Chooses how a file manager row is drawn. Rows under the catalog path go to the LitresCatalit
 * held by the row data, and the catalog root gets a labelled category view. Any other path falls
 * back to the base factory. Readable labels come from matching the path against the category
 * table, and updateProgress repaints a row with loaded and total megabytes, a percent and a cancel
 * label.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.catalit.LitresCatalit;
import com.mitabex.ebookengine.ui.list.LitresFileListAdapter;
import com.mitabex.ebookengine.ui.list.ViewHolder;

public class FactoryLitresFileman extends ItemViewFactory {
	private static final String LOG_TAG = "FactoryLitresFileman";

	@Override
	public void update(eFile ef, ViewHolder ivh,  ItemData itData) {
		if (LitresCatalit.isLitresPath(ef.getAbsolutePath())) {
			final LitresFileListAdapter.LitresItemData ldata = (LitresFileListAdapter.LitresItemData)itData;
			final LitresCatalit litres = ldata.mLitresAdapter;

			// When the row data has no adapter, non-root catalog rows also get the root-style
			// view.
			if (litres != null && !LitresCatalit.isLitresRoot(ef)) {
				litres.update(ef, ivh, itData);
			} else {
				updateLitresRootView(ef, ivh, itData);
			}
		} else {
			super.update(ef, ivh, itData);
		}
	}

	public String getReadableFilenameFrom(String absolutePath) {
		if (LitresCatalit.isLitresRoot(absolutePath)) {
			return TheApp.getContext().getString(TheApp.RM().get_string_litres_root());
		} else if (LitresCatalit.isLitresPath(absolutePath)) {
			final String[] cats = LitresCatalit.LITRES_CATEGORIES;
			final int[] cat_resources = LitresCatalit.LITRES_CATEGORIES_NAMES;

			// LITRES_CATEGORIES and LITRES_CATEGORIES_NAMES are read as parallel arrays, so entry
			// i of one pairs with entry i of the other. A path that matches no category comes back
			// prefixed with ">".
			for (int i = 0; i < cats.length; i++) {
				if (absolutePath.equals(cats[i])) {
					return TheApp.getContext().getString(cat_resources[i]);
				}
			}
			return ">" + absolutePath;
		} else {
			return ">" + absolutePath;
		}
	}

	public void updateLitresRootView(eFile ef, ViewHolder ivh,  ItemData itData) {
		ivh.btnBuy.setVisibility(View.GONE);
		ivh.rating.setVisibility(View.GONE);
		ivh.counter.setVisibility(View.GONE);
		ivh.bookmark_name.setVisibility(View.GONE);

		ivh.description.setVisibility(View.VISIBLE);
		ivh.description.setText(getReadableFilenameFrom(ef.getAbsolutePath()));

		ivh.filename.setVisibility(View.GONE);
		ivh.filesize.setVisibility(View.GONE);

		ivh.icon.setImageResource(LitresCatalit.getCategoryIcon(ef));

		ivh.progress.setVisibility(View.GONE);
		ivh.progress_description.setVisibility(View.GONE);
		ivh.selection_box.setVisibility(View.GONE);
	}

	/**
	 * Shows download progress in megabytes and percent, with a cancel button.
	 */
	public void updateProgress(ViewHolder vh, long loaded_size, long total_size, int percent) {
		if (vh == null) { return ; }

		// Each view is checked for null on its own, so a holder missing some views still updates
		// the others.
		if (vh.progress != null) {
			vh.progress.setPosition(percent);
			vh.progress.setMaxPosition(100);
			vh.progress.setVisibility(View.VISIBLE);
		}
		if (vh.progress_description != null) {
			vh.progress_description.setVisibility(View.VISIBLE);
			vh.progress_description.setText(
				Math.round(loaded_size / 1024.0f / 1024 * 100) / 100.0f +
				TheApp.getContext().getResources().getString(TheApp.RM().get_string_strMb()) +
				"/" +
				Math.round(total_size / 1024.0f / 1024 * 100) / 100.0f +
				TheApp.getContext().getResources().getString(TheApp.RM().get_string_strMb()) +
				" (" + percent + "%)");
		}
		if (vh.btnBuy != null) {
			// The buy button is relabelled with the cancel text and shown.
			vh.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
			vh.btnBuy.setVisibility(View.VISIBLE);
		}
	}
}
