/*
 * Converts JSON shaped like YouTube channel and playlist-item API responses into Java values.
 * parsePlaylistIds takes the uploads playlist id from each channel item, and parse maps each
 * playlist item to an Entry. Both methods are static, keep no state and read only the top-level
 * "items" array. If any required key along a path is missing, they throw JSONException, so one
 * malformed item fails the whole call instead of being skipped.
 */
package com.mitabex.ebookengine.online.youtube;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeParser {
	
	
	/**
	 * Plain holder filled by parse. enclosureUrl receives the bare video id rather than a URL, and
	 * pubDate keeps the publishedAt string unparsed.
	 */
	public static class Entry {
		public String id;
		public String enclosureUrl;
		public String title;
		public String description;
		public String imgUrl;
		public String pubDate;
	}

	
	static public ArrayList<String> parsePlaylistIds(String response) throws IOException, JSONException {
		ArrayList<String> entries = new ArrayList<String>();
		JSONObject json = new JSONObject(response);
		JSONArray items = json.getJSONArray("items");
		
		for(int i=0;i<items.length();i++){
			JSONObject entry = items.getJSONObject(i);
			// Each item must have contentDetails.relatedPlaylists.uploads, and the returned ids
			// keep the order of "items".
			String playlistId = entry.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");
			entries.add(playlistId);
		}
		return entries;
		
	}
	
	static public ArrayList<Entry> parse(String response) throws JSONException, IOException {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		JSONObject json = new JSONObject(response);
		JSONArray items = json.getJSONArray("items");
		
		for(int i=0;i<items.length();i++){
			Entry e = new Entry();
			JSONObject entry = items.getJSONObject(i);
			// This is the playlist item's own id, which is separate from the video id stored
			// below.
			e.id = entry.getString("id");
			e.enclosureUrl = entry.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");
			e.title = entry.getJSONObject("snippet").getString("title");
			e.pubDate = entry.getJSONObject("snippet").getString("publishedAt");
			e.description = entry.getJSONObject("snippet").getString("description");
			// Only the "default" thumbnail size is read; an item without it throws and aborts the
			// whole list.
			e.imgUrl = entry.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
			
			entries.add(e);
		}
		return entries;
	}

}
