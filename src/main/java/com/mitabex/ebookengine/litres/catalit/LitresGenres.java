/*
 * Presents the LitRes genre tree as a virtual folder hierarchy under MY_PATH. UpdateFromNetwork
 * fetches the genres into a tree of Genre nodes in mGenres, and saveToJSONObject and
 * loadFromJSONObject persist and restore that tree. Each path segment below the root is
 * "id#title". getDirContent, findGenre and the name helpers strip the root prefix and split on "/"
 * and SEPARATOR to walk the tree. Genres without children are listed with a "GenreBooks" suffix so
 * that isYourPath leaves those paths to LitresGenreBooks.
 */
package com.mitabex.ebookengine.litres.catalit;

import android.os.Handler;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LitresGenres extends LitresCatalit {
private static final String LOG_TAG = "LitresGenres";
	/**
	 * MY_PATH is 19 characters long, so the substring(20) calls below drop both this root and the
	 * slash after it. For example, "/litres.ru/byGenres/5#Fantasy/12#Space" becomes
	 * "5#Fantasy/12#Space".
	 */
	protected static final String MY_PATH = "/litres.ru/byGenres";
	/**
	 * A title that itself contains "#" splits into more than two parts, and the lookups below then
	 * return null.
	 */
	protected static final String SEPARATOR = "#";
	
	/**
	 * Holds only the top-level genres, because each Genre keeps its own children in its mGenres.
	 */
	private ArrayList<Genre> mGenres = new ArrayList<Genre>();
	
	@Override
	protected int getCount() {
        return mGenres.size();
	}
	
	public LitresGenres(ILitresListView list, eFile f) {
		super(list, f);
		this.init(list.getContext());
	}

	/**
	 * Writes the tree as a "Genres" array, using Genre.saveToJSONObject for each node, while
	 * holding the mGenres lock.
	 */
	@Override
	protected JSONObject saveToJSONObject() throws JSONException {
		Log.i(LOG_TAG, "saveToJSONObject begin");
		JSONObject json = new JSONObject();
	
		synchronized (mGenres) {
			JSONArray jsonGenres = new JSONArray();
			for (Genre g : mGenres) {
				jsonGenres.put(g.saveToJSONObject());
			}
			json.put("Genres", jsonGenres);
		}
		Log.i(LOG_TAG, "saveToJSONObject end");
		Log.i(LOG_TAG, "saving: " + json.toString());
		return json;
	}
	/**
	 * Appends one Genre per entry without clearing the list first, so loading into a filled
	 * adapter adds after the genres already there. A missing "Genres" key throws JSONException.
	 */
	@Override
	protected void loadFromJSONObject(JSONObject json) throws JSONException {
		Log.i(LOG_TAG, "loadFromJSONObject begin");
		Log.i(LOG_TAG, "loading: " + json.toString());
		JSONArray jsonGenres = json.getJSONArray("Genres");
		
		 synchronized (mGenres) {
			for (int i=0; i < jsonGenres.length(); i++) {
				Genre g = new Genre();
				g.loadFromJSONObject(jsonGenres.getJSONObject(i));
				mGenres.add(g);
			}
		}
		Log.i(LOG_TAG, "loadFromJSONObject end");
	}
	
	
	/**
	 * On error this only logs, so the previous tree stays. On success the catalit-genres/genre
	 * entries replace mGenres wholesale and the view is redrawn.
	 */
	@Override
	public void UpdateFromNetwork() {
		Log.d(LOG_TAG, "UbdateFromNetwork");
		new LitresQuery(
				new LitresQuery.OnGetDataFinishListener() {
					
					@Override
					public void onGetDataFinish(LitresAnswer la) {
						if (la.isError()) {
							Log.e(LOG_TAG, "ErrorType=" + la.getErrorType());
							Log.e(LOG_TAG, la.getErrorMessage());
							
						} else {
							List<LitresAnswer.Entity> result = la.tag("catalit-genres").tags("genre");
							Log.e(LOG_TAG, "getGenres result.size()=" + result.size());
							mGenres.clear();
							for (LitresAnswer.Entity e: result) {
								Log.e(LOG_TAG, "getGenres title=" + e.getAttr("title"));
								
								Genre g = parceGenres(e);
								mGenres.add(g);
							}
							updateFileView();
						}
					}
				}
		).getGenres().doConnectionSync();
	}
	
	/**
	 * Takes the id, title and token attributes and recurses into nested genre entities. A genre
	 * with no nested entries gets an empty child list, which getDirContent treats as a leaf.
	 */
	private Genre parceGenres(LitresAnswer.Entity e) {
		Genre g = new Genre(e.getAttr("id"), e.getAttr("title"), e.getAttr("token"));
		
		// nested genres are parsed recursively
		for (LitresAnswer.Entity child: e.tags("genre")) {
			Genre son = parceGenres(child);
			g.mGenres.add(son);
		}
		
		return g;
	}

	/**
	 * Genre folders are not sortable, and getDefaultSort accordingly returns null.
	 */
	@Override
	public boolean isSortModeEnabled() {
		return false;
	}

	@Override
	public GeneralSettings.LitresSortMode getDefaultSort() {
		return null;
	}

	/**
	 * Lists the children of the genre at mCurrentPath. Falls back to the top level when the path
	 * is null, is the root, or does not resolve to a genre. Each child's path is the current path
	 * plus "/id#title". Leaf children also get "GenreBooks" appended, so opening one leads to its
	 * book list.
	 */
	@Override
	public ArrayList<eFile> getDirContent() {
		ArrayList<Genre> genres = mGenres;
		
		if (mCurrentPath != null
				&& !mCurrentPath.equals(LitresGenres.MY_PATH)) {
			Log.e(LOG_TAG, "getDirContent mCurrentPath=" + mCurrentPath);
			Genre parent = this.findGenre(mCurrentPath);
			if (parent != null) {
				genres = parent.mGenres;
				final LitresGenres fi = this;
				// A current genre with no children yields an empty list here. The posted runnable
				// runs after this call returns: it steps up one level and opens the book category
				// for the same path.
				if (parent.mGenres.size() == 0) {
					// user request folder with books, so change path to books adapter
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							fi.mList.toUpDir();
							fi.mList.selectLitresCategory(mCurrentPath, true);
						}}
					); 
				}
			}
		}
		
		ArrayList<eFile> contentList = new ArrayList<eFile>();
		Log.e(LOG_TAG, "mGenres.size()=" + mGenres.size());
		for (Genre g: genres) {
			Log.e(LOG_TAG, "add " + mCurrentPath + "/" + g.id + LitresGenres.SEPARATOR + g.title);
			if (g.mGenres.size() == 0) {
				// user request folder with books, so change path to books adapter
				contentList.add(FileFactory.create(mCurrentPath + "/" + g.id + LitresGenres.SEPARATOR + g.title + "GenreBooks"));
			} else {
				contentList.add(FileFactory.create(mCurrentPath + "/" + g.id + LitresGenres.SEPARATOR + g.title));
			}
		}
		return contentList;
	}
	
	
	/**
	 * Parses only the last segment after cutPostfix, without consulting any tree, and returns null
	 * unless that segment is exactly "id#title". For example, ".../5#Fantasy/12#Space" gives id
	 * "12" and title "Space", with a null token.
	 */
	protected static Genre splitGenre(eFile f) {
		String path = LitresGenreBooks.cutPostfix(f.getAbsolutePath());
		String prj = path.substring(20);
		String ps[] = prj.split("/");
		String last = ps[ps.length - 1];
		String sub[] = last.split(LitresGenres.SEPARATOR);
		if (sub.length != 2) {
			return null;
		} else {
			return new Genre(sub[0], sub[1], null);
		}
	}
	
	/**
	 * Matches each "id#title" segment against the children of the node found for the previous
	 * segment, starting from mGenres. Both id and title must match, and the first match wins.
	 * Returns null for the root itself, for paths outside MY_PATH, for a malformed segment, or
	 * when some level has no match.
	 */
	protected Genre findGenre(eFile f) {
		Log.e(LOG_TAG, "findGenre path=" + f.getAbsolutePath());
		String path = f.getAbsolutePath();
		if (path.equals(LitresGenres.MY_PATH)) {
			return null;
		}
		else if (path.startsWith(LitresGenres.MY_PATH)) {
			String s = LitresGenreBooks.cutPostfix(path);
			
			String prj = s.substring(20);
			String ps[] = prj.split("/");
			for (int i=0; i < ps.length; i++) {
				Log.d(LOG_TAG, "findGenre ps>" + ps[i]);
			}
			
			String sub[] = ps[0].split(LitresGenres.SEPARATOR);
			if (sub.length != 2) {
				return null;
			}
			String id = sub[0];
			String title = sub[1];
			
			Genre r = null;
		    for (Genre g: mGenres) {
		    	if ((g.id.equals(id))
		    	 && (g.title.equals(title))) {
		    		r = g;
		    		break;
		    	}
		    }
		    if (r == null) {
		    	return null;
		    }
			for (int i=1; i < ps.length; i++) {
				sub = ps[i].split(LitresGenres.SEPARATOR);
				if (sub.length != 2) {
					return null;
				}
				id = sub[0];
				title = sub[1];
			    boolean founded = false;
			    // search in current level
			    for (Genre g: r.mGenres) {
			    	if ((g.id.equals(id))
			    	 && (g.title.equals(title))) {
			    		r = g;
			    		founded = true;
			    		break;
			    	}
			    }
			    if (!founded) {
			    	return null;
			    }
			}
			return r;
		} else {
			return null;
		}
	}

	/**
	 * Returns the localized root label for the root, the genre's title when the path resolves, and
	 * otherwise the path unchanged.
	 */
	@Override
	public String getReadableFilename(String filename) {
		if (filename.equals(LitresGenres.MY_PATH)) {
			return TheApp.getContext().getString(TheApp.RM().get_string_litres_bygenres());
		} else {
			eFile f = FileFactory.create(filename);
			Genre g = findGenre(f);
			if (g != null) {
				return g.title;
			}
		}
		return filename;
	}
	
	
	/**
	 * Takes the titles straight from the path, without checking the tree. For example,
	 * "5#Fantasy/12#Space" yields the root label followed by "/Fantasy/Space".
	 */
	@Override
	public String getReadableFilenameForAddressLine(String file) {
		Log.e(LOG_TAG, "getReadableFilenameFrom file=" + file);
		String rez = ""; 
		rez += TheApp.getContext().getString(TheApp.RM().get_string_litres_bygenres());
		
		if (file.equals(LitresGenres.MY_PATH)) {
			return rez;
		} else {
			
			String prj = file.substring(20);
			String ps[] = prj.split("/");
			for (int i=0; i < ps.length; i++) {
				String sub[] = ps[i].split(LitresGenres.SEPARATOR);
				rez += "/" + sub[1];
			}
			return rez;
		}
		
	}
	
	protected static boolean isYourPath(eFile f) {
		return f.getAbsolutePath().startsWith(LitresGenres.MY_PATH) && !LitresGenreBooks.isYourPath(f);
	}
	/**
	 * A null or different-type curAdapter fails instanceof, so a fresh adapter with an empty tree
	 * is built.
	 */
	protected static LitresCatalit create(ILitresListView list, LitresCatalit curAdapter, eFile f) {
		if (curAdapter != null) {
			Log.e(LOG_TAG, "LitresGenres.create curAdapter.mCurrentPath=" + curAdapter.mCurrentPath + " f.getAbsolutePath()=" + f.getAbsolutePath());
			Log.e(LOG_TAG, "curAdapter instanceof LitresGenres " + (curAdapter instanceof LitresGenres)
			 + " eq=" + curAdapter.mCurrentPath.equals(f));
		}
		if ((curAdapter instanceof LitresGenres)
		  &&(curAdapter.mCurrentPath.equals(f))) {
			Log.e(LOG_TAG, "TRUE");
			return curAdapter;
		} else  {
			Log.e(LOG_TAG, "FALSE");
			return new LitresGenres(list, f);
		}
	}

	/**
	 * The description shows only the part of the readable name after its last "/", as extracted by
	 * FilenameUtils.getName.
	 */
	@Override
	public void update(eFile file, ViewHolder holder, ItemData data) {
		String readable_name = this.getReadableFilename(file.getAbsolutePath());
		holder.counter.setVisibility(View.GONE);
		holder.rating.setVisibility(View.GONE);
		holder.btnBuy.setVisibility(View.GONE);
		holder.bookmark_name.setVisibility(View.GONE);
		holder.description.setVisibility(View.VISIBLE);
		holder.description.setText(FilenameUtils.getName(readable_name));
		holder.filename.setVisibility(View.GONE);
		holder.filesize.setVisibility(View.GONE);
		
		holder.icon.setImageResource(TheApp.RM().get_drawable_litres_icon());
		
		holder.progress.setVisibility(View.GONE);
		holder.progress_description.setVisibility(View.GONE);
		holder.selection_box.setVisibility(View.GONE);
	}

	@Override
	public void clear() {
	}
}
