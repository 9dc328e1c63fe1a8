/*
 * Base for the store's categories, mapping virtual paths under "/litres.ru" to category objects
 * that cache their lists locally and refresh them from the network. A subclass builds its own
 * state, then calls init, which loads the JSON cache file and posts a refresh. The refresh calls
 * UpdateFromNetwork, or it shows a network dialog and returns to the root when the list is empty
 * and offline. Subclasses call updateFileView after new data arrives, which writes the cache and
 * tells the list view to redraw. selectCategory picks the subclass for a path, reusing the old
 * instance where that class allows it.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.MiscNetwork;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class LitresCatalit {
	
	private static final String LOG_TAG = "LitresCatalit";

	public static final String LITRES_ROOT = "/litres.ru";
    ////CATEGORIES
    public static final String LITRES_SEARCH_PATH = LITRES_ROOT+"/Search";
    /**
     * Index-matched with LITRES_CATEGORIES_NAMES: entry i of each array is the path and the label
     * string id of the same category, so the two must be edited together.
     */
    public static final String LITRES_CATEGORIES[] = {
	    		LITRES_ROOT+"/Search", 
	    		LITRES_ROOT+"/New", 
	    		LITRES_ROOT+"/Popular",
	            LITRES_ROOT+"/Hot", 
	            LITRES_ROOT+"/byGenres",
	            LITRES_ROOT+"/Authors",
	            LITRES_ROOT+"/MyBooks" 
    };
    public static final int LITRES_CATEGORIES_NAMES[] = {
    		TheApp.RM().get_string_btn_fileop_litres_search(),
    		TheApp.RM().get_string_litres_news(), 
    		TheApp.RM().get_string_litres_popular(),
            TheApp.RM().get_string_litres_hot(), 
            TheApp.RM().get_string_litres_bygenres(),
            TheApp.RM().get_string_litres_byauthors(),
            TheApp.RM().get_string_litres_mybooks() 
    };
	
	/**
	 * Gives the context for network checks and dialogs, and receives redraw and navigation calls.
	 */
	protected final ILitresListView mList;
	
	// текущий путь
    protected eFile mCurrentPath = null;
	
    /**
     * Used by the posted refresh to decide whether there is anything cached to show while offline.
     */
    protected abstract int getCount();
	
	public LitresCatalit( ILitresListView list, eFile currentPath ) {
		mList = list;
		mCurrentPath = currentPath;
	}

	///////////////////
    // JSON (de)serialization of the category's data
    protected abstract JSONObject saveToJSONObject() throws JSONException;
    protected abstract void loadFromJSONObject(JSONObject obj) throws JSONException;

    //dynamic initialization (after all fields of child classes will be initialized)
    protected void init(Context context) {
        // Runs load before tryToUpdate so the cached list is in place before the network check
        // counts it.
        load();
        tryToUpdate();
    }

    private void tryToUpdate() {
        // A Handler built here uses the calling thread's Looper, so init must run on a thread that
        // has one. The check runs only after the current message, and so after the subclass
        // constructor, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            	// The dialog appears only when nothing is cached and there is no network; a cached
            	// list is shown and a refresh is still attempted.
            	if( LitresCatalit.this.getCount()==0 && 
            			!MiscNetwork.isNetworkConnected(mList.getContext())) 
            	{
            		NeedWifiDialog.show(mList.getContext());
            		mList.setLitresRootAsCurrent();
            	} else {
            		UpdateFromNetwork();
            	}
            }
        });
    }
    
    public abstract void UpdateFromNetwork();

    
    //////////////////////////////////////////
    ///// STORAGE
    //////////////////////////////////////////
    protected File getLocalFile() {
    	// One file per concrete class, for example LitresNewBooks.json in the app's files
    	// directory. Subclasses with several instances must add to this name.
    	return new File(TheApp.getInstance().getFilesDir(), this.getClass().getSimpleName() + ".json");
    }
    
    protected static String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader( inputStream ));
        StringBuilder responseStrBuilder = new StringBuilder();
        String inputStr;
        // Line breaks are turned into "\n". Bytes are decoded with the platform default charset,
        // as save encodes them.
        while ((inputStr=in.readLine()) != null) {
            responseStrBuilder.append(inputStr);
            responseStrBuilder.append("\n");
        }
        return responseStrBuilder.toString();
    }
    
    /** load json object from file */
    protected void load() {
    	Log.i("LitresCatalit "+this.getClass().getSimpleName(), "LoadLocalybegin");
        File file = getLocalFile();
        // A missing cache file is only logged, and the category starts empty.
        if(file.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(file);
                JSONObject obj;
                try {
                    obj = new JSONObject( readStreamToString(fis) );
                } finally {
                    fis.close();
                }
                // The stream is already closed here, even when parsing failed. Read, parse and
                // load errors are printed and swallowed, so any books added before the error stay.
                loadFromJSONObject(obj);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
        	Log.e("LitresCatalit "+this.getClass().getSimpleName(), "StoreFile "+file.getAbsolutePath()+" not exists");
        }
	}
    
    /** save json object to file */
    protected void save() {
    	Log.i("LocalStore "+this.getClass().getSimpleName(), "SaveLocaly begin");
        FileOutputStream fos;
        try {
            // The whole JSON is built before the file is opened, so a JSONException leaves the old
            // cache file untouched.
            byte[] data = saveToJSONObject().toString().getBytes();
            fos = new FileOutputStream( getLocalFile() );
            try {
                fos.write( data );
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("LocalStore "+this.getClass().getSimpleName(), "SaveLocaly end");
    }    
    
    
    //////////////////////////////
    /// UI
    //////////////////////////////
    protected void updateFileView() {
        // The cache is written before the list is told to redraw.
        save();
        mList.updateLitresData(this);
    }
    
    
    
    //////////////////////////////
    /// INTERFACE
    //////////////////////////////
	public static boolean isLitresPath(String path) {
		// Any path that begins with the root string counts, including the root itself.
		return path.startsWith(LITRES_ROOT);
	}
	public static boolean isLitresPath(eFile file) {
		return isLitresPath(file.getAbsolutePath());
	}
	public static boolean isLitresRoot(String path) {
		return path.equals(LITRES_ROOT);
	}
	public static boolean isLitresRoot(eFile file) {
		return isLitresRoot(file.getAbsolutePath());
	}
	public static boolean isLitresBook(String path) {
		return path.contains(LitresBooks.LITRES_BOOK);
	}
	/**
	 * The search category gets the search icon, and every other path gets the store icon.
	 */
	public static int getCategoryIcon(eFile file) {
	    final String path = file.getAbsolutePath();
        final int icon;
        if(path.equals(LITRES_SEARCH_PATH)) {
            icon = TheApp.RM().get_drawable_fileop_search();
        } else {
            icon = TheApp.RM().get_drawable_litres_icon();
        }
        return icon;
	}
	
	abstract public String getReadableFilename(String filename);
	abstract public String getReadableFilenameForAddressLine(String filename);
    public static LitresCatalit selectCategory(ILitresListView list, LitresCatalit old_category, eFile file) {
    	// Checks run in this order and the first match wins, so a path accepted by two classes
    	// goes to the earlier one.
    	if( LitresMyBooks.isYourPath(file) ) {
        	return LitresMyBooks.create(list, old_category, file);
        }
    	else if( LitresNewBooks.isYourPath(file) ) {
        	return LitresNewBooks.create(list, old_category, file);
        }
    	else if( LitresHotBooks.isYourPath(file) ) {
        	return LitresHotBooks.create(list, old_category, file);
        }
    	else if( LitresPopBooks.isYourPath(file) ) {
        	return LitresPopBooks.create(list, old_category, file);
        }
        else if( LitresGenres.isYourPath(file) ) {
        	return LitresGenres.create(list, old_category, file);
        }
        else if( LitresGenreBooks.isYourPath(file) ) {
        	return LitresGenreBooks.create(list, old_category, file);
        }
        else if( LitresAuthors.isYourPath(file) ) {
        	return LitresAuthors.create(list, old_category, file);
        }
        else if( LitresAuthorBooks.isYourPath(file) ) {
        	return LitresAuthorBooks.create(list, old_category, file);
        }
    	//todo новые категории переключаем вот тут
    	else {
        	// No category claims the path, so callers must handle null.
        	return null;
        }
	}

	///////////////////////////
	abstract public ArrayList<eFile> getDirContent();
	abstract public GeneralSettings.LitresSortMode getDefaultSort();
	abstract public boolean isSortModeEnabled();
	abstract public void clear();
	abstract public void update(eFile file, ViewHolder viewHolder,
			ItemData itemData);
}
