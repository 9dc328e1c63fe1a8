/*
 * An abstract adapter for paged book lists loaded from the network, with per-book download
 * progress. The constructor creates a BookInfoProgresser and calls the subclass's
 * UpdateFromNetwork. Answers passed to updateBookInfos are parsed on a background thread and
 * merged into mBooks on the UI thread, starting at page offset N. updateView asks for more books
 * when a shown row is within 20 of the end. onResume attaches the progresser's init, progress and
 * finish listeners, and onPause closes it.
 */
package com.mitabex.ebookengine.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.catalit.LitresBooks;
import com.mitabex.ebookengine.ui.BookListView;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;

public abstract class LitresBooksListAdapter extends eBookListAdapter
{
	private static final String LOG_TAG = LitresBooksListAdapter.class.getSimpleName();
	
	/**
	 * Index i holds the book at position i of the remote result; a page starting at offset N fills
	 * indexes N onward.
	 */
	private ArrayList<BookInfo> mBooks = new ArrayList<BookInfo>();
	protected BookInfoProgresser progresser = null;
	
	public LitresBooksListAdapter(Context context)
	{
		super(context);
		
		progresser = new BookInfoProgresser(context);
		UpdateFromNetwork();
	}

	/**
	 * The item count at which more books were last requested; needToLoadMore skips a second
	 * request for the same count.
	 */
	protected int mLoadMoreCurrentCount = 0;
	/**
	 * Once true, needToLoadMore makes no further network requests.
	 */
	protected boolean mIsAllLoaded = false;

	protected abstract void UpdateFromNetwork(); // загрузка данных из сети
	
	protected void updateBookInfos(LitresAnswer answer)
	{
		// An answer without data is ignored and isUpdated stays unchanged, so the progress view
		// remains visible.
		if (answer.data == null)
			return;

		new AsyncTask<LitresAnswer, Void, Void>() {
			private LitresBooks.LimitData d;
			private ArrayList<BookInfo> books;

			@Override
			protected Void doInBackground(LitresAnswer... params)
			{
				d = (LitresBooks.LimitData) params[0].data;

				// Parsing runs off the UI thread; mBooks itself is changed only in onPostExecute,
				// on the UI thread.
				books = BookInfoUtils.parseBooks(d.N, params[0]);

				return null;
			}

			@Override
			protected void onPostExecute(Void p) {
				Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()=" + getItemsCount()
						+ " books.size()=" + books.size() + " data.N=" + d.N
						+ " data.M=" + d.M);
				// проверка на отсутствие новых книг
				if (d.M > books.size()) {
					// A page shorter than M marks the list complete; for example, M=20 with 12
					// books returned.
					mIsAllLoaded = true;
				}

				// мержим
				for (int i = 0; i < books.size(); i++) {
					// Merge example: with 40 books loaded and N=40, book i is appended at index
					// 40+i; a reloaded page with N=0 overwrites indexes 0 upward.
					BookInfo bookInfo = books.get(i);

					// если выходим за пределы текущего массива
					if (d.N + i >= getItemsCount()) {
						Log_debug.d("LIFEJOURNAL.LitresQuery", "add");
						mBooks.add(bookInfo);
					} else {
						// перезаписываем ранее загруженную запись
						mBooks.set(d.N + i, bookInfo);
						Log_debug.d("LIFEJOURNAL.LitresQuery", "set");
					}

				}

				Log_debug.e("LIFEJOURNAL.LitresQuery", "mBooks.size()="
						+ getItemsCount());

				// Switches the list from the progress view to the empty view (see
				// isEmptyViewVisible and isProgressViewVisible).
				isUpdated = true;
				notifyDataSetChanged();
			};

		}.execute(answer);
	}

	protected void needToLoadMore(int count)
	{
		// A request goes out only while more books may remain and the count differs from the last
		// requested one.
		if (!mIsAllLoaded)
			if (mLoadMoreCurrentCount != count) {
				mLoadMoreCurrentCount = count;

				UpdateFromNetwork();
			}
	}
	
	@Override
	protected void updateData() {
	}
	
	@Override
	protected ItemViewFactory getFactory() {
		// No item factory is used; rows are drawn by BookListView.updateView in updateView below.
		return null;
	}
	
	@Override
	protected void updateItem(Object key) {
	}
	
	@Override
	public void onInfoChanged(String key, ItemData ii) {
	}
	
	@Override
	public int getItemsCount()
	{
		return mBooks.size();
	}
	
	@Override
	public Object getItem(int index)
	{
		return mBooks.get(index);
	}

	@Override
	protected boolean isEmptyViewVisible()
	{
		return isUpdated;
	}

	@Override
	protected boolean isProgressViewVisible()
	{
		return !isUpdated;
	}

	@Override
	protected void updateView(ViewHolder v, int index)
	{
		BookInfo datum = mBooks.get(index);

		// если подходим к концу загруженного списка, подгружаем ещё
		if (getCount() != 0 && datum.getOrder() + 20 > getCount()) {
			needToLoadMore(getCount());
		}

		BookListView.updateView(datum, v, progresser);
	}
	
	// ---------------------------------------------------------
	
	private BookInfoProgresser.OnProgressListener onProgressListener = new BookInfoProgresser.OnProgressListener() {
		
		@Override
		public void onProgress(BookInfo info, long downloadedBytes, long max, int percent) {
			
			Log_debug.e(LOG_TAG, "onProgress order=" + info.getOrder() + " art=" + info.getBookArt() + 
					" downloadedBytes=" + downloadedBytes + " percent=" + percent);
			
			// The row is found by the book's order, so order must match its position in the list.
			updateProgress(getViewHolder(info.getOrder()), downloadedBytes, max, percent);
		}
	};
	
	public void updateProgress(ViewHolder view, long downloadedBytes, long max, int percent) 
	{
		if (view != null)
		{
			if (view.progress != null) {
				// The percent is shown on a 0-100 scale. Sizes are rounded to two decimals in MB;
				// for example, 1572864 bytes gives 1572864/1048576*100=150, rounded, /100 = 1.5.
				view.progress.setPosition(percent);
				view.progress.setMaxPosition(100);
				view.progress.setVisibility(View.VISIBLE);
			}
			if (view.progress_description != null) {
				view.progress_description.setVisibility(View.VISIBLE);
				view.progress_description
						.setText(Math.round(downloadedBytes/1024f/1024f*100.f)/100.f + TheApp.getContext().getResources().getString(TheApp.RM().get_string_strMb()) + "/" + 
								Math.round(max/1024f/1024f*100.f)/100.f + TheApp.getContext().getResources().getString(TheApp.RM().get_string_strMb()) + " (" + percent + "%)");
			}

			if (view.btnBuy != null) {				
				// While a download runs, the buy button shows the cancel text.
				view.btnBuy.setText(TheApp.RM().get_string_txtTop10x10BtnCancel());
				view.btnBuy.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void onPause()
	{
		progresser.close();
	}
	
	public void onResume()
	{
		// Resume must come before the listeners are set; onPause closes the progresser, so each
		// resume attaches the listeners again.
		progresser.Resume();

		progresser.setOnInitListener(new BookInfoProgresser.OnInitListener() {
			
			@Override
			public void onInit() 
			{
				Log_debug.e(LOG_TAG, "onInit progresser.isNowDownloading()=" + progresser.isNowDownloading());
				// The progress listener is attached here only if a download is already running
				// when the progresser finishes init.
				if (progresser.isNowDownloading())
					progresser.setOnProgressListener(onProgressListener);
			}
		});

		// регистрируем обратный вызов(срабатывает когда книга закончила загрузку)
		progresser.setOnFinishListener(new BookInfoProgresser.OnFinishListener() {
			@Override
			public void onFinish(BookInfo info, String filename, boolean complete, String mime, boolean free) {
				Log.d(LOG_TAG, "onFinish");

				// A completed download records the local file on the book; otherwise a non-null
				// mime string is shown as a long toast.
				if (complete)
					info.setLocalFilename(filename);
				else if (mime != null)
					Toast.makeText(mContext, mime, Toast.LENGTH_LONG).show();

				notifyDataSetChanged();

				// The progresser is closed as soon as no download is left.
				if (!progresser.isNowDownloading()) {
					progresser.close();
				}
			}
		});

		progresser.setOnProgressListener(onProgressListener);

		Log_debug.e(LOG_TAG, "openAdapter progresser init end");

		updateData();
		notifyDataSetChanged();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 with RESULT_OK is handled; the "progressID" extra is used as an
		// index into mBooks, and audio books go through buyAudioBook.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			mLastProgressID = bundle.getInt("progressID");
			if (mBooks.get(mLastProgressID).isAudio()) {
				progresser.buyAudioBook(BookInfo.BuyAt.LITRES, mBooks.get(mLastProgressID));
			} else {
				progresser.buyBook(BookInfo.BuyAt.LITRES, mBooks.get(mLastProgressID));
			}

			progresser.setOnProgressListener(onProgressListener);
		}
	}
	
	public BookInfoProgresser getProgresser()
	{
		return progresser;
	}
	
	private int mLastProgressID;
	
	public static class LitresBookItemData extends ItemData {
		
		/**
		 * Carries the BookInfo along with the item data.
		 */
		public BookInfo mBookInfo;
		
		public LitresBookItemData(BookInfo bookInfo) {
			mBookInfo = bookInfo;
		}
	}
}
