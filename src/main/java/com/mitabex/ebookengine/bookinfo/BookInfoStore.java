/*
 * Keeps one store's book and category tree in step with a remote JSON catalogue and a local SQLite
 * table named BOOKS. A BookInfoUpdater task decides whether to refresh. UpdateFromSiteInThisThread
 * loads the JSON from the network, or from bundled assets on a first, offline run. It then
 * rebuilds and sorts the tree, reconciles purchase flags with Litres, compares the result with a
 * second instance and upserts every book row. LoadFromDB rebuilds the tree from those rows.
 * LoadFromDB and UpdateDB take the same lock, so a load and a save never interleave.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscNetwork;
import com.mitabex.ebookengine.utils.MiscText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BookInfoStore extends BookInfo {
	private static final String LOG_TAG = "BookInfoStore";
	
	protected abstract String getUpdateFileName();
	protected abstract String getAssetsFilename();
	public abstract BookInfoStore getAnotherInstance(Context c);
	public abstract String getStoreType();
	public abstract BookInfoType getDefaultBookInfoType();
	@Override
	public abstract LitresQuery.LitresBuyType getLitresBuyType();
	public abstract String getRootID();
		
	protected BookInfoStore() {
	}
	
	/**
	 * Returns false without touching the database if there is no update file name or if the
	 * download fails on a non-offline run. An offline run falls back to the assets file, and a
	 * failed asset read or parse also returns false. After mJson is set, the steps run in a fixed
	 * order: rebuild, sort, reconcile Litres purchases, compare, count, then persist. Progress
	 * goes out at 3, 40, 70 and 90 along the way.
	 */
	private boolean UpdateFromSiteInThisThread(Context c, BookInfoUpdater listener, boolean isOfflineUpdate) {
		boolean noerror = false;
		
		long all = System.currentTimeMillis();
		
		Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" start at " + all);

		Log.e(LOG_TAG, "updateText UpdateFromSiteInThisThread");
		listener.publishProgress(3);
		final String fn = getUpdateFileName();
		if (fn == null) return false;
		
		Log_debug.i(LOG_TAG+" "+getClass().getSimpleName(), "UpdateFromSiteAsync filename="+fn);
		
		try {
			LitresQuery.LitresQueryData q = new LitresQuery.LitresQueryData(fn);
			
			mJson = new JSONObject(MiscText.InputStreamToString(LitresQuery.getInputStreamFromNetwork(q, LitresQuery.ConnectType.GET, "")));
			
			noerror = true;
		} catch (JSONException e) {
			noerror = false;
			e.printStackTrace();
		} catch (IOException e) {
			noerror = false;
			e.printStackTrace();
		}
		
		if (!noerror) {
			if (!isOfflineUpdate)
				return false;
			else {
				// no network data: fall back to the copy bundled in assets
				Log.e(LOG_TAG, "updateText UpdateFromSiteInThisThread OfflineUpdate");
				getAssetsFilename();
				InputStream is = null;
				try {
					is = c.getResources().getAssets().open(getAssetsFilename());

					mJson = new JSONObject(MiscText.InputStreamToString(is));
					
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				} finally {
					if (is!=null)
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}							
		}
		
		init();
		test(this.getClass().getSimpleName()+" UpdateFromSiteInThisThread");
		// Sorting happens before the Litres check and the comparison so that later steps and the
		// saved ORDER_NUM values see the final order.
		sort(getCategoryList());
		listener.publishProgress(40);
		CheckLitresBuyed();
		listener.publishProgress(70);
		// The other instance is created from the same context, and any difference found against it
		// is saved through saveCounter.
		compare(getAnotherInstance(c));
		listener.publishProgress(90);
		getUnboughtBooksCount();
		
		UpdateDB(c);
		Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" all="+(System.currentTimeMillis()-all)+" at " + System.currentTimeMillis());
		return true;
	}

	
	protected void postProcessing() {
		
	}
	
	/**
	 * Sends every art key of this store to Litres in one query. Each book the answer lists is
	 * marked LITRES unless it is already IAB, and is dropped from the map. Any book left over
	 * whose flag is still LITRES is reset to NONE. Books that do not change are not returned. On
	 * an error answer nothing changes and the list is empty.
	 */
	protected ArrayList<BookInfo> CheckLitresBuyed() {
		Log_debug.e(LOG_TAG+":CheckBuyed", "begin");
		
		ArrayList<BookInfo> list = new ArrayList<BookInfo>();
		
		HashMap<String, BookInfo> map = getLitresArtMap();
			
			Set<String> bookArts = map.keySet();
			
			LitresQuery requestData = null;
			requestData = new LitresQuery(null).getMyBookInfo(bookArts.toArray(new String[]{}));
			LitresAnswer answer = requestData.doConnection();
			if (answer.isError()) {
				Log_debug.w(LOG_TAG+":CheckBuyed", "Litres ERROR: " + answer.getErrorMessage());
			} else {
				final List<LitresAnswer.Entity> books = answer.tag("catalit-fb2-books").tags("fb2-book");
				Log_debug.e(LOG_TAG+":CheckBuyed", "books.size()="+books.size());
				for (int i=0; i<books.size(); i++) {
					final LitresAnswer.Entity e = books.get(i);
					String key = e.getAttr("hub_id");
					BookInfo bi = map.get(key);
					if (bi!=null) {
						Log_debug.e(LOG_TAG+":CheckBuyed", "bookInfo.setBuyed="+bi.getBookName());
						// IAB purchases win over Litres ones. The book stays in the map, but the
						// second loop only resets LITRES flags, so an IAB book keeps its status.
						if (bi.isBuyed()==BuyAt.IAB)
							continue;
						bi.setBuyed(BuyAt.LITRES);
						list.add(bi);
						map.remove(key);
					}
				}
				for (BookInfo bi : map.values()) {
					if (bi.isBuyed() == BuyAt.LITRES) {
						bi.setBuyed(BookInfo.BuyAt.NONE);
						list.add(bi);
					}
				}
			}
		Log_debug.e(LOG_TAG+":CheckBuyed", "end");
		return list;
	}
	
	/**
	 * Holds the string literal lock that LoadFromDB also holds; interned literals are one shared
	 * object. All rows are written in one transaction.
	 */
	private void UpdateDB(Context c) {
		Log.e(LOG_TAG, "updateText UpdateDB");
		synchronized ("COM_MITABEX_BOOKS") {
			postProcessing();
			
			MyDatabase db = BookInfoDBHelper.getWritableDatabase(c);
			Iterator<BookInfo> iter = getBookIdMap().values().iterator();
			try {
				db.beginTransaction();
				while (iter.hasNext()) {
					BookInfo bi = iter.next();
			        ContentValues cv=new ContentValues();
			        cv.put("STORE", getStoreType());
			        cv.put("CATEGORY_STR_ID", bi.getParrentId());
			        cv.put("BOOK_STR_ID", bi.getBookID());
			        cv.put("ORDER_NUM", bi.getOrder());
			        cv.put("ISBUYED", bi.isRealBuyed().name());
			        cv.put("IS_NEW", bi.isNew());
			        cv.put("JSON", bi.toString());
			        // The IAB price sum is stored in hundredths, so 4.99 is saved as 499. A zero
			        // sum is not put in the row, which leaves an existing SUM_COST unchanged on
			        // update.
			        float sp = bi.getSumPriceNumber(BuyAt.IAB);
			        if (sp!=0)
				        cv.put("SUM_COST", Math.round(sp*100f));
			        cv.put("UNBOUGHT_COUNT", bi.getUnboughtBooksCount());
			        cv.put("CATEGORY_COUNT", bi.getCategoryCounter());
			        cv.put("IS_CATEGORY", bi.isCategory()?1:0);

			        // This is an upsert keyed on BOOK_STR_ID plus STORE. When no row is updated, a
			        // new one is inserted.
			        if (db.update("BOOKS", cv, 
			        		"BOOK_STR_ID=?" + 
			        		" and " +"STORE=?", new String[]{String.valueOf(bi.getBookID()), String.valueOf(getStoreType())})==0)
			        	db.insert("BOOKS", null, cv);
				}
				db.setTransactionSuccessful();
			} finally {
				try {
					// Errors raised by endTransaction are logged so that db.close still runs.
					db.endTransaction();
				} catch(IllegalStateException e) {
					e.printStackTrace();
				}
			}
			db.close();
					
		}
		test(this.getClass().getSimpleName()+" UpdateDB");
	}

	protected void compare(BookInfoStore bi) {
	// An empty comparison instance gives no baseline, so nothing is counted or saved.
	if (bi.size()==0) return;
	
	int diff = checkIsNewForAllBooks(bi.getBookIdMap());
	
	saveCounter(diff);
}

	public static void startUpdateSync(Context c) {
		// Runs the fixed Top 100 update, then the bookshelf update, then whatever extra lists the
		// app adds, all on the caller's thread.
		if (TheApp.isAllUpdatesDisabled())
			return;
		Top100InfoStore.update(c);
		BookShelfInfoStore.update(c);
		TheApp.getInstance().AdditionalBookListUpdate(c);
	}
	
	/**
	 * Rows come back ordered by parent id and then ORDER_NUM. Rows whose parent is the root id
	 * become top-level items. A second pass over the id map attaches every row to its parent, and
	 * rows whose parent is absent stay unattached.
	 */
	public synchronized BookInfoStore LoadFromDB(Context c) {
		
		Log.e(LOG_TAG, "updateText LoadFromDB");
		
		synchronized ("COM_MITABEX_BOOKS") {
			long start = System.currentTimeMillis();
	
			Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" loading old from DB start at " + start);
	    	ArrayList<BookInfo> tmpcat1 = new ArrayList<BookInfo>();
	        HashMap<String, BookInfo> idMap = new HashMap<String, BookInfo>();
			
			MyDatabase db = BookInfoDBHelper.getWritableDatabase(c);
			Cursor cur = db.query("BOOKS", BookInfo.getCursorColumns(), "STORE=?", new String[]{String.valueOf(getStoreType())}, null, null,  
					"CATEGORY_STR_ID"+","+"ORDER_NUM");
			if (cur.moveToFirst()) {
				do {
					final BookInfo json = new BookInfo(cur);
					if (json.getParrentId().equals(getRootID())) {
						tmpcat1.add(json);
					}
					idMap.put(json.getBookID(), json);
				} while (cur.moveToNext());
			}
			cur.close();
			
			// link every loaded book to its parent category
			for (BookInfo bi : idMap.values()) {
				if (bi.getParrentId()==null) continue;
				BookInfo book = idMap.get(bi.getParrentId());
				if (book!=null)
					book.addBook(bi);
			}
			db.close();
			
			sort(tmpcat1);
			
			// When no root rows exist, the current mItems are kept rather than being replaced by
			// an empty list.
			if (tmpcat1.size()>0)//was previously loaded
				mItems = tmpcat1;
			// The totals are recomputed after loading and then written back through
			// updateSumPriceToDB.
			getSumPriceNumber(BuyAt.IAB);
			getUnboughtBooksCount();
			updateSumPriceToDB();
			test(this.getClass().getSimpleName()+" LoadFromDB");
	  
			Log_debug.e(LOG_TAG, "LogLag "+this.getClass().getSimpleName()+" loading old from DB = "+(System.currentTimeMillis()-start));
		}
		return this;
	}
	
	public BookInfo getCategory(int i) {
		return getItem(i);
	}
	
	public BookInfo getCategoryIDByIndex(int i) {
		return getCategory(i);
	}
	
	/**
	 * Sorts in ascending order of getOrder. For example, orders 5 and 2 place the book with order
	 * 2 first.
	 */
	public class BookComparator implements Comparator<BookInfo> {
	    @Override
	    public int compare(BookInfo t1, BookInfo t2) {
	          return Integer.valueOf(t1.getOrder()).compareTo(t2.getOrder());
	        
	    }
	}
  
	protected abstract void saveCounter(int diff);
	
	/**
	 * Sorts the list in place, then recurses into every category. Each level of the tree ends up
	 * ordered by getOrder.
	 */
	protected void sort(ArrayList<BookInfo> tmpcat1) {
		Collections.sort(tmpcat1, new BookComparator());
		
		for (BookInfo bi : tmpcat1) {
			if (bi.isCategory()) {
				sort(bi.getCategoryList());
			}
		}
	}
	
	
	protected abstract static class BookInfoUpdater extends AsyncEbrTask<BookInfoStore, Integer, Boolean> {
		protected boolean isOfflineUpdate = false;
		protected final Context context;
		
		protected BookInfoUpdater(Context c) {
			this.context = c;
		}
		
		@Override
		public abstract void onProgressUpdate(Integer... values);
		/**
		 * This private wrapper lets the enclosing class report progress without reaching the
		 * protected method of AsyncTask.
		 */
		private void publishProgress(int value) {
			super.publishProgress(value);
		}
		
		@Override
		protected Boolean doInBackground(BookInfoStore... bi) {
			
			final BookInfoStore instance = bi[0];

			// A store with no items counts as offline. Such a store always attempts an update and
			// may use assets. A non-empty store with no network skips the update and still reports
			// success.
			isOfflineUpdate = instance.size()==0;
			Log_debug.i("BookInfoUpdater", "isOfflineUpdate="+isOfflineUpdate);
			if (isOfflineUpdate || MiscNetwork.isNetworkConnected(context)) {
				return instance.UpdateFromSiteInThisThread(context, this, isOfflineUpdate);
			} else {
				return true;
			}
		}
		
		public AsyncTask<BookInfoStore, Integer, Boolean> execute(BookInfoStore bi) {
			return BackgroundLongExecute(bi);
		}
		
	};

	public static final long UPDATE_TIMEOUT = 1000*60*10;//10min
	
}
