/*
 * Holds one genre node with an id, title, token and child genres, and turns it into JSON and back
 * recursively. saveToJSONObject writes the three fields plus a "SubGenres" array of the children;
 * loadFromJSONObject reads them, using empty strings for missing fields.
 */
package com.mitabex.ebookengine.litres.catalit;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genre {
	protected String id;
	protected String title;
	protected String token;
	
	protected ArrayList<Genre> mGenres = new ArrayList<Genre>();
	
	protected Genre() {
	}
	
	protected Genre(String id, String title, String token) {
		this();
		this.id = id;
		this.title = title;
		this.token = token;
	}
	
	protected JSONObject saveToJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("title", this.title);
		json.put("token", this.token);
		
		JSONArray array = new JSONArray();
		for(Genre genre : mGenres) {
			// Each child writes its own children, so the whole subtree is saved.
			array.put(genre.saveToJSONObject());
		}
		json.put("SubGenres", array);

		return json;
	}
	
	protected void loadFromJSONObject(JSONObject json) throws JSONException {
		if(json.has("id"))
			this.id = json.getString("id");
		else this.id = "";
		
		if(json.has("title"))
			this.title = json.getString("title");
		else this.title = ""; 
		
		if(json.has("token"))
			this.token = json.getString("token");
		else this.token = "";
		
		
		// Clearing first makes a load replace the children rather than add to them; a missing
		// "SubGenres" leaves the node with no children.
		mGenres.clear();
		if(json.has("SubGenres")) {
			JSONArray array = json.getJSONArray("SubGenres");
			for (int i = 0; i < array.length(); i++) {
				Genre genre = new Genre();
				genre.loadFromJSONObject(array.getJSONObject(i));
				mGenres.add(genre);
			}
		}
	}
}
