/*
 * Shows a grid of books taken from a shared store, and draws each one in one of three states:
 * downloading, downloaded, or not yet downloaded. The constructor and ReloadKeeper wrap each store
 * entry in an Item and bind them through GridAdapter, whose getView picks the state and fills the
 * cell. Download progress comes from BookInfoProgresser through onProgressListener into
 * setProgress, which finds the cell showing that book through mViewHolders. registerOnBus attaches
 * the progresser callbacks and must run before progress or finish events are delivered. Decoded
 * cover bitmaps are cached on each Item; reloadCovers drops them so the next notifyDataSetChanged
 * decodes them again.
 */
package com.mitabex.ebookengine.ui.paged_activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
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
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfo.BuyAt;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.bookinfo.ContentBooksInfoStore;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.ScopedBus;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentBooksView extends PagedTabContent {

	private static final String LOG_TAG = "ContentBooksView";

	/**
	 * Wraps one store entry and caches its decoded bitmaps, so getView decodes a cover or picture
	 * only when the cache is empty. reloadCovers clears the cover, and finalize recycles both
	 * bitmaps.
	 */
	private static class Item {
		public BookInfo bookInfo;
		public Bitmap picture;
		public Bitmap cover;
		
		public Item(BookInfo bookInfo) {
			this.bookInfo = bookInfo;
		}
		
	}

	/**
	 * Caches a cell's child views. picture, pattern1, pattern2, title and categoryTitle stay null
	 * when the layout reports id -1 for them, so every use checks for null.
	 */
	private static class ViewHolder {
		public ProgressWidget progress;
		public ImageView picture;
		public View pattern1;
		public View pattern2;
		public ImageView cover;
		public TextView title;
		public TextView progrDescr;
		public TextView categoryTitle;
		public TextView btnBuy;
	}

	private class GridAdapter extends ArrayAdapter<Item> {

		public GridAdapter(Context context, int textViewResourceId, Item[] o) {
			super(context, textViewResourceId, o);
		}

		@TargetApi(11)
		private void showHideBorders(int position, View view)	{
			if(TheApp.isAPI11OrLater()) {
				int mNumColumns = mGridView.getNumColumns();
				if(position < mNumColumns)	{
					// no horizontal line above the first row
					(view.findViewById(TheApp.RM().get_id_dashline_hor())).setVisibility(View.GONE);
				} else {
					(view.findViewById(TheApp.RM().get_id_dashline_hor())).setVisibility(View.VISIBLE);
				}
	
				if((position+1) % mNumColumns == 0)	{
					(view.findViewById(TheApp.RM().get_id_dashline_vert())).setVisibility(View.GONE);
				} else {
					(view.findViewById(TheApp.RM().get_id_dashline_vert())).setVisibility(View.VISIBLE);
				}
			}
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled view that has no tag keeps its layout but gets a new holder below.
			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag != null)
					holder = (ViewHolder) tag;
			} else {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(TheApp.RM().get_layout_content_books_grid_item(), parent, false);
			}
			if (holder == null) {
				holder = new ViewHolder();
				holder.progress = (ProgressWidget) convertView.findViewById(TheApp.RM().get_id_progress());
				// A scale of 100 matches download percentages; a downloaded book later sets its
				// own reading-position scale.
				holder.progress.setMaxPosition(100);
				if (TheApp.RM().get_id_picture() != -1)
					holder.picture = (ImageView) convertView.findViewById(TheApp.RM().get_id_picture());
				if (TheApp.RM().get_id_pattern1() != -1)
					holder.pattern1 = (View) convertView.findViewById(TheApp.RM().get_id_pattern1());
				if (TheApp.RM().get_id_pattern2() != -1)
					holder.pattern2 = (View) convertView.findViewById(TheApp.RM().get_id_pattern2());
				holder.cover = (ImageView) convertView.findViewById(TheApp.RM().get_id_cover_page());
				holder.progrDescr = (TextView) convertView
						.findViewById(TheApp.RM().get_id_progress_description());
				holder.btnBuy = (TextView) convertView.findViewById(TheApp.RM().get_id_btnBuy());
				if(TheApp.RM().get_id_title() != -1)
					holder.title = (TextView) convertView.findViewById(TheApp.RM().get_id_title());
				if(TheApp.RM().get_id_ContentCategoryTitle() != -1)
					holder.categoryTitle = (TextView) convertView.findViewById(TheApp.RM().get_id_ContentCategoryTitle());
				convertView.setTag(holder);
				
				EbrActivity.fontToAllTextView(convertView);
			}

			showHideBorders(position, convertView);
			
			final Item item = (Item) getItem(position);
			int bookInfoId = item.bookInfo.hashCode();
			// Points this holder at the entry it now shows. The map is keyed by holder, so a
			// recycled holder replaces its old mapping, and setProgress only reaches holders that
			// are currently bound.
			mViewHolders.put(holder, bookInfoId);
			boolean inProgress = progresser.isNowDownloading(item.bookInfo);
			// onButtonClickListener reads this position back and looks the entry up in the store
			// by index, so list order must match the store's category order.
			holder.btnBuy.setTag(position);
			final ImageView deleteButton = (ImageView) convertView.findViewById(TheApp.RM().get_id_book_delete());
			
			// The delete button is hidden by default and only shown for a downloaded book that is
			// not downloading.
			deleteButton.setVisibility(View.GONE);
			if (inProgress == true) {
				updateProgress(holder, item.bookInfo, progresser.getProgress(item.bookInfo));
			} else {
				if (holder.picture != null)
					holder.picture.setVisibility(View.VISIBLE);
				if (holder.pattern1 != null)
					holder.pattern1.setVisibility(View.VISIBLE);
				if (holder.pattern2 != null)
					holder.pattern2.setVisibility(View.VISIBLE);
				if (holder.categoryTitle != null)
					holder.categoryTitle.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.GONE);
				holder.progrDescr.setVisibility(View.GONE);
					if (item.bookInfo.isDownloaded()) {
						holder.btnBuy.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
						deleteButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Message.ShowMessage(getContext(), TheApp.RM().get_string_book_delete_title(), TheApp.RM().get_string_book_delete_msg(), TheApp.RM().get_string_txtOk(), TheApp.RM().get_string_txtCancel(), new Runnable() {
								
								@Override
								public void run() {
									// Deletion removes every history entry for the file, then the
									// file itself. After that, cached covers are dropped and the
									// grid is rebound, so the cell falls back to the
									// not-downloaded state.
									ReadingHistory mReadingHistory = new ReadingHistory();
									HashSet<String> filenameSet = new HashSet<String>();
									filenameSet.add(item.bookInfo.getLocalFilename());
									mReadingHistory.deleteFromHistory(filenameSet, EnumSet.of(ReadingHistory.CleanupRetainPolicy.DELETE_ALL));											
									new File(item.bookInfo.getLocalFilename()).delete();
									reloadCovers();
									mAdapter.notifyDataSetChanged();
								}
								});
							}
						});
						
					} else {
						// A free, already bought or paid-optional book gets an enabled load
						// button. An unbought paid book shows the buy text, and the button is
						// disabled when the book has neither IAB nor BookArt.
						final boolean isPaidOptional = item.bookInfo.isPaidOptional();
						if(item.bookInfo.isPaid() == false) { 
							// бесплатная
							holder.btnBuy.setVisibility(View.VISIBLE);
							holder.btnBuy.setEnabled(true);
							holder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
						} else {
							// платная
							if (item.bookInfo.isBuyed() != BuyAt.NONE || isPaidOptional) {							
								holder.btnBuy.setVisibility(View.VISIBLE);
								holder.btnBuy.setEnabled(true);
								holder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
							} else {
								if (item.bookInfo.isIAB()) {
									holder.btnBuy.setVisibility(View.VISIBLE);
									holder.btnBuy.setEnabled(true);
									holder.btnBuy.setText(item.bookInfo.getBuyText(BuyAt.IAB));
								}
								else if (item.bookInfo.hasBookArt()) {
									holder.btnBuy.setVisibility(View.VISIBLE);
									holder.btnBuy.setEnabled(true);
									holder.btnBuy.setText(item.bookInfo.getBuyText(BuyAt.IAB));
								} else {
									holder.btnBuy.setVisibility(View.VISIBLE);
									holder.btnBuy.setEnabled(false);
									holder.btnBuy.setText(item.bookInfo.getBuyText(BuyAt.IAB));
								}
							}
						}
						// Every non-downloaded state shares one listener; a disabled button does
						// not fire it.
						holder.btnBuy.setOnClickListener(onButtonClickListener);
					}
			}
			if (holder.title != null)
				holder.title.setText(item.bookInfo.getBookName());

			if (holder.categoryTitle != null)
				holder.categoryTitle.setText(item.bookInfo.getCategoryTitle());
		
			// For a downloaded book, metadata is read from the local file through the shared
			// extractor.
			if (inProgress == false && item.bookInfo.isDownloaded()) {
				
				EntityInfoExtractor infoExtracter = createEntityInfoExtractor(FileFactory.create(item.bookInfo.getLocalFilename()));
				ItemData res = infoExtracter.extract();
				// The position fields are only parsed when config_id is present; otherwise
				// progress stays at 0 of 10000 with an empty description.
				boolean entityEnabled = res.containsKey("config_id");
				
				// The embedded Base64 cover is decoded only when there is no cached cover or it
				// was recycled. A bad string or an out-of-memory error leaves cover null, and the
				// bundled-resource fallback below then applies.
				if (item.cover == null || item.cover.isRecycled()) {
					final String coverBase64 = res.get("book_cover_page_full");
					if(MiscText.notNullOrEmpty(coverBase64)){
						byte[] coverBuffer;
						try {
							coverBuffer = Base64.decode(coverBase64, Base64.DEFAULT);						
							item.cover = BitmapFactory.decodeByteArray(coverBuffer, 0, coverBuffer.length);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							MemoryUtils.gcAfterOOM();
						}
					}
				}		
		
				int progress = 0;
				int maxProgress = 10000;
				String progressStr = "";
				
				if (entityEnabled) {
					// The maximum is clamped to at least 1 so the percentage never divides by
					// zero. For example, overall_pos 200 and current_pos 49 give the text 50 of
					// 200 and (49+1)/200*100 = 25 percent.
					maxProgress = Math.max(1, Integer.parseInt(res.get("overall_pos")));
					progress = Integer.parseInt(res.get("current_pos"));
					int percentProgress = Math.round((((float) progress + 1) / ((float) maxProgress)) * 100);
					progressStr = ContentBooksView.this.getResources().getString(
							TheApp.RM().get_string_fmt_book_progress(), progress + 1, maxProgress, percentProgress);
				}
				
				holder.progress.setVisibility(View.VISIBLE);
				holder.progrDescr.setVisibility(View.VISIBLE);
				
				// Positions are zero-based, so the bar runs from 0 to max-1.
				holder.progress.setMaxPosition(maxProgress - 1);
				holder.progress.setPosition(progress);
				holder.progress.invalidate();
				// Marks are cleared first because a recycled holder may still carry marks from
				// another book.
				holder.progress.clearMarks();
				if (res.containsKey("bookmark")) {
					List<HistoryItem> bookmarks = Arrays.asList(HistoryItem.unflatten(res.get("bookmark")));
					Iterator<HistoryItem> it = bookmarks.iterator();
					while(it.hasNext()) {
						holder.progress.addMark(it.next().getCurrentPos());
					}
				}
				holder.progrDescr.setText(progressStr);
			} else if (inProgress == false) {
				holder.progress.setVisibility(View.GONE);
				holder.progrDescr.setVisibility(View.GONE);
			}
			
			// Falls back to the bundled cover resource, or the default one.
			if (item.cover == null) {
				item.cover = BitmapFactory.decodeResource(getContext().getResources(),  item.bookInfo.getCoverResIdOrDefault(getContext(), CoverImageView.CoverType.BIG));
			}
			
			holder.cover.setImageBitmap(item.cover);

			
			if (holder.picture != null) {
				if (item.picture == null) {
					try {
						// Resource names cannot start with a digit, so such names get an "img_"
						// prefix before the drawable lookup.
						String pict_res_id = item.bookInfo.getJSONObject("preview").getString("pict_res_id");
						if(Character.isDigit(pict_res_id.charAt(0)))
							pict_res_id = "img_" + pict_res_id;
						int picRes = 0;
						picRes = getContext().getResources().getIdentifier(pict_res_id, "drawable", getContext().getPackageName());
						// getIdentifier returns 0 when no drawable has that name, and picture then
						// stays null.
						if (picRes != 0 && picRes != -1) {
							item.picture = BitmapFactory.decodeResource(getContext().getResources(), picRes);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// With no picture the view is hidden here; it is made visible again in the
				// not-downloading branch of the next bind.
				if (item.picture == null) {
					holder.picture.setVisibility(View.GONE);
				} else {
					holder.picture.setImageBitmap(item.picture);
				}
			}
			
			return convertView;
		}

	}

	protected BookInfoProgresser progresser = null;

	/**
	 * Forwards each download percentage to setProgress, which updates the matching visible cell.
	 */
	private BookInfoProgresser.OnProgressListener onProgressListener = new BookInfoProgresser.OnProgressListener() {

		@Override
		public void onProgress(BookInfo bookInfo, long downloaderId, long position, int percent) {
			setProgress(bookInfo, percent);
		}
	};

	protected BookInfoStore bookInfoStore;
	
	private GridAdapter mAdapter;
	private Item[] mItems;

	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			final BookInfo bookInfo = bookInfoStore.getCategory((Integer) v.getTag());
			onClickButton(bookInfo);
		}
	};

	private GridView mGridView;

	/**
	 * Maps each bound holder to its book's hashCode. It is cleared before every full rebind, so
	 * old mappings never point a progress update at a reused cell.
	 */
	private HashMap<ViewHolder, Integer> mViewHolders = new HashMap<ViewHolder, Integer>();

	/**
	 * Set only in the free version; otherwise the default 0 is passed to the book info screen.
	 */
	private int mUnboughtBooksCount;

	/**
	 * One extractor is reused for every cell and retargeted on each call.
	 */
	protected EntityInfoExtractor mEntityInfoExtractor = null;

	public ContentBooksView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, TheApp.RM().get_layout_content_books_view(), this);

		View free_panel = (View)findViewById(TheApp.RM().get_id_free_panel());
		free_panel.setVisibility(TheApp.getInstance().isFreeVersion() ? View.VISIBLE : View.GONE);
		FontManager.fontToAllTextView(free_panel);

		progresser = new BookInfoProgresser(getContext());

		mGridView = (GridView) findViewById(TheApp.RM().get_id_grid());

		// ReloadKeeper assigns bookInfoStore, so it must run before the free-version block reads
		// the unbought count.
		ReloadKeeper();
		
		if(TheApp.getInstance().isFreeVersion()) {
			AkuninButton btnBulkBuy = (AkuninButton) findViewById(TheApp.RM().get_id_btnBulkBuy());
			mUnboughtBooksCount = bookInfoStore.getUnboughtBooksCount();
			btnBulkBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeBulkBuy();
				}
			});
		}
		
		// Tapping a cell acts the same as tapping its button.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookInfo bookCategory = bookInfoStore.getCategory(position);
				onClickButton(bookCategory);
			}
		});

		ContentBooksInfoStore.update(context);
	}

	/**
	 * Rebuilds Item wrappers from the store's current list and binds a new adapter. The new Items
	 * have empty bitmap caches, and holder mappings are cleared because the new adapter rebinds
	 * every cell.
	 */
	protected void ReloadKeeper() {
		bookInfoStore = ContentBooksInfoStore.getInstance();
		
		final ArrayList<BookInfo> cats = bookInfoStore.getCategoryList();
		mItems = new Item[cats.size()];
		for (int i = 0; i < cats.size(); i++) {
			mItems[i] = new Item(cats.get(i));
		}
		
		mAdapter = new GridAdapter(getContext(), TheApp.RM().get_layout_content_books_grid_item(), mItems);
		mViewHolders.clear();
		
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void finalize() {
		if (progresser != null)
			progresser.finalize();
		progresser = null;
		if (bookInfoStore != null)
			bookInfoStore.finalize();
		bookInfoStore = null;
		for ( int i = 0; i < mItems.length; ++i)
		{
			if (mItems[i].cover != null)
				MiscDraw.recycleBitmap(mItems[i].cover);
			if (mItems[i].picture != null)
				MiscDraw.recycleBitmap(mItems[i].picture);
		}
		MemoryUtils.gcOnClose();
	}
	
	/**
	 * Tapping a book that is downloading stops the download, and tapping a downloaded book opens
	 * it. Any other book, paid or free, opens the book info screen with the unbought count.
	 */
	private void onClickButton(final BookInfo bookInfo) {
		if (progresser != null && progresser.isNowDownloading(bookInfo)) {
			progresser.stopDownloading(bookInfo);
		} else {
			if (bookInfo.isDownloaded()) { // Уже скачано
				EntityMan.launch((Activity)ContentBooksView.this.getContext(), bookInfo.getLocalFilename());
			} else { // книга не скачана
				if (bookInfo.isPaid()) { // платная книга
					ActivityBookInfo.show((Activity)ContentBooksView.this.getContext(), bookInfo, false, mUnboughtBooksCount);
				} else { // бесплатная книга
					ActivityBookInfo.show((Activity)ContentBooksView.this.getContext(), bookInfo, false, mUnboughtBooksCount);
				}
			}
		}
	}

	/**
	 * Recycles and clears every cached cover; pictures are kept. Callers follow this with
	 * notifyDataSetChanged so covers are decoded again.
	 */
	private void reloadCovers() {
		for (int i = 0; i < mAdapter.getCount(); ++i) {
			Item item = mAdapter.getItem(i);

			if (item != null) {
				if (item.cover != null)
					MiscDraw.recycleBitmap(item.cover);
				item.cover = null;
			}
		}
	}

	/**
	 * Ignores books from other stores and scans the map for a holder showing this book. If no
	 * visible cell shows it, nothing is drawn, and getView later reads the progress from the
	 * progresser when the cell is bound.
	 */
	public void setProgress(BookInfo bookInfo, int progress) {
		if (bookInfoStore.isMyBook(bookInfo)) {

			int bookInfoId = bookInfo.hashCode();

			ViewHolder viewHolder = null;
			for (Map.Entry<ViewHolder, Integer> pair : mViewHolders.entrySet()) {
				if (pair.getValue() == bookInfoId) {
					viewHolder = pair.getKey();
					break;
				}
			}
			if (viewHolder != null) {
				updateProgress(viewHolder, bookInfo, progress);
			}
		}
	}

	/**
	 * Switches a cell to the downloading state: a 0 to 100 bar, short progress text and an enabled
	 * cancel button that stops the download through onClickButton.
	 */
	private void updateProgress(final ViewHolder viewHolder, BookInfo bookInfo, int progress) {
		if (viewHolder.picture != null)
			viewHolder.picture.setVisibility(View.GONE);
		if (viewHolder.pattern2 != null)
			viewHolder.pattern2.setVisibility(View.GONE);
		if (viewHolder.categoryTitle != null)
			viewHolder.categoryTitle.setVisibility(View.GONE);
		viewHolder.progress.setMaxPosition(100);
		viewHolder.progress.setPosition(progress);
		viewHolder.progress.setVisibility(View.VISIBLE);
		viewHolder.progress.invalidate();
		viewHolder.progrDescr.setText(progresser.getProgressShortText(bookInfo));
		viewHolder.progrDescr.setVisibility(View.VISIBLE);

		viewHolder.btnBuy.setVisibility(View.VISIBLE);
		viewHolder.btnBuy.setEnabled(true);
		viewHolder.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
		viewHolder.btnBuy.setOnClickListener(onButtonClickListener);
	}

	/**
	 * Registers for bus events, resumes the progresser and attaches its listeners, then rebuilds
	 * items. When the progresser finishes initializing, the progress listener is attached only if
	 * a download is active, and IAB setup runs only when the store has it. IAB setup ends with a
	 * full rebind.
	 */
	public void registerOnBus(ScopedBus bus) {
		Log_debug.e(LOG_TAG, "registerOnBus");
		bus.register(this);

		progresser.Resume();
		progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
			@Override
			public void onInit() {
				if (progresser.isNowDownloading()) { // подписываемся на скачиваТОРы если надо
					progresser.setOnProgressListener(onProgressListener);
				}
				if (bookInfoStore.isIABpresent()) {
					progresser.setupIAB(getContext(), bookInfoStore, new Runnable() {
						
						@Override
						public void run() {
							mViewHolders.clear();
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});

		progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
			@Override
			public void onFinish(BookInfo bookInfo, String localFile, boolean success, String errorMsg,
					boolean isRepeat) {
				// On success, the book records its new local file and covers are dropped so the
				// cell draws as downloaded. On failure, an error message, if given, is shown.
				// Either way the cells are rebound.
				if (bookInfoStore.isMyBook(bookInfo)) {
					if (success) {
						reloadCovers();
						bookInfo.setLocalFilename(localFile);
					} else if (errorMsg != null) {
						Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
					}
					mViewHolders.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
		});

		progresser.setOnProgressListener(onProgressListener);
		ReloadKeeper();
	}
	
	/**
	 * Closes the progresser; registerOnBus resumes it on the next registration.
	 */
	public void unregisterOnBus(ScopedBus bus) {
		Log_debug.e(LOG_TAG, "unregisterOnBus");
		bus.unregister(this);
		progresser.close();
	}
	
	public void onDestroy() {
		finalize();
	}

	/**
	 * Handles only request code 1 with RESULT_OK. The book comes back as JSON in the extras. A SKU
	 * matching the store's bulk SKU starts the bulk purchase; otherwise the book is bought through
	 * the progresser, with audio books handled separately. The last argument is true only when a
	 * SKU was returned.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				BookInfo bookInfo = null;
				try {
					bookInfo = new BookInfo(new JSONObject(data.getExtras().getString("bookInfo")));
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON aborts the purchase.
					return;
				}

				if (bookInfoStore.isMyBook(bookInfo)) {
					final BuyAt buyAt = BuyAt.valueOf(data.getExtras().getString("BuyAt"));
					String sku = data.getExtras().getString("sku");
					
					if(bookInfoStore.getIAB_SKU() != null && bookInfoStore.getIAB_SKU().equals(sku)) {
						makeBulkBuy();
					} else {
						if (bookInfo.isAudio()) { // Аудиокнига
							progresser.buyAudioBook(buyAt, bookInfo, sku, sku == null ? false : true);
						} else {
							progresser.buyBook(buyAt, bookInfo, sku, sku == null ? false : true);
						}
						progresser.setOnProgressListener(onProgressListener);
					}
				}
			}
		}
	}

	/**
	 * Needs a network connection; without one the Wi-Fi dialog is shown instead. When the purchase
	 * completes, the free panel is shown or hidden again from isFreeVersion and the grid is
	 * rebound.
	 */
	private void makeBulkBuy() {
		if(!MiscNetwork.isNetworkConnected(getContext())) {
			NeedWifiDialog.show(getContext());
			return;
		}
		
		progresser.IAB_Buy(null, new Runnable() {
			@Override
			public void run() {
				View free_panel = (View)findViewById(TheApp.RM().get_id_free_panel());
				free_panel.setVisibility(TheApp.getInstance().isFreeVersion() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		}, bookInfoStore.getIAB_SKU(), false);
	}

	/**
	 * Returns the single shared extractor pointed at the given file, so each result must be used
	 * before the next call retargets it.
	 */
	protected EntityInfoExtractor createEntityInfoExtractor(eFile mEfile) {
		EntityInfoExtractor.WhatInfo flags = EntityInfoExtractor.WhatInfo.ALL;
		if (mEntityInfoExtractor == null) {
			mEntityInfoExtractor = new EntityInfoExtractor(mEfile, flags);
		} else {
			mEntityInfoExtractor.update(mEfile, flags);
		}
		return mEntityInfoExtractor;
	}
	
	@Subscribe
	public void onMetaInfoQueueState(MetaInfoQueueStateEvent e) {
		if(e.getState() == MetaInfoQueueStateEvent.MetaInfoQueueState.EMPTY) {
			Log_debug.d(LOG_TAG, "onMetaInfoQueueState");
			reloadCovers();
			mAdapter.notifyDataSetChanged();
		}
	}
}
