/*
 * Binds each row of a book cursor to a list-row view, building one BookInfo per row. For each row
 * it decides whether to show a buy, load, update or cancel button, download or reading progress,
 * rating stars, a comment icon and a category counter. bindView reads the row, then takes the
 * cover from a static LRU cache or decodes it from the downloaded file's extracted metadata. It
 * then branches on four states: downloading, category, IAB, or a plain book. Taps on the row or
 * button read the BookInfo from the view tag and pass it to the listener given to
 * setOnClickListener.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.ReadingHistory;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ebrentity.EntityInfoExtractor;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressViewKeeper;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.paged_activity.ContentAudioBooksView;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.MD5Check;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.File;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * How list of books displayed in simple list view (ListView)
 *  Show progress and comment special items
 *  Show rating
 *
 */
public class BookInfoCursorAdapter extends CursorAdapter {

	private static final String LOG_TAG = "BookInfoCursorAdapter";
    /**
     * Shared by every adapter instance and keyed by book ID, holding at most 30 bitmaps, because
     * sizeOf is not overridden and the size counts entries. An evicted or replaced entry has its
     * bitmap recycled, so a bitmap held by a row can become recycled later; bindView checks
     * isRecycled before using a cached one.
     */
    private static LruCache<String, Bitmap> sImageCache = new LruCache<String, Bitmap>(30) {
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            if (oldValue != null && !oldValue.isRecycled()) {
                MiscDraw.recycleBitmap(oldValue);
            }
        }
    };

	/**
	 * Receives the BookInfo that bindView stored as the tag of the tapped row or button.
	 */
	public interface OnClickListener
	{
		void OnClick(BookInfo info);
	}
	private OnClickListener clickListener;	
	private Typeface typeface;
	private Typeface typefaceItalic;
	/**
	 * When null, no row counts as downloading, so the download-progress branch, which calls this
	 * without a null check, is never reached.
	 */
	private BookInfoProgresser mProgresser=null;
	/**
	 * Raw SQL text pasted after "where" in getSumPriceNumber, so it must be a valid condition over
	 * the BOOKS table.
	 */
	private String where="";

	/**
	 * @param whereStr - needed for count sums
	 */
	public BookInfoCursorAdapter(Context context, Cursor cursor, BookInfoProgresser progresser, String whereStr) {
		super(context, cursor, 0);
		mProgresser = progresser;
		typeface = FontManager.getFont(FontManager.FontFlavour.BOLD);
		typefaceItalic = FontManager.getFont(FontManager.FontFlavour.BOLD_ITALC);
		where = whereStr;		
	}

	//////////////////////// adapter
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(TheApp.RM().get_layout_booklist_listrow_layout(), parent, false);
		return view;
	}

	public String getBookID(int position)
	{
		// getItem moves the adapter's cursor to the position and returns that same cursor, so the
		// column is read from that row.
		Cursor cursor = (Cursor)getItem(position);
		return cursor.getString(cursor.getColumnIndex(BookInfoDBHelper.BookInfoContract.BOOK_ID));
	}

	//DO NOT make it static!!!
	public BookInfo getBookInfo(int position)
	{
		// Builds a new BookInfo from the positioned cursor on every call; nothing is cached.
		Cursor cursor = (Cursor)getItem(position);
		return new BookInfo(cursor);
	}

	public void setOnClickListener(OnClickListener listener)
	{
		clickListener = listener;
	}

	/**
	 * Used for both the button and the whole row; the BookInfo it forwards is the tag set at the
	 * end of bindView.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (clickListener!=null)
			{
				clickListener.OnClick((BookInfo)view.getTag());
			}
		}
	};

	protected EntityInfoExtractor mEntityInfoExtractor = null;

	/**
	 * Keeps one extractor per adapter and retargets it with update instead of allocating one per
	 * row. Each call overwrites the previous target, so the caller must extract before the next
	 * call; bindView does this at once.
	 */
	protected EntityInfoExtractor createEntityInfoExtractor(eFile file) {
        final EntityInfoExtractor.WhatInfo whatInfo = EntityInfoExtractor.WhatInfo.ALL;
        if (mEntityInfoExtractor == null) {
            mEntityInfoExtractor = new EntityInfoExtractor(file, whatInfo);
		} else {
			mEntityInfoExtractor.update(file, whatInfo);
		}

		return mEntityInfoExtractor;
	}

	private View.OnClickListener comentListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			BookInfo info = (BookInfo)view.getTag();
			// The comment goes through Html.fromHtml twice. The first pass turns escaped text such
			// as &lt;b&gt; into literal markup, and the second pass renders that markup as styled
			// text.
			Message.ShowMessage(view.getContext(), info.getTitle(),
					Html.fromHtml(Html.fromHtml(info.getComment()).toString()),
					null);

		}
	};

	@Override
	public void bindView(View itemRow, final Context context, Cursor cursor) {
		// A new holder is made on every bind and is not stored on the view; it only groups this
		// row's widgets for the code below.
		ProgressViewKeeper holder = new ProgressViewKeeper();
		holder.itemRow = itemRow;

		BookInfo info = new BookInfo(cursor);

		TextView title = (TextView)itemRow.findViewById(TheApp.RM().get_id_tvBookName());
		title.setTypeface(typeface);
		title.setText(info.getBookName());

		TextView author = (TextView)itemRow.findViewById(TheApp.RM().get_id_tvAuthor());
		if (info.getBookAuthor()!=null)
		{
			author.setTypeface(typefaceItalic);
			author.setText(info.getBookAuthor());
			author.setVisibility(View.VISIBLE);
		}
		else {
			author.setVisibility(View.GONE);
		}

		// A book counts as downloading only when a progresser exists and reports it as in
		// progress; this flag chooses between the cover, button and progress branches below.
		boolean downloading = ((mProgresser==null) ? false : mProgresser.isNowDownloading(info));

		// Rows are recycled, so the button and the free-book marker are first reset to a default
		// state that a previous bind may have changed.
		holder.btn = (AkuninButton)itemRow.findViewById(TheApp.RM().get_id_btnBuy());
		holder.btn.setTypeface(typeface);
		holder.btn.setVisibility(View.VISIBLE);
		holder.btn.setEnabled(true);
		holder.freebook = itemRow.findViewById(TheApp.RM().get_id_freebook());
		holder.freebook.setVisibility(View.GONE);

		holder.progress = (ProgressWidget)holder.itemRow.findViewById(TheApp.RM().get_id_prProgress());
		holder.progrDescr = (TextView)holder.itemRow.findViewById(TheApp.RM().get_id_tvFileSize());
		holder.progrDescr.setTypeface(typeface);

        // The delete icon is optional in the layout. It starts hidden and is shown only for books
        // that are downloaded and not downloading.
        ImageView deleteBook = (ImageView) holder.itemRow.findViewById(TheApp.RM().get_id_book_delete());
        if (deleteBook != null) {
            deleteBook.setVisibility(View.GONE);
        }
        Bitmap coverImage;
		boolean evaluateRating = true;
		CoverImageView cover = (CoverImageView)holder.itemRow.findViewById(TheApp.RM().get_id_imgBookIcon());
		// A cover bitmap is looked up only for downloaded books that are not downloading; every
		// other case leaves coverImage null and uses drawCover.
		if (!downloading && info.isDownloaded()) {
                final File file = new File(info.getLocalFilename());
                EntityInfoExtractor entityInfoExtractor = createEntityInfoExtractor(FileFactory.create(info.getLocalFilename()));
                ItemData entityInfo = entityInfoExtractor.extract();
                // A cache hit skips decoding. A miss or a recycled bitmap leads to decoding the
                // base64 "book_cover_page_full" entry from the file's metadata.
                coverImage = sImageCache.get(info.getBookID());
                if (coverImage == null || coverImage.isRecycled()) {
                    String coverBase64 = entityInfo.get("book_cover_page_full");
                    if (MiscText.notNullOrEmpty(coverBase64)) {
                        try {
                            byte[] decodedString = Base64.decode(coverBase64, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            // undecodable image data yields null, which the cache does not accept
                            if (decodedByte != null) {
                                sImageCache.put(info.getBookID(), decodedByte);
                            }
                            coverImage = decodedByte;
                        } catch (IllegalArgumentException e) {
                            // Base64.decode throws IllegalArgumentException on malformed input;
                            // the cover then falls back to drawCover.
                            e.printStackTrace();
                            coverImage = null;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            coverImage = null;
                            // After an out-of-memory error during decoding, the cover falls back
                            // to drawCover and a garbage-collection helper runs.
                            MemoryUtils.gcAfterOOM();
                        }
                    }
                }

                if (deleteBook != null) {
                    deleteBook.setVisibility(View.VISIBLE);
                    // Tapping delete opens a confirm dialog; the Runnable runs on OK and clears
                    // reading history before removing the files.
                    deleteBook.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message.ShowMessage(context,
                                    TheApp.RM().get_string_book_delete_title(),
                                    TheApp.RM().get_string_book_delete_msg(),
                                    TheApp.RM().get_string_txtOk(),
                                    TheApp.RM().get_string_txtCancel(),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ReadingHistory readingHistory = new ReadingHistory();
                                            HashSet<String> removedFileNames = new HashSet<String>();
                                            // For a directory, only its direct children are
                                            // removed from history, since File.list is not
                                            // recursive; a plain file removes its own absolute
                                            // path.
                                            if (file.isDirectory()) {
                                                for (String fileName : file.list()) {
                                                    removedFileNames.add(new File(file, fileName).getAbsolutePath());
                                                }
                                            } else {
                                                removedFileNames.add(file.getAbsolutePath());
                                            }
                                            readingHistory.deleteFromHistory(removedFileNames,
                                                    EnumSet.of(ReadingHistory.CleanupRetainPolicy.DELETE_ALL));
                                            DirectoryCoordinator.deleteDirectoryOrFile(file.getAbsolutePath());
                                            // Redraws the list once history and files are gone.
                                            notifyDataSetChanged();
                                        }
                                    });
                        }
                    });
                }
            }
            else {
                coverImage = null;
            }

            // Without a usable bitmap, BookInfo draws its own small cover into the view.
            if (coverImage != null && !coverImage.isRecycled()) {
                cover.setImageBitmap(coverImage);
            }
            else {
                info.drawCover(cover, CoverImageView.CoverType.SMALL);
            }

			// Shows the "new" badge for new books and hides it otherwise, because a recycled row
			// may still show it.
			if (info.isNew())
			{
				(holder.itemRow.findViewById(TheApp.RM().get_id_imgBookCounter())).setVisibility(View.VISIBLE);
			}
			else
			{
				(holder.itemRow.findViewById(TheApp.RM().get_id_imgBookCounter())).setVisibility(View.GONE);
			}

		// When not downloading, the download progress is hidden. Each branch below sets the
		// button, and a downloaded book shows reading progress instead.
		if (!downloading) {
			holder.progress.setVisibility(View.GONE);
			holder.progrDescr.setVisibility(View.GONE);

			// Category rows never show a button; the free-book marker appears only when
			// hasFreeBooks is true.
			if (info.isCategory()) {
				holder.btn.setVisibility(View.GONE);
				if (info.hasFreeBooks(context)) {
					holder.freebook.setVisibility(View.VISIBLE);
				}
			}
			else if (info.isIAB()) {
                // A downloaded IAB book hides the button and shows reading progress, through
                // ContentAudioBooksView for audio. An IAB book that is not downloaded shows buy
                // text if it was bought nowhere, and Load otherwise.
                if(info.isDownloaded())
                {
                    holder.btn.setVisibility(View.GONE);
                    TextView tvAudioBookPostfix = (TextView)holder.itemRow.findViewById(TheApp.RM().get_id_tvAudioBookPostfix());
                    tvAudioBookPostfix.setVisibility(View.GONE);
                    if (info.isAudio()) {
                        ContentAudioBooksView.updateProgress(holder.progress, holder.progrDescr, null, info.getLocalFilename());
                    }
                    else {
                        updateProgress(holder.itemRow, holder.progress, holder.progrDescr, new HistoryItem(info.getLocalFilename()).asMap());
                    }
                }
                else {
                    if (info.isBuyed()==BookInfo.BuyAt.NONE)
                    {
                        holder.btn.setText(info.getBuyText(null));
                    }
                    else {
                        holder.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
                    }
                }
				holder.btn.setOnClickListener(onClickListener);
				holder.itemRow.setOnClickListener(onClickListener);
			}
			else {
				if (!info.isDownloaded()) {
					//remove book button if no file
					if ((info.getBookArt().length()==0) || (info.getBookArt().equalsIgnoreCase("0"))) {
						//if a book is afb2/fb2
						String url="";
						// Order of choice: a global file name gives a Load button. Otherwise an
						// audio preview URI gives a play-fragment button, but only if that string
						// resource exists (-1 means it does not). Otherwise the button is disabled
						// with no listener.
						if ((info.getGlobalFilename()!=null) && (info.getGlobalFilename().length()>0)) {
							url=info.getGlobalFilename();
						}
						if (url!=null && url.length()>0)
						{
							holder.btn.setEnabled(true);
							holder.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
							holder.btn.setOnClickListener(onClickListener);
							holder.itemRow.setOnClickListener(onClickListener);
						}
						//else if a book is audio
						else if (TheApp.RM().get_string_play_fragment_as_audio()!=-1
								&& info.getAudioStreamPreviewUri()!=null) {
							holder.btn.setEnabled(true);
							holder.btn.setText(TheApp.RM().get_string_play_fragment_as_audio());
							holder.btn.setOnClickListener(onClickListener);
							holder.itemRow.setOnClickListener(onClickListener);
						}
						else {
							//else - remove button
							holder.btn.setEnabled(false);
							holder.btn.setOnClickListener(null);
						}
					}
					else {
						// A BookArt item with zero size has nothing to fetch, so its button is
						// disabled.
						if (info.getBookSize()==0) {
							holder.btn.setEnabled(false);
							holder.btn.setOnClickListener(null);
						}
						else {
							// A paid book not bought anywhere shows the buy text; free or bought
							// books show Load.
							if (info.isPaid() && info.isBuyed()==BookInfo.BuyAt.NONE) {
								holder.btn.setText(info.getBuyText(null));
								holder.btn.setOnClickListener(onClickListener);
								holder.itemRow.setOnClickListener(onClickListener);
							} else {
								holder.btn.setText(TheApp.RM().get_string_txtTop10x10BtnLoad());
								holder.btn.setOnClickListener(onClickListener);
								holder.itemRow.setOnClickListener(onClickListener);
							}
						}
					}
				}
				else {
					// For a downloaded book, Update is offered only when the file exists, an MD5
					// is stored and the file's MD5 differs from it. A missing file or a null MD5
					// hides the button.
					boolean needUpdate = false;
					File file = new File(info.getLocalFilename());
					if (file.exists() && info.isDownloaded() && null != info.getMd5()) {
						if(!MD5Check.checkMD5(info.getMd5(), file)) {
							needUpdate = true;
						}
					}

					if (needUpdate) {
						holder.btn.setText(TheApp.RM().get_string_txtTop10x10BtnUpdate());
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setOnClickListener(onClickListener);
						holder.itemRow.setOnClickListener(onClickListener);
					}
					else {
						holder.btn.setVisibility(View.GONE);
					}
					// Downloaded books show reading progress in place of rating stars.
					evaluateRating = false;

					if (info.isAudio()) {
						ContentAudioBooksView.updateProgress(holder.progress, holder.progrDescr, null, info.getLocalFilename());
					}
					else {
						updateProgress(holder.itemRow, holder.progress, holder.progrDescr, new HistoryItem(info.getLocalFilename()).asMap());
					}
				}
			}
		} else {
            //Download progress
			holder.progress.setMaxPosition(100);
			// Progress runs from 0 to 100 and the text comes from the progresser; the button
			// switches to Cancel and reuses the shared click listener.
			holder.progress.setPosition(mProgresser.getProgress(info));
			holder.progress.setVisibility(View.VISIBLE);
			holder.progrDescr.setVisibility(View.VISIBLE);
			holder.progrDescr.setText(mProgresser.getProgressText(info));
			holder.btn.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
			holder.btn.setOnClickListener(onClickListener);
			holder.itemRow.setOnClickListener(onClickListener);
			evaluateRating = false;
		}

		// The comment icon is optional in the layout and is shown only for categories with a
		// non-empty comment. It carries its own BookInfo tag for comentListener.
		ImageView commentView = (ImageView)itemRow.findViewById(TheApp.RM().get_id_imgComment());
		if (info.isCategory()) {
			//if category - add comment icom if comment !=null
			if (commentView!=null) {
				String comment = info.getComment();
				if ((comment==null) || (comment.length()==0)) {
					commentView.setVisibility(View.GONE);
				}
				else {
					commentView.setTag(info);
					commentView.setOnClickListener(comentListener);
					commentView.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			//else - remove imageView
			if (commentView!=null)
			{
				commentView.setVisibility(View.GONE);
			}
		}
		
		//if category - add books counter
		int counter = info.getCategoryCounter();

		// The counter is shown only when positive, so 0 and negative values hide it.
		TextView categoryCounter = (TextView)itemRow.findViewById(TheApp.RM().get_id_CategoryCounter());
		if (categoryCounter!=null) {
			if (counter>0) {
				categoryCounter.setVisibility(View.VISIBLE);
				categoryCounter.setTypeface(typeface);
				categoryCounter.setText(counter+"");				
			}
			else {
				categoryCounter.setVisibility(View.GONE);
			}
		}
		
		//show rating
		int rating = info.getRating();
		// The stored rating is halved for the five-star bar, so 7 becomes 3.5 stars; -1 means no
		// rating. Rows in the downloading or downloaded branches never show stars.
		if ((evaluateRating) && (rating!=-1)) {
			RatingBar stars = (RatingBar)holder.itemRow.findViewById(TheApp.RM().get_id_rating());
			stars.setVisibility(View.VISIBLE);
			stars.setEnabled(false);
			stars.setRating(rating/2f/*ui rating from 0 to 5*/);
		}
		else {
			holder.itemRow.findViewById(TheApp.RM().get_id_rating()).setVisibility(View.GONE);
		}
		
		// Tags are set last, so the click listeners always receive this row's BookInfo rather than
		// a recycled row's.
		holder.btn.setTag(info);
		holder.itemRow.setTag(info);
    }

	/**
	 * Reads "overall_pos" and "current_pos" with Integer.parseInt, which throws if a value is
	 * missing or not numeric. Progress is shown only for more than one page; otherwise the widgets
	 * are left as they were. Example: 200 pages and current 49 give a bar of max 199 at 49, and
	 * text from 50, 200 and round(50/200*100)=25 percent.
	 */
	public static void updateProgress(View itemView, ProgressWidget progressWidget, TextView textView, ItemData itemData)
	{
		final int pageCount = Math.max(1, Integer.parseInt(itemData.get("overall_pos")));
		if (pageCount>1) {
			int currPage=Integer.parseInt(itemData.get("current_pos"));
			int curPagePercent = Math.round((currPage+1f)/pageCount*100f);

			progressWidget.setVisibility(View.VISIBLE);
			progressWidget.setMaxPosition(pageCount - 1);
			progressWidget.setPosition(currPage);

			// Each stored bookmark adds a mark at its page on the bar.
			if (itemData.containsKey("bookmark")) {
				String bookmarkString = itemData.get("bookmark");
				HistoryItem[] bookmarks = HistoryItem.unflatten(bookmarkString);
				for (HistoryItem bookmark : bookmarks) {
					progressWidget.addMark(bookmark.getCurrentPos());
				}
			}

			textView.setVisibility(View.VISIBLE);
			String progressLine = itemView.getContext().getResources().getString(TheApp.RM().get_string_fmt_book_progress(),  (currPage+1),pageCount, curPagePercent);
			textView.setText(progressLine);
		}
	}

	/**
	 * Sums SUM_COST, stored in hundredths, over the rows matching the constructor's where text,
	 * then divides by 100; a sum of 12345 returns 123.45. The sum is read as an int.
	 */
	public float getSumPriceNumber(MyDatabase db) {
		Cursor c=db.rawQuery("select sum("+BookInfoDBHelper.BookInfoContract.SUM_COST+") from "+ BookInfoDBHelper.BookInfoContract.TABLE_NAME +" where "+where, null);
		c.moveToFirst();
		int p = c.getInt(0);
		c.close();
		return p/100f;
	}
}
