/*
 * Binds a dictionary row by hiding the progress, rating, purchase, counter and size views, then
 * showing the selection box, a fixed dictionary icon and the dictionary name. Both update and
 * updateDictPackageFileView run the same code, and itData must be a
 * DictionariesListAdapter.DictItemData or the cast fails.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.list.DictionariesListAdapter;
import com.mitabex.ebookengine.ui.list.ViewHolder;

public class FactoryDictionaries extends ItemViewFactory {
	private static final String LOG_TAG = "FactoryDictionaries";

	@Override
	public void update(eFile ef, ViewHolder ivh,  ItemData itData) {
		// Every row passes straight to the dictionary layout, whatever kind of file ef is.
		updateDictPackageFileView(ef, ivh, itData);
	}

	@Override
	public void updateDictPackageFileView(eFile ef, ViewHolder ivh, ItemData itData) {
		ivh.bookmark_name.setVisibility(View.GONE);
		ivh.btnBuy.setVisibility(View.GONE);
		ivh.counter.setVisibility(View.GONE);
		ivh.description.setVisibility(View.GONE);
		ivh.progress.setVisibility(View.GONE);
		ivh.progress_description.setVisibility(View.GONE);
		ivh.rating.setVisibility(View.GONE);
		ivh.filesize.setVisibility(View.GONE);
		
		ivh.selection_box.setVisibility(View.VISIBLE);
		ivh.icon.setImageResource(TheApp.RM().get_drawable_fileman_dict());
		ivh.filename.setVisibility(View.VISIBLE);
		ivh.filename.setText(((DictionariesListAdapter.DictItemData)itData).mDictName);
	}
}
