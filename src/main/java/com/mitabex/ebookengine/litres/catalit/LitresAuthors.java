/*
 * Lists the authors for a letter group taken from the path after "/litres.ru/Authors".
 * UpdateFromNetwork asks for the authors of the lowercased group, replaces mAuthors with each
 * subject's id and main title, then calls updateFileView. getDirContent turns each author into a
 * path under the AuthorOne prefix as id#title, which LitresAuthorBooks reads back through
 * splitAuthor. The list is saved to and loaded from JSON under "Authors", and update fills each
 * row with just the author's title and the Litres icon.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.util.Log;
import android.view.View;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.list.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LitresAuthors extends LitresCatalit {
	private static final String LOG_TAG = "LitresAuthors";
	
	protected static final String MY_PATH = "/litres.ru/Authors";
	
	public static final String SEPARATOR = "#";
	
	/**
	 * The path after MY_PATH, e.g. "A" for "/litres.ru/AuthorsA" and empty for the root path
	 * itself.
	 */
	private final String mAbc;
	
	private ArrayList<Author> mAuthors;
	
	public LitresAuthors(ILitresListView ILitresView, eFile file) {
		super(ILitresView, file);
		mAbc = splitABC(file.getAbsolutePath());
		mAuthors = new ArrayList<Author>();
		init(ILitresView.getContext());
	}

	@Override
	protected int getCount() {
		return mAuthors.size();
	}
	
	protected static String splitABC(String inFilename) {
		// The input must start with MY_PATH; a shorter string makes substring throw.
		return inFilename.substring(LitresAuthors.MY_PATH.length());
	}
	
	public static eFile generateABC(String ABC) {
		return FileFactory.create(MY_PATH+ABC);
	}
	
	/**
	 * For "/litres.ru/AuthorOne12#Ann" this gives id "12" and title "Ann"; any other number of
	 * parts, such as a title holding '#' or the string "12#", whose trailing empty part split
	 * drops, returns null.
	 */
	protected static Author splitAuthor(eFile file) {
		final String name = file.getAbsolutePath().substring(LitresAuthorBooks.MY_PATH.length());
		final String[] authorData = name.split(SEPARATOR);
		if(authorData.length != 2)
			return null;
		
		return new Author(authorData[0], authorData[1]);
	}
	
	@Override
	protected File getLocalFile() {
		File result = super.getLocalFile();
		Log.e(LOG_TAG, "getLocalFile ["+result.getAbsolutePath()+"]" +
				" result.getParent()="+result.getParent()+
				" result.getName()="+result.getName()+
				" mAbc="+mAbc);
		Log.e(LOG_TAG, "mAbc="+mAbc);
		// One cache file per letter group, e.g. base name authors with group A becomes authors_A.
		return new File(result.getParent(), result.getName()+"_"+mAbc);
	}
	
	@Override
    protected JSONObject saveToJSONObject() throws JSONException {
        Log.i(LOG_TAG,"saveToJSONObject begin");
        
        JSONObject json = new JSONObject();
        
        // The list is locked while it is walked, as it is while loading.
        synchronized (mAuthors) {
        	JSONArray array = new JSONArray();
            for (Author author : mAuthors) {
            	JSONObject json2 = author.saveToJSONObject();
     			array.put(json2);
     		}
            json.put("Authors", array);
		}
        
        Log.i(LOG_TAG,"saveToJSONObject end");
        Log.i(LOG_TAG,"saving: "+json.toString());
        return json;
    }
	
	@Override
    protected void loadFromJSONObject(JSONObject json) throws JSONException {
        Log.i(LOG_TAG,"loadFromJSONObject begin");
        Log.i(LOG_TAG,"loading: "+json.toString());
        
        // getJSONArray throws when "Authors" is missing, so such data loads nothing.
        JSONArray array = json.getJSONArray("Authors");
        
        // Loaded authors are appended to whatever mAuthors already holds; it is not cleared first.
        synchronized (mAuthors) {
        	for (int i = 0; i < array.length(); i++) {
    			final JSONObject childJSONObject = array.getJSONObject(i);
    			final Author author = new Author();
    			author.loadFromJSONObject(childJSONObject);
    			mAuthors.add(author);
    		}
		}
        
        Log.i(LOG_TAG,"loadFromJSONObject end");
	}
	
	@Override
    public void UpdateFromNetwork() {
		Log.d(LOG_TAG, "UpdateFromNetwork");
		new LitresQuery(
				new LitresQuery.OnGetDataFinishListener() {
			
			@Override
			public void onGetDataFinish(LitresAnswer result) {
				if(result.isError()) {
					Log.e(LOG_TAG, "ErrorType="+result.getErrorType());
					
					Log.e(LOG_TAG, result.getErrorMessage());
					
				} else {
					// Authors are the "subject" entries under the "catalit-persons" tag of the
					// answer.
					List<LitresAnswer.Entity> authors = result.tag("catalit-persons").tags("subject");
		        	
		        	Log.e(LOG_TAG, "getAuthors result.size()="+authors.size());
		        	// Each successful reply replaces the previous list rather than extending it.
		        	mAuthors.clear();
		        	for (LitresAnswer.Entity author : authors) {
		        		Log.e(LOG_TAG, "getAuthors title="+author.tag("title").tag("main").getText());
		        		Author _author = parceAuthors(author);
		        		mAuthors.add(_author);
					}
		        	updateFileView();
				}
			}
		}).getAuthors(mAbc.toLowerCase()).doConnectionSync();
	}
	
	private Author parceAuthors(LitresAnswer.Entity tag) {
		// The id comes from the entry's "id" attribute and the name from the text of title/main.
		return new Author(tag.getAttr("id"), tag.tag("title").tag("main").getText());
	}
	
	@Override
	public ArrayList<eFile> getDirContent() {
		ArrayList<eFile> list = new ArrayList<eFile>();
		Log.e(LOG_TAG, "mAuthors.size()="+mAuthors.size());
		for (Author author : mAuthors) {
			Log.e(LOG_TAG, "add "+mCurrentPath+"/"+author.id+SEPARATOR+author.title);
			// Builds paths such as id 12 and title Ann into "/litres.ru/AuthorOne12#Ann", the form
			// splitAuthor and findAuthor parse.
			list.add(FileFactory.create(LitresAuthorBooks.MY_PATH+author.id+SEPARATOR+author.title));
		}
		return list;
	}
	
	private Author findAuthor(File inFilename) {
		Log.e(LOG_TAG, "findAuthor path="+inFilename.getAbsolutePath());
		final String path = inFilename.getAbsolutePath();
		// The bare prefix has no author; otherwise the author must match both id and title among
		// those loaded, or null is returned.
		if(path.equals(LitresAuthorBooks.MY_PATH))
			return null;
		else if(path.startsWith(LitresAuthorBooks.MY_PATH)) {
			final String name = path.substring(LitresAuthorBooks.MY_PATH.length());
			final String[] authorData = name.split(SEPARATOR);
			if(authorData.length != 2)
				return null;
			final String id = authorData[0];
			final String title = authorData[1];
			
			Log.d(LOG_TAG, "findAuthor id="+id+" title="+title);
			for (Author author : mAuthors) {
				if(author.id.equals(id) && author.title.equals(title))
					return author;
			}
			return null;
		} else 
			return null;
	}
	
	@Override
	public String getReadableFilename(String inFileName) {
		// The bare AuthorOne prefix gets the localized by-authors label; a path with no matching
		// loaded author is returned unchanged.
		if(inFileName.equals(LitresAuthorBooks.MY_PATH)) {
			return TheApp.getContext().getString(TheApp.RM().get_string_litres_byauthors());
		} else {
			final Author author = findAuthor(new File(inFileName));
			if(author == null)
				return inFileName;
			else
				return author.title;
		}
	}
	
	@Override
	public String getReadableFilenameForAddressLine(String inFileName) {
		Log.e(LOG_TAG, "getReadableFilenameFrom file="+inFileName);
		final String myName = TheApp.getContext().getString(TheApp.RM().get_string_litres_byauthors());
		if(inFileName.equals(MY_PATH))
			return myName;
		else {
			// Adds the letter group after the label, e.g. label plus " A" for
			// "/litres.ru/AuthorsA".
			return myName+" " + splitABC(inFileName);
		}
	}
	
	public static boolean isYourRoot(eFile path) {
		return path.getAbsolutePath().equals(MY_PATH);
	}
	
	/**
	 * Paths under "/litres.ru/AuthorOne" do not match, since they differ right after "Author".
	 */
	public static boolean isYourPath(eFile path) {
		return path.getAbsolutePath().startsWith(MY_PATH);
	}
	
	public static LitresCatalit create(ILitresListView ILitresView, LitresCatalit prev, eFile path) {
		// Returns prev unchanged, whatever path is given, when it is already a LitresAuthors.
		if(prev instanceof LitresAuthors) 
			return (LitresAuthors)prev;
		else
			return new LitresAuthors(ILitresView, path);
	}
	
	@Override
	public void update(eFile inFile, ViewHolder holder, ItemData itemData) {
		String name = getReadableFilename(inFile.getAbsolutePath());
		
		holder.counter.setVisibility(View.GONE);
		holder.rating.setVisibility(View.GONE);
		holder.btnBuy.setVisibility(View.GONE);
		holder.bookmark_name.setVisibility(View.GONE);
		holder.filename.setVisibility(View.GONE);
		
		holder.description.setVisibility(View.VISIBLE);
		// FilenameUtils.getName keeps only the text after the last slash or backslash, so a title
		// holding one is shortened.
		holder.description.setText(FilenameUtils.getName(name));
		
		holder.filesize.setVisibility(View.GONE);
		
		holder.icon.setImageResource(TheApp.RM().get_drawable_litres_icon());
		holder.progress.setVisibility(View.GONE);
		holder.progress_description.setVisibility(View.GONE);
		holder.selection_box.setVisibility(View.GONE);
	}

	/**
	 * Does nothing, so the loaded authors are kept.
	 */
	@Override
	public void clear() {
	}

	@Override
	public GeneralSettings.LitresSortMode getDefaultSort() {
		return null;
	}

	@Override
	public boolean isSortModeEnabled() {
		// Author lists offer no sort choice, and no default sort either.
		return false;
	}
}
