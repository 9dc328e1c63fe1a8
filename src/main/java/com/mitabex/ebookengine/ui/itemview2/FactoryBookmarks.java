/*
 * Draws the progress bar, progress text and optional bookmark name of a bookmark row from the
 * HistoryItem held in the row's ItemData, replacing the base factory's book and audio progress
 * steps. Both overrides cast itData to BookmarksListAdapter.HistoryItemData, so the row data must
 * come from the bookmarks adapter. The book variant counts positions from one, while the audio
 * variant treats positions as milliseconds.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.view.View;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.list.BookmarksListAdapter;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.MiscText;

public class FactoryBookmarks extends ItemViewFactory {

	@Override
	protected void updateBookProgress(eFile ef, ViewHolder ivh, ItemData itData) {
		final BookmarksListAdapter.HistoryItemData data = (BookmarksListAdapter.HistoryItemData)itData;
		final HistoryItem hItem = data.mHItem;
		// Clamping to at least 1 prevents a division by zero below and keeps the max position at
		// zero or more. Example: current 9 of overall 40 gives (9+1)/40*100 = 25 percent, shown as
		// position 10 of 40.
		final int size_total = Math.max(1, hItem.getOverallPos());
		final int size_current = hItem.getCurrentPos();
		final int progress = Math.round((size_current + 1.0f) / (float)size_total * 100.0f);

		ivh.progress.setVisibility(View.VISIBLE);
		ivh.progress.setMaxPosition(size_total - 1);
		ivh.progress.setPosition(size_current);

		// Clearing before adding leaves exactly one mark at the current position, so a mark from
		// an earlier bind of this holder does not stay.
		ivh.progress.clearMarks();
		ivh.progress.addMark(size_current);

		ivh.progress_description.setVisibility(View.VISIBLE);
		ivh.progress_description.setText(TheApp.getContext().getResources().getString(
				TheApp.RM().get_string_fmt_book_progress(), size_current+1, size_total, progress));

		final String bookmarkName = hItem.getName();
		// The name views are shown only for a non-empty name; otherwise their visibility is left
		// as it was. Unlike the audio variant, this branch also makes the description visible.
		if (MiscText.notNullOrEmpty(bookmarkName)) {
			ivh.description.setVisibility(View.VISIBLE);
			ivh.bookmark_name.setVisibility(View.VISIBLE);
			ivh.bookmark_name.setText(TheApp.getContext().getResources().getString(
					TheApp.RM().get_string_fmt_bookmark_name(), bookmarkName));
		}
	}

	@Override
	protected void updateAudioProgress(eFile ef, ViewHolder ivh, ItemData itData) {
		final BookmarksListAdapter.HistoryItemData data = (BookmarksListAdapter.HistoryItemData)itData;
		final HistoryItem hItem = data.mHItem;
		final int size_total = Math.max(1, hItem.getOverallPos());
		final int size_current = hItem.getCurrentPos();
		// There is no +1 here, unlike the book variant. Example: 30000 of 120000 gives 25 percent,
		// and the text uses 30 and 120 seconds after the integer division by 1000.
		final int progress = Math.round((float)size_current / size_total * 100.0f);

		ivh.progress.setVisibility(View.VISIBLE);
		ivh.progress.setMaxPosition(size_total - 1);
		ivh.progress.setPosition(size_current);

		ivh.progress.clearMarks();
		ivh.progress.addMark(size_current);

		ivh.progress_description.setVisibility(View.VISIBLE);
		ivh.progress_description.setText(TheApp.getContext().getResources().getString(
				TheApp.RM().get_string_fmt_audio_progress(),
				AudioFile.durationStringFromSeconds(size_current/1000),
				AudioFile.durationStringFromSeconds(size_total/1000), progress));

		final String bookmarkName = hItem.getName();
		if (bookmarkName != null && !API8.isEmpty(bookmarkName)) {
			ivh.bookmark_name.setVisibility(View.VISIBLE);
			ivh.bookmark_name.setText(TheApp.getContext().getResources().getString(
					TheApp.RM().get_string_fmt_bookmark_name(), bookmarkName));
		}
	}
}
