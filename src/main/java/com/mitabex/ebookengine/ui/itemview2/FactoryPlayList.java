/*
 * Draws progress only on the playlist row whose path matches the track the player currently holds.
 * That row gets a playing or paused icon, a bar measured in milliseconds and elapsed/total time
 * text, while every other row hides its progress views. The player comes from the row's
 * PlayListItemData, and the playing state comes from a static AudioPlayer check.
 */
package com.mitabex.ebookengine.ui.itemview2;

import android.view.View;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.list.PlayListAdapter;
import com.mitabex.ebookengine.ui.list.ViewHolder;

public class FactoryPlayList extends ItemViewFactory {
	private static final String LOG_TAG = "FactoryPlayList";

	@Override
	protected void updateAudioProgress(eFile ef, ViewHolder ivh, ItemData itData) {
		ivh.selection_box.setVisibility(View.GONE);
		// Resetting the position first clears any value left from an earlier bind of this holder.
		ivh.progress.setPosition(0);
		final PlayListAdapter.PlayListItemData data = ((PlayListAdapter.PlayListItemData)itData);
		final AudioPlayer p = data.mPlayer;

		// The isEmpty check comes first, so getCurrentAudioFile is called only when the player
		// holds a track. Rows are matched to that track by absolute path.
		if (!p.isEmpty() && p.getCurrentAudioFile().getAbsolutePath().equals(ef.getAbsolutePath())) {
			// Milliseconds become whole seconds for the text only; 95500 ms shows as 95 s, while
			// the bar keeps millisecond positions.
			final long current = (long)p.getCurrentPosition() / 1000;
			final long duration = (long)p.getCurrentDuration() / 1000;
			ivh.icon.setImageResource((AudioPlayer.isPlaying())
					? TheApp.RM().get_drawable_isplaying()
					: TheApp.RM().get_drawable_ispaused());
			ivh.progress.setVisibility(View.VISIBLE);
			ivh.progress.setMaxPosition((int)p.getCurrentDuration());
			ivh.progress.setPosition((int)p.getCurrentPosition());
			ivh.progress_description.setVisibility(View.VISIBLE);
			ivh.progress_description.setText(TheApp.getContext().getResources().getString(
					TheApp.RM().get_string_fmt_audio_progress(),
					AudioFile.durationStringFromSeconds(current),
					AudioFile.durationStringFromSeconds(duration)));
		} else {
			ivh.progress_description.setVisibility(View.GONE);
			ivh.progress.setVisibility(View.GONE);
		}
	}
}
