/*
 * Shows the audiobook catalog as a grid, with one cell per BookInfo from
 * ContentAudioBooksInfoStore, and routes taps to cancel a download, play a downloaded file, or
 * open the info screen. GridAdapter builds each cell in one of three states: downloading,
 * downloaded, or still to be bought or loaded. BookInfoProgresser reports download progress
 * through listeners, which find the right cell through mViewHolders. Listening progress for
 * downloaded files goes through the static updateProgress, which draws cached ItemData at once and
 * refreshes it through ProgressUpdater. registerOnBus wires these listeners and rebuilds the grid,
 * unregisterOnBus closes the progresser, and onDestroy releases the cover bitmaps.
 */
package com.mitabex.ebookengine.ui.paged_activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.ActivityBookInfo;
import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.audio.AudioFile;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.bookinfo.ContentAudioBooksInfoStore;
import com.mitabex.ebookengine.bookinfo.ContentBooksInfoStore;
import com.mitabex.ebookengine.bookinfo.ProgressUpdater;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAudioBooksView extends PagedTabContent {
	private static final String LOG_TAG = "ContentAudioBooksView";
	private static final String sDir = "bgmusic";
	private GridAdapter mAdapter;
	/**
	 * Static, so it is shared by every instance; keyed by local filename, it holds the last
	 * ItemData that ProgressUpdater delivered for that file.
	 */
	private static HashMap<String, ItemData> sCashedInfo = new HashMap<String, ItemData>();
	/** Filename each progress widget was last asked to show. */
	private static WeakHashMap<ProgressWidget, String> sProgressFile = new WeakHashMap<ProgressWidget, String>();

	protected BookInfoStore bookInfoStore;
	protected BookInfoProgresser progresser = null;

	/**
	 * Forwards download progress to setProgress, which ignores the percents it is given and reads
	 * the value again from the progresser.
	 */
	private BookInfoProgresser.OnProgressListener onProgressListener = new BookInfoProgresser.OnProgressListener() {

		@Override
		public void onProgress(BookInfo bookInfo, long cur, long total, int percents) {
			setProgress(bookInfo, percents);
		}
	};
	
	private GridView mGridView;
	/**
	 * The view tag is the adapter position set in getView, and it doubles as the category index in
	 * bookInfoStore.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BookInfo book = bookInfoStore.getCategory((Integer) v.getTag());
			onClickButton(book);
		}
	};
	/**
	 * Maps each bound cell's holder to the hashCode of its book ID, so progress callbacks can find
	 * the cell to redraw; it is cleared before each full rebind.
	 */
	private HashMap<ViewHolder, Integer> mViewHolders = new HashMap<ViewHolder, Integer>();
	private Item[] mItems;
	protected EntityInfoExtractor mEntityInfoExtractor = null;

	/**
	 * Inflates the layout into this view, creates the progresser before the adapter is built, and
	 * makes a tap on a grid cell behave like its button.
	 */
	public ContentAudioBooksView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(inflaterService);

		layoutInflater.inflate(TheApp.RM().get_layout_content_audiobooks_view(), this);

		progresser = new BookInfoProgresser(getContext());

		mGridView = (GridView) findViewById(TheApp.RM().get_id_grid());
		ReloadKeeper();
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookInfo book = bookInfoStore.getCategory(position);
				onClickButton(book);
			}
		});
		
		ContentBooksInfoStore.update(context);
	}

	/**
	 * Rebuilds the Item array and a new adapter from the store's current category list; covers
	 * start null and are decoded later in getView.
	 */
	protected void ReloadKeeper() {
		bookInfoStore = ContentAudioBooksInfoStore.getInstance();
		ArrayList<BookInfo> bookInfoArr = bookInfoStore.getCategoryList();
		mItems = new Item[bookInfoArr.size()];
		for (int i=0; i<bookInfoArr.size(); i++) {
			mItems[i] = new Item(bookInfoArr.get(i));
		}
		mAdapter = new GridAdapter(getContext(), TheApp.RM().get_layout_content_audiobooks_grid_item(), mItems);
		mGridView.setAdapter(mAdapter);

	}

	/**
	 * Releases the progresser and store, recycles every decoded cover, then asks MemoryUtils to
	 * collect; onDestroy calls this.
	 */
	@Override
	public void finalize() {
		if (progresser != null)
			progresser.finalize();
		progresser = null;

		if (bookInfoStore != null)
			bookInfoStore.finalize();
		bookInfoStore = null;

		for (int i=0; i<mItems.length; i++) {
			if (mItems[i].cover != null) {
				MiscDraw.recycleBitmap(mItems[i].cover);
			}
		}

		MemoryUtils.gcOnClose();
	}

	/**
	 * A tap on a book that is downloading cancels the download; otherwise a downloaded book is
	 * played from its local file and any other book opens its info screen.
	 */
	private void onClickButton(BookInfo bookInfo) {
		if (progresser != null && progresser.isNowDownloading(bookInfo)) {
			progresser.stopDownloading(bookInfo);
		} else {
			if (bookInfo.isDownloaded()) {
				EntityMan.launchAudio(getContext(), bookInfo.getLocalFilename());
			} else {
				ActivityBookInfo.show((Activity) getContext(), bookInfo, false);
			}
		}
	}

	/**
	 * Each cover is recycled and nulled so the next getView decodes it again and picks up whatever
	 * getCoverResIdOrDefault returns by then.
	 */
	private void reloadCovers() {
		// invalidate cashed bitmap covers
		for (int i=0; i<mAdapter.getCount(); i++) {
			Item item = mAdapter.getItem(i);
			if (item != null) {
				if (item.cover != null) {
					MiscDraw.recycleBitmap(item.cover);
				}
				item.cover = null;
			}
		}
	}
	
	public static void updateProgress(final ProgressWidget progress, final TextView progrDescr1, final TextView progrDescr2, final String filename) {
		// Cached info is drawn at once, then a fresh read is queued. The callback overwrites the
		// cache and redraws the same widgets only if they still show this filename.
		sProgressFile.put(progress, filename);
		// With no cached entry yet, updateProgressByReadyInfo returns without drawing anything.
		updateProgressByReadyInfo(sCashedInfo.get(filename), progress, progrDescr1, progrDescr2);

		ProgressUpdater.addToQueue(filename, new ProgressUpdater.OnDataReadyListener() {

			@Override
			public void OnDataReady(ItemData info) {
				sCashedInfo.put(filename, info);
				// Grid cells are reused, so a widget may show another file by the time this runs;
				// the check keeps a late result from drawing over the newer book.
				if (filename.equals(sProgressFile.get(progress)))
					updateProgressByReadyInfo(info, progress, progrDescr1, progrDescr2);
			}
		});
	}

	private static void updateProgressByReadyInfo(final ItemData infoMap, final ProgressWidget progress, final TextView progrDescr1, final TextView progrDescr2) {
		if (infoMap == null)
			return;

		// Positions are stored in thousandths and divided into seconds, as
		// durationStringFromSeconds expects. Example: overall_pos "125000" gives max_pos 125 and
		// current_pos "62000" gives cur_pos 62, so percents is round(63/125*100) = 50. Any
		// overall_pos under 2000 leaves max_pos at 1 or 0, so nothing is drawn.
		int max_pos = Math.max(1, Integer.parseInt(infoMap.get("overall_pos"))) / 1000;
		if (max_pos > 1) {
			int cur_pos = Integer.parseInt(infoMap.get("current_pos")) / 1000;
			int percents = Math.round(((float)(cur_pos + 1) / max_pos) * 100);

			progress.setVisibility(View.VISIBLE);
			// The bar tops out at max_pos - 1 while percents counts cur_pos + 1, so the last
			// second fills the bar and reads 100% (cur_pos 124 of 125 gives 100).
			progress.setMaxPosition(max_pos - 1);
			progress.setPosition(cur_pos);

			if (infoMap.containsKey("bookmark")) {
				// Bookmark positions are converted to seconds the same way, so the marks sit on
				// the bar's scale.
				HistoryItem[] bookMarks = HistoryItem.unflatten(infoMap.get("bookmark"));
				for (HistoryItem item : bookMarks)
					progress.addMark(item.getCurrentPos() / 1000);
			}

			// With one text view, current time, total and percent share a line; getView always
			// passes null here, so grid cells use this form.
			if (progrDescr2 == null) {
				progrDescr1.setVisibility(View.VISIBLE);
				progrDescr1.setText(AudioFile.durationStringFromSeconds(cur_pos) + " " + AudioFile.durationStringFromSeconds(max_pos) + " (" + percents + "%)");
			} else {
				progrDescr1.setVisibility(View.VISIBLE);
				progrDescr1.setText(AudioFile.durationStringFromSeconds(cur_pos));

				progrDescr2.setVisibility(View.VISIBLE);
				progrDescr2.setText(AudioFile.durationStringFromSeconds(max_pos) + " (" + percents + "%)");
			}
			progress.invalidate();
		}
	}

	/**
	 * Only the first holder whose hash matches is redrawn; books from another store, or with no
	 * bound cell, are ignored.
	 */
	public void setProgress(BookInfo bookInfo, int percents) {
		if (bookInfoStore.isMyBook(bookInfo)) {
			int bookID = bookInfo.getBookID().hashCode();
			for (Map.Entry<ViewHolder, Integer> entry : mViewHolders.entrySet()) {
				if (entry.getValue() == bookID) {
					updateProgress(entry.getKey(), bookInfo, progresser.getProgress(bookInfo));
					return;
				}
			}
		}
	}

	/**
	 * Switches a cell to the download state: titles are hidden, the bar uses a 0 to 100 scale, and
	 * the button becomes Cancel, whose click reaches onClickButton and stops the download.
	 */
	public void updateProgress(ViewHolder vHolder, BookInfo bookInfo, int percents) {
		if (vHolder.title != null)
			vHolder.title.setVisibility(View.GONE);
		if (vHolder.categoryTitle != null)
			vHolder.categoryTitle.setVisibility(View.GONE);
		vHolder.progress.setMaxPosition(100);
		vHolder.progress.setPosition(percents);
		vHolder.progress.setVisibility(View.VISIBLE);
		vHolder.progress.invalidate();

		vHolder.progrDescr.setText(progresser.getProgressShortText(bookInfo));
		vHolder.progrDescr.setVisibility(View.VISIBLE);

		vHolder.btnBuy.setVisibility(View.VISIBLE);
		vHolder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
		vHolder.btnBuy.setOnClickListener(onButtonClickListener);
	}

	/**
	 * Resumes the progresser and installs its callbacks, then rebuilds the grid so cells reflect
	 * the current download and purchase state.
	 */
	@Override
	public void registerOnBus(ScopedBus bus) {
		Log_debug.e(LOG_TAG, "registerOnBus");
		bus.register(this);
		
		progresser.Resume();
		progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
			@Override
			public void onInit() {
				// The progress listener is attached here only when a download is already running
				// once initialisation finishes.
				if (progresser.isNowDownloading())
					progresser.setOnProgressListener(onProgressListener);
				if (bookInfoStore.isIABpresent())
					progresser.setupIAB(getContext(), bookInfoStore, new Runnable() {
						@Override
						public void run() {
							// Once in-app billing setup completes, every cell is rebound so
							// purchase state shows on the buttons.
							mViewHolders.clear();
							mAdapter.notifyDataSetChanged();
						}
					});
			}
		});
		progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
			@Override
			public void onFinish(BookInfo bookInfo, String filename, boolean success, String errMsg, boolean no_retry_possible) {
				// On success the new local filename is recorded and the covers are dropped; on
				// failure, errMsg, if present, is shown as a toast. Either way every cell is
				// rebound.
				if (bookInfoStore.isMyBook(bookInfo)) {
					if (success) {
						reloadCovers();
						bookInfo.setLocalFilename(filename);
					} else if (errMsg != null)
						Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
					mViewHolders.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		progresser.setOnProgressListener(onProgressListener);
		ReloadKeeper();
	}

	@Override
	public void unregisterOnBus(ScopedBus bus) {
		Log_debug.e(LOG_TAG, "unregisterOnBus");
		bus.unregister(this);
		// Closes the progresser, which registerOnBus resumes the next time the view is registered.
		progresser.close();
	}
	
	@Override
	public void onDestroy() {
		finalize();
	}

	/**
	 * Handles only request code 1 with RESULT_OK. A bookInfo extra that is not valid JSON ends the
	 * handling without buying anything.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			BookInfo bookInfo = null;
			try {
				bookInfo = new BookInfo(new JSONObject(data.getExtras().getString("bookInfo")));
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			if (bookInfoStore.isMyBook(bookInfo)) {
				// valueOf throws IllegalArgumentException if the BuyAt extra does not name a
				// constant; a null sku passes false as the last argument.
				BookInfo.BuyAt buyAt = BookInfo.BuyAt.valueOf(data.getExtras().getString("BuyAt"));
				String sku = data.getExtras().getString("sku");
				if (bookInfo.isAudio())
					progresser.buyAudioBook(buyAt, bookInfo, sku, (sku == null ? false : true));
				else
					progresser.buyBook(buyAt, bookInfo, sku, (sku == null ? false : true));
				// Attached again so the purchase's download reports progress to this grid.
				progresser.setOnProgressListener(onProgressListener);
			}
		}
	}

	/**
	 * Caches a cell's child views and is stored as the cell's tag; categoryTitle stays null when
	 * the resource id lookup returns -1.
	 */
	private static class ViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView categoryTitle;
		public ProgressWidget progress;
		public TextView progrDescr;
		public TextView btnBuy;
	}

	/**
	 * Pairs a book with its decoded cover, which stays null until getView decodes it and goes back
	 * to null after reloadCovers.
	 */
	private static class Item {
		public BookInfo bookInfo;
		public Bitmap cover;

		public Item(BookInfo p_bookInfo) {
			bookInfo = p_bookInfo;
		}
	}

	private class GridAdapter extends ArrayAdapter<Item> {
		public GridAdapter(Context context, int rowResourceId, Item[] objects) {
			super(context, rowResourceId, objects);
		}

		/**
		 * Hides the top dash line on the first row and the right dash line on the last column, and
		 * only on API 11 or later. With 3 columns, positions 0 to 2 lose the horizontal line and
		 * positions 2, 5, 8 lose the vertical one.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void showHideBorders(int position, View view) {
			if (TheApp.isAPI11OrLater()) {
				int numColums = mGridView.getNumColumns();
				if (position < numColums)
					view.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.GONE);
				else
					view.findViewById(TheApp.RM().get_id_dashline_hor()).setVisibility(View.VISIBLE);

				if ((position + 1) % numColums == 0)
					view.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.GONE);
				else
					view.findViewById(TheApp.RM().get_id_dashline_vert()).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Reuses the holder from the tag of a recycled view; a freshly inflated view, or one
		 * without a tag, gets a new holder, and fonts are applied to it once.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag != null)
					viewHolder = (ViewHolder) tag;
			} else {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(TheApp.RM().get_layout_content_audiobooks_grid_item(), parent, false);
			}

			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.progress = ((ProgressWidget)convertView.findViewById(TheApp.RM().get_id_progress()));
				viewHolder.progress.setMaxPosition(100);
				viewHolder.cover = (ImageView) convertView.findViewById(TheApp.RM().get_id_cover_page());
				viewHolder.progrDescr = (TextView) convertView.findViewById(TheApp.RM().get_id_progress_description());
				viewHolder.btnBuy = (TextView) convertView.findViewById(TheApp.RM().get_id_btnBuy());
				viewHolder.title = (TextView) convertView.findViewById(TheApp.RM().get_id_title());
				if (TheApp.RM().get_id_ContentCategoryTitle() != -1)
					viewHolder.categoryTitle = (TextView) convertView.findViewById(TheApp.RM().get_id_ContentCategoryTitle());
				convertView.setTag(viewHolder);
				
				EbrActivity.fontToAllTextView(convertView);
			}
			
			showHideBorders(position, convertView);
			
			final Item item = getItem(position);
			int bookID = item.bookInfo.getBookID().hashCode();
			// Registers this holder under the current book so setProgress can redraw it while the
			// download runs.
			mViewHolders.put(viewHolder, bookID);

			boolean now_downloading = progresser.isNowDownloading(item.bookInfo);
			// onButtonClickListener reads this position back to look up the book.
			viewHolder.btnBuy.setTag(position);
			ImageView deleteBtn = (ImageView) convertView.findViewById(TheApp.RM().get_id_book_delete());
			deleteBtn.setVisibility(View.GONE);
			if (now_downloading) {
				updateProgress(viewHolder, item.bookInfo, progresser.getProgress(item.bookInfo));
			} else {

				if (viewHolder.title != null)
					viewHolder.title.setVisibility(View.VISIBLE);
				if (viewHolder.categoryTitle != null)
					viewHolder.categoryTitle.setVisibility(View.VISIBLE);
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.progrDescr.setVisibility(View.GONE);

				if (item.bookInfo.isDownloaded()) {
					viewHolder.btnBuy.setVisibility(View.GONE);

					deleteBtn.setVisibility(View.VISIBLE);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the user confirms, the file's reading history and the file or
							// directory itself are deleted, then covers are dropped and the grid
							// is rebound.
							Message.ShowMessage(getContext(), TheApp.RM().get_string_book_delete_title(), TheApp.RM()
									.get_string_book_delete_msg(), TheApp.RM().get_string_txtOk(),
									TheApp.RM().get_string_txtCancel(), new Runnable() {
										@Override
										public void run() {
											ReadingHistory readingHistory = new ReadingHistory();
											HashSet<String> group = new HashSet<String>();
											group.add(item.bookInfo.getLocalFilename());
											readingHistory.deleteFromHistory(group,
													EnumSet.of(ReadingHistory.CleanupRetainPolicy.DELETE_ALL));
											DirectoryCoordinator.deleteDirectoryOrFile(item.bookInfo.getLocalFilename());

											reloadCovers();
											mAdapter.notifyDataSetChanged();
										}
									});
						}
					});
				} else {
					boolean paidOptional = item.bookInfo.isPaidOptional();
					// A paid book that is neither bought nor optionally paid shows its IAB buy
					// text; the button is enabled only if the book is IAB or has book art. Every
					// other book shows the Load text.
					if (item.bookInfo.isPaid() && item.bookInfo.isBuyed() == BookInfo.BuyAt.NONE && !paidOptional) {
						if (item.bookInfo.isIAB() || item.bookInfo.hasBookArt()) {
							viewHolder.btnBuy.setVisibility(View.VISIBLE);
							viewHolder.btnBuy.setEnabled(true);
							viewHolder.btnBuy.setText(item.bookInfo.getBuyText(BookInfo.BuyAt.IAB));
						} else {
							viewHolder.btnBuy.setVisibility(View.VISIBLE);
							viewHolder.btnBuy.setEnabled(false);
							viewHolder.btnBuy.setText(item.bookInfo.getBuyText(BookInfo.BuyAt.IAB));
						}
					} else {
						viewHolder.btnBuy.setVisibility(View.VISIBLE);
						viewHolder.btnBuy.setEnabled(true);
						viewHolder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
					}
					viewHolder.btnBuy.setOnClickListener(onButtonClickListener);
				}
			}

			viewHolder.title.setText(item.bookInfo.getBookName());
			if (viewHolder.categoryTitle != null)
				viewHolder.categoryTitle.setText(item.bookInfo.getCategoryTitle());
			// Only idle downloaded books show listening progress. Other cells detach their widget
			// from sProgressFile so a pending ProgressUpdater callback for a previous file cannot
			// draw into it.
			if (now_downloading == false && item.bookInfo.isDownloaded())
				updateProgress(viewHolder.progress, viewHolder.progrDescr, null, item.bookInfo.getLocalFilename());
			else {
				sProgressFile.remove(viewHolder.progress);
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.progrDescr.setVisibility(View.GONE);
			}
			// Covers are decoded once per Item and kept until reloadCovers or finalize recycles
			// them.
			if (item.cover == null)
				item.cover = BitmapFactory.decodeResource(getContext().getResources(),
						item.bookInfo.getCoverResIdOrDefault(getContext(), CoverImageView.CoverType.BIG));
			viewHolder.cover.setImageBitmap(item.cover);

			return convertView;
		}
	}
	
	/**
	 * Keeps a single extractor, reusing it through update for later books rather than constructing
	 * a new one each time.
	 */
	protected EntityInfoExtractor createEntityInfoExtractor(eFile book) {
		EntityInfoExtractor.WhatInfo whatInfo = EntityInfoExtractor.WhatInfo.ALL;
		if (mEntityInfoExtractor == null)
			mEntityInfoExtractor = new EntityInfoExtractor(book, whatInfo);
		else
			mEntityInfoExtractor.update(book, whatInfo);
		return mEntityInfoExtractor;
	}
	
	/**
	 * Redraws the grid once the metadata queue reports EMPTY, so cells pick up the newly extracted
	 * info.
	 */
	@Subscribe public void onMetaInfoQueueState(final MetaInfoQueueStateEvent event) {
		if (event.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY) {
			Log_debug.d(LOG_TAG, "onMetaInfoQueueState");
			mAdapter.notifyDataSetChanged();
		}
	}
}
