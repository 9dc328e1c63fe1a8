/*
 * Lists the installed fonts with at most one selected. Native code fills a map from font name to
 * file path, and the names sorted alphabetically set the row order. A row index from the selection
 * is turned back into a name and then a path through the sorted list and the map. The constructor
 * loads the data at once, because the count and item lookups need the sorted list.
 */
package com.mitabex.ebookengine.ui.list;

import android.content.Context;
import android.util.Log;

import com.mitabex.ebookengine.nativeiface.NativeIface;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FontListAdapter extends eBookListAdapter {
	private static final String LOG_TAG = "FontListAdapter";
	/**
	 * Maps each font name to its file path, as filled by NativeIface.enumFonts.
	 */
	private HashMap<String, String> m_fonts = new HashMap<String, String>();
	/**
	 * Sorted map keys; a name's position here is its row index. updateData rebuilds it.
	 */
	private List<String> m_sortedFonts;
	
	public FontListAdapter(Context context) {
        super(context);
        setSingleSelect(true);
        updateData();
	}

    /**
     * Stores the new item data, then redraws only that font's row.
     */
    @Override public void onInfoChanged(String filename, ItemData item) {
        Log.e(LOG_TAG, "onInfoChanged");
        updateSingleDataItem(filename, item);
        updateItem(filename);
    }
	
	@Override
	public int getItemsCount() {
		return m_sortedFonts.size();
	}
	
	@Override
	public Object getItem(int index) {
		return m_sortedFonts.get(index);
	}
	
	protected ItemViewFactory getFactory() {
		return ItemViewFactory.getFactory(ItemViewFactory.FactoryVariety.FONTS);
	}

	/**
	 * Finds the row whose name equals obj by a linear scan. If none matches, the whole list is
	 * refreshed.
	 */
	protected void updateItem(Object obj) {
		for (int idx=0; idx<m_sortedFonts.size(); ++idx)
			if (m_sortedFonts.get(idx).equals(obj)) {
				updateItem(idx);
				return;
			}
		notifyDataSetChanged();
	}
	
	protected void updateData() {
		// The map is cleared before the native call, so fonts that are gone disappear from the
		// list.
		m_fonts.clear();
		NativeIface.enumFonts(m_fonts);
		m_sortedFonts = new ArrayList<String>(m_fonts.keySet());
		// Uses String natural order, which is case-sensitive: "Zapf" sorts before "arial".
		Collections.sort(m_sortedFonts);
	}

    @Override
    protected void updateView(ViewHolder vh, int index) {
        Log.e(LOG_TAG, "updateView index=" + index + " isChecked()=" + isChecked(index));
        if (vh != null) {
            String fontname = m_sortedFonts.get(index);
            String fontpath = m_fonts.get(fontname);
            // A new FontItemData is built on each redraw from the row's name and its mapped path.
            getFactory().update(null, vh, new FontItemData(fontpath, fontname));
        }
    }
	
	/**
	 * Checks the row of the exact name given; if no font has that name, the first row is checked
	 * instead. fontname must not be null.
	 */
	public void selectByFontname(String fontname) {
		boolean matchFound = false;
		for (Map.Entry<String, String> fontMapping : m_fonts.entrySet()) {
			String name = fontMapping.getKey();
			if (fontname.equals(name)) {
				matchFound = true;
				setChecked(m_sortedFonts.indexOf(name), true);
				break;
			}
		}
		if (!matchFound)
			setChecked(0, true);
	}
	
	public String getSelectedFontFilename() {
		Set<Integer> itemnums = getSelected();
		// Fails the assertion unless exactly one row is selected; returns that font's file path.
		Assertion.check(itemnums.size() == 1, "Exactly one font can be selected. Now " + itemnums.size());
		int itemnum = itemnums.iterator().next();
		String fontname = m_sortedFonts.get(itemnum);
		String filename = m_fonts.get(fontname);
		return filename;
	}
	
	public String getSelectedFontFamily() {
		Set<Integer> itemnums = getSelected();
		// Same single-selection check; returns the font name rather than its path.
		Assertion.check(itemnums.size() == 1, "Exactly one font can be selected. Now " + itemnums.size());
		int itemnum = itemnums.iterator().next();
		String fontname = m_sortedFonts.get(itemnum);
		return fontname;
	}
	
	/**
	 * Turning a row on clears every selection first, which keeps the list single-select. A call
	 * with false does nothing, so a row can't be unchecked through this method.
	 */
	protected void setChecked(int index, boolean onoff) {
        if (onoff) {
            deselectAll();
            super.setChecked(index, onoff);
            notifyDataSetChanged();
        }
	}

    /**
     * Carries a font's path and name to the item view factory for one row.
     */
    public static class FontItemData extends ItemData {
        public String fontPath, fontName;
        public FontItemData(String fontPath, String fontName) {
            this.fontPath = fontPath;
            this.fontName = fontName;
        }
    }
}
