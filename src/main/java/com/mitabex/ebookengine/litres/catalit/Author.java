package com.mitabex.ebookengine.litres.catalit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Author entry: id and title, stored as a JSON object.
 */
public class Author {
	protected String id;
	protected String title;
	
	protected Author() {
	}
	
	protected Author(String id, String title) {
		this();
		this.id = id;
		this.title = title;
	}
	
	protected JSONObject saveToJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("title", this.title);
		return json;
	}
	
	/**
	 * Missing id or title load as empty strings.
	 */
	protected void loadFromJSONObject(JSONObject json) throws JSONException {
		if(json.has("id"))
			this.id = json.getString("id");
		else this.id = "";
		
		if(json.has("title"))
			this.title = json.getString("title");
		else this.title = "";
	}
}
