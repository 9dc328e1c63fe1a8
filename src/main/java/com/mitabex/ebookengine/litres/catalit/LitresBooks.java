/*
 * Lists the books of one store category and pages them in from the network as the user scrolls.
 * The books are kept in mBooks, which is saved to and restored from JSON as a cache. getDirContent
 * turns each book into a virtual file named after its art. update reads the art back from that
 * file's path to find the BookInfo and draw its row. When a shown row is within 20 places of the
 * list's end, update calls needToLoadMore, which records the new offset and calls the subclass's
 * UpdateFromNetwork.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.content.Context;

import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoProgresser;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.BookListView;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.Log_debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class LitresBooks extends LitresCatalit {
	/**
	 * Marker placed between the category path and a book's art in virtual file names, for example
	 * "/litres.ru/New/bookart=123".
	 */
	public static final String LITRES_BOOK = "bookart=";
	private static final String LOG_TAG = "LitresBooks";
	
    /**
     * Offset of the last page that was asked for; mIsAllLoaded stops any further paging once a
     * page comes back short.
     */
    protected int mLoadMoreCurrentCount = 0;
    protected boolean mIsAllLoaded = false;
    protected ArrayList<BookInfo> mBooks = new ArrayList<BookInfo>();
    
    @Override
    protected int getCount() {
    	return mBooks.size();
    }
    
	protected LitresBooks(ILitresListView list, eFile currentPath) {
		super(list, currentPath);
	}

    @Override
    protected JSONObject saveToJSONObject() throws JSONException {
        Log_debug.i(LOG_TAG, "saveToJSONObject begin");
        JSONObject obj = new JSONObject();
        synchronized(mBooks) {
	        JSONArray json_books = new JSONArray();
	        // At most the first 100 books go into the cache, so a restored list never holds more
	        // than 100 entries.
	        for(int i=0; i<mBooks.size() && i<100; ++i) {
	            json_books.put(mBooks.get(i).saveToJSONObject());
	        }
	        obj.put("Books", json_books);
        }
        Log_debug.i(LOG_TAG, "saveToJSONObject end");
        Log_debug.i(LOG_TAG, "saving: " + obj.toString());
        return obj;
    }

    @Override
    protected void loadFromJSONObject(JSONObject object) throws JSONException {
        Log_debug.i(LOG_TAG, "loadFromJSONObject begin");
        Log_debug.i(LOG_TAG, "loading: " + object.toString());
        
        JSONArray json_books = object.getJSONArray("Books");
        synchronized(mBooks) {
	        for(int i=0; i<json_books.length(); ++i) {
	            // Each book gets its position in the saved array, and update later compares
	            // getOrder() with the list size. Loaded books are appended to mBooks, which is not
	            // cleared first.
	            BookInfo bi = new BookInfo(json_books.getJSONObject(i), i);
	            mBooks.add(bi);
	        }
        }
        /// Update from files
        BookInfoUtils.UpdateByExistsFiles(mBooks);
        
        Log_debug.i(LOG_TAG, "loadFromJSONObject end");
    }
    
    @Override
	public ArrayList<eFile> getDirContent() {
        final ArrayList<eFile> result = new ArrayList<eFile>();
        for(BookInfo book: mBooks) {
        	// The same marker is split off again by getArtFromItemFilename, so these names must
        	// keep exactly one occurrence of it.
        	result.add( FileFactory.create(mCurrentPath, LITRES_BOOK + book.getBookArt()) );
        }
		return result;
	}


    ////////////////////////////////////////////////////////////////////////////
    //// LOAD MORE
    ////////////////////////////////////////////////////////////////////////////    
    public static class LimitData {
        public int M;   // Count
        public int N;   // Offset
        
        /**
         * The offset comes first and the count second, the reverse of the field order. For
         * example, LimitData(40, 20) asks for 20 books starting at 40.
         */
        public LimitData(int from, int count) {
            M = count;
            N = from;
        }
    };

    //this function called from list view
    protected void needToLoadMore(int loadCount) {
        // Once a short page has set mIsAllLoaded, no more requests are made. Repeated calls with
        // the same offset, as rows around the end keep redrawing, start only one request.
        if(mIsAllLoaded) {
            return;
        }
        if(mLoadMoreCurrentCount == loadCount)
            return;
        //todo check sync
        mLoadMoreCurrentCount = loadCount;
        UpdateFromNetwork();
    }

    
    
    ////////////////////////////////////////////////////////////////////////////
    /// BookInfos
    ////////////////////////////////////////////////////////////////////////////
    public int getIndexByArt(String hubId) {
        // Returns the first position whose art equals the argument, or -1 if there is none.
        for(int i=0; i<mBooks.size(); ++i) {
            if(mBooks.get(i).getBookArt().equals(hubId)) {
                return i;
            }
        }
        return -1;
    }
    
    public static String getArtFromItemFilename(String itemFilename) {
        // Returns the text after the marker only when the split yields exactly two parts. A path
        // without the marker, or one ending with it, gives null.
        String toks[] = itemFilename.split(LITRES_BOOK);
        return ( (toks.length==2)?toks[1]:null );
    }


    public BookInfo findBookInfoByArt(String art) {
        // A null art matches nothing, so the result is then null.
        for(BookInfo bi:mBooks) {
            if(bi.getBookArt().equals(art))
                return bi;
        }
        return null;
    }


    
    ////////////////////////////////////////////////////////////////////////////
    //// BOOKINFO PROGRESSER
    ////////////////////////////////////////////////////////////////////////////    
    protected static BookInfoProgresser sProgresser = null;
    public BookInfoProgresser getProgresser(Context context) {
        // The progresser is static, so all category instances share one and it is created only on
        // first use.
        if(sProgresser==null) {
        	closeProgresser();
        	
        	sProgresser = new BookInfoProgresser(context);
        }
        return sProgresser;
    }
    public static void closeProgresser() {
        if(sProgresser != null) {
        	sProgresser.close();
            sProgresser = null;
        }
    }
    
    
    
    
    ////////////////////////////////////////////////////////////////////////////
    //// UI
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void clear() {
        // Deleting the cache file means a later load() starts from an empty list, and paging
        // restarts at offset 0.
        mBooks.clear();
        getLocalFile().delete();
        mLoadMoreCurrentCount = 0;
        mIsAllLoaded = false;        
    }

	@Override
	public void update(eFile file, ViewHolder viewHolder, ItemData itemData) {
		final String art = getArtFromItemFilename(file.getAbsolutePath());
        final BookInfo bi = findBookInfoByArt(art);
        if(bi != null) {
            if(mBooks.size() != 0) {
                // Fetch ahead when the row is within 20 of the end. With 40 books, the row of
                // order 25 gives 45 > 40, so the next page is requested at offset 40.
                if(bi.getOrder()+20 > mBooks.size()) {
                    needToLoadMore( mBooks.size() );
                }
            }
        }
        // bi may be null here when the art was not found.
        BookListView.updateView(bi, viewHolder, sProgresser);
	}
}
