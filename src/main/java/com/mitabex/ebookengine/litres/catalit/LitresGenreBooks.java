/*
 * Lists the books of one genre, whose id and title come from the path the object is built with.
 * Its cache file name carries the genre id so different genres keep separate caches.
 * UpdateFromNetwork asks the service for 20 books from the current paging offset and parses the
 * answer on a background thread. It then merges the page into the shared list on the UI thread and
 * saves and redraws through updateFileView. The merge overwrites or appends entries from the
 * page's offset, trims anything after the page, and flags the end of the list when fewer books
 * than requested come back.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.os.AsyncTask;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;
import com.mitabex.ebookengine.bookinfo.BookInfoUtils;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.util.ArrayList;

public class LitresGenreBooks extends LitresBooks {

	private static final String LOG_TAG = "LitresGenreBooks";

	/**
	 * Paths containing this text under "/litres.ru/byGenres" belong to this class, and cutPostfix
	 * strips it from their ends.
	 */
	protected final static String MY_PATH = "GenreBooks";
	
	private final Genre mGenre;

	public LitresGenreBooks(ILitresListView list, eFile currentPath) {
		super(list, currentPath);
		
		// This must be set before init, because init loads the cache through getLocalFile, which
		// reads mGenre.id.
		mGenre = LitresGenres.splitGenre(currentPath);
		
		init(list.getContext());
	}
	
	@Override
	protected File getLocalFile() {
		File result = super.getLocalFile();
		
		Log_debug.e(LOG_TAG, "getLocalFile ["+result.getAbsolutePath()+"] result.getParent()="+result.getParent()
				+" result.getName()="+result.getName() + " mGenre="+mGenre);
		
		Log_debug.e(LOG_TAG,"mGenre.id="+mGenre.id);
			
		// Appends the genre id to the base name, for example LitresGenreBooks.json_12, so each
		// genre has its own cache.
		result = new File(result.getParent(),
				result.getName()+"_"+mGenre.id);
		return result;
	}

	@Override
	public void UpdateFromNetwork() {
		Log_debug.d(LOG_TAG, "UbdateFromNetwork");
		
        // The same offset and page size of 20 go both into the LimitData that the answer hands
        // back and into the genre query. doConnectionSync performs the request on the calling
        // thread before the listener runs.
        new LitresQuery( new LimitData(mLoadMoreCurrentCount, 20),
                new LitresQuery.OnGetDataFinishListener() {
                    @Override
                    public void onGetDataFinish(LitresAnswer litresAnswer) {
                        if(litresAnswer.isError()) {
                            Log.e(LOG_TAG, "ErrorType="+litresAnswer.getErrorType());
                            Log.e(LOG_TAG, litresAnswer.getErrorMessage());
                        } else {
                            if(litresAnswer.data != null) {
                                new AsyncTask<LitresAnswer, Void, Void>() {
                                    private LimitData data;
                                    private ArrayList<BookInfo> books;
                                    @Override
									protected Void doInBackground(LitresAnswer... params) {
                                        // The answer's data is cast to the LimitData given to the
                                        // query above, so N is this page's offset and M the number
                                        // asked for.
                                        data = (LimitData)params[0].data;
                                        //PARSE
                                        books = 
                                        		BookInfoUtils.parseBooks(data.N, params[0]);
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // Runs on the UI thread, so the shared list changes only there.
                                        Log_debug.e("LIFEJOURNAL.LitresQuery","mBooks.size()="+mBooks.size()+" books.size()="+books.size()+" data.N="+data.N+" data.M="+data.M);
                                        
                                        // A short page marks the end. For example, asking for 20
                                        // and getting 7 stops further paging.
                                        if(data.M > books.size()) {
                                            mIsAllLoaded = true;
                                        }
                                        for(int i=0; i<books.size(); ++i) {
                                            BookInfo bh = books.get(i);
                                            // Book i of the page belongs at position N+i. It is
                                            // appended past the current end, or replaces the entry
                                            // already there.
                                            if(data.N+i >= mBooks.size()) {////NEW BOOK
                                                Log_debug.d("LIFEJOURNAL.LitresQuery","add");
                                                mBooks.add(bh);
                                            } else {////CORRECT OLD
                                                mBooks.set(data.N+i, bh);
                                                Log_debug.d("LIFEJOURNAL.LitresQuery","set");
                                            }
                                        }
                                        // Drops everything after the page. For example, a refresh
                                        // at N=0 returning 20 books while 60 are held keeps only
                                        // positions 0 to 19.
                                        for(int i=mBooks.size()-1; i >= data.N+books.size(); --i) {
                                            mBooks.remove(i);
                                        }
                                        Log_debug.e("LIFEJOURNAL.LitresQuery","mBooks.size()="+mBooks.size());
                                        updateFileView();
                                    }
                                }.execute(litresAnswer);
                            }
                        }
                    }
                })
                .getGenreBooks(mGenre.id, mLoadMoreCurrentCount, 20)
                .doConnectionSync(); //TODO async
	}

	@Override
	public GeneralSettings.LitresSortMode getDefaultSort() {
		// No default sort is given for this category.
		return null;
	}

	@Override
	public boolean isSortModeEnabled() {
		return true;
	}

	@Override
	public String getReadableFilename(String filename) {
		// Shows the genre title in place of the raw file name once the genre was parsed from the
		// path.
		return mGenre!=null?mGenre.title:filename;
	}

	@Override
	public String getReadableFilenameForAddressLine(String filename) {
		String result = TheApp.getContext().getString(
				TheApp.RM().get_string_litres_bygenres());
		
		if(filename.equals(LitresCatalit.LITRES_ROOT+"/byGenres")) {
			return result;
		}
		
		///cut prefix
		filename = cutPostfix(filename);
		// After the suffix is cut, the remainder is split into segments of the form id#name. Each
		// segment adds "/" and its name after the localized genres label, so a segment
		// "12#Fantasy" adds "/Fantasy". A segment without "#" makes toks[1] throw.
		filename = filename.substring( (LitresCatalit.LITRES_ROOT+"/byGenres/").length() );
		String names[] = filename.split("/");
		final int COUNT = names.length;
		for(int i=0; i<COUNT; ++i) {
			String toks[] = names[i].split("#");
			final String name = toks[1];
			result += "/" + name; 
		}
		return result;
	}

	protected static String cutPostfix(String result) {
		if(result.endsWith("GenreBooks")) {
			// Removes the ten characters of "GenreBooks", leaving any slash before it in place.
			result = result.substring(0, result.length()-10);
		}
		return result;
	}

	protected static boolean isYourPath(eFile file) {
		// A path must be under the genres root and also contain "GenreBooks"; the genres list
		// itself does not qualify.
		return file.getAbsolutePath().startsWith(LitresCatalit.LITRES_ROOT+"/byGenres") &&
				file.getAbsolutePath().contains(MY_PATH);
	}

	protected static LitresCatalit create(ILitresListView list,
			LitresCatalit old_category, eFile file) {
		// The previous instance is reused whenever it is already a genre-books category, without
		// comparing its genre with the new path.
		if(old_category instanceof LitresGenreBooks)
			return old_category;
		return new LitresGenreBooks(list, file);
	}
}
