/*
 * Turns a JSON response with a top-level data array into post entries, sorted newest first. For
 * each post it picks one of three image sizes against InstagramUpdater.MAX_IMAGE_WIDTH, takes the
 * caption's id and text, and converts created_time from seconds to milliseconds. A JSON error
 * inside one post skips only that post. A failure reading the stream or the top-level object
 * returns an empty list, and the stream is closed in every case.
 */
package com.mitabex.ebookengine.online.instagram;

import com.mitabex.ebookengine.utils.Log_debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstagramParser {
	private static final String LOG_TAG = "InstagramParser";
	/**
	 * Sizes are tried in this order and the first becomes the starting choice, so the order
	 * decides which image wins when widths tie.
	 */
	private static String[] json_images_resolutions = {"low_resolution", "thumbnail", "standard_resolution"};
	
	/**
	 * One parsed post: id and title are fixed, while publishedDate and imageUrl can still be
	 * changed.
	 */
	public static class Entry {
		public final String id, title;
		public Date publishedDate = null;
		public String imageUrl;
	 
		public Entry(String id, String title, Date publishedDate, String imageUrl) {
			this.id = id;
			this.title = title;
			this.publishedDate = publishedDate;
			// Each &nbsp; entity in the URL becomes a plain space.
			this.imageUrl = imageUrl.replaceAll("&nbsp;", " ");
		}
		public Entry(String id, String title, long publishedDate, String imageUrl) {
			// The this(...) call must come first, so a placeholder date is passed and then
			// replaced with the given milliseconds.
			this(id, title, new Date(), imageUrl);
			this.publishedDate = new Date(publishedDate);
		}
	}
	
	public ArrayList<InstagramParser.Entry> parse(InputStream in) {
		final ArrayList<InstagramParser.Entry> entries = new ArrayList<InstagramParser.Entry>();

		try {
			// Line breaks are dropped when the lines are joined, and JSON does not need them
			// between tokens.
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}

			JSONObject all = new JSONObject(total.toString());
			JSONArray json_data = all.getJSONArray("data");
			Log_debug.i(LOG_TAG, "JSON MAX_IMAGE_WIDTH=" + InstagramUpdater.MAX_IMAGE_WIDTH);
			int i = 0;
			while(i < json_data.length()){
				try{
				int maxWidth = 0;
				JSONObject item_data = json_data.getJSONObject(i);
				JSONObject json_post_images = item_data.getJSONObject("images");
				JSONObject json_post_image = null;
				for(int ri = 0; ri < json_images_resolutions.length; ri++){
					final String res = json_images_resolutions[ri];
					JSONObject newJsonResolutionImage = json_post_images.getJSONObject(res);
					if(json_post_image == null){
						json_post_image = newJsonResolutionImage;
						maxWidth = newJsonResolutionImage.getInt("width");
						Log_debug.i(LOG_TAG, "JSON newWidth=" + maxWidth);
					}else{
						int newWidth = newJsonResolutionImage.getInt("width");
						Log_debug.i(LOG_TAG, "JSON newWidth=" + newWidth);
						// Once the current choice is wider than the limit, any narrower size
						// replaces it. Otherwise a size replaces it only when it is wider and
						// still strictly under the limit. Example with a limit of 500 and widths
						// 320, 150, 640: 320 is taken first, 150 is not wider, and 640 is not
						// under 500, so 320 stays. With widths 800, 150, 640: 800 is over the
						// limit, so 150 replaces it, and 640 then fails the limit.
						if(maxWidth > InstagramUpdater.MAX_IMAGE_WIDTH){
							// maxWidth is greater!
							if(newWidth < maxWidth){
								maxWidth = newWidth;
								json_post_image = newJsonResolutionImage;
							}
						}else{
							// maxWidth < MAX_IMAGE_WIDTH
							if(newWidth > maxWidth){
								if(newWidth < InstagramUpdater.MAX_IMAGE_WIDTH){
									maxWidth = newWidth;
									json_post_image = newJsonResolutionImage;
								}
							}
						}
					}
				}
				JSONObject items_caption = item_data.getJSONObject("caption");
				// created_time arrives as a string of seconds and is multiplied by 1000 to give
				// the millisecond Date.
				final long createdTime_sec = Long.parseLong(item_data.getString("created_time"));
				// The caption's id is used as the post id. Any JSONException, such as a missing
				// caption, skips only that post, and the other posts are still parsed.
				Entry e = new Entry(
						items_caption.getString("id"),
						items_caption.getString("text"),
						createdTime_sec * 1000L,
						json_post_image.getString("url"));
				entries.add(e);
				} catch (JSONException je) {
					je.printStackTrace();
				}
				i++;
			}
		} catch (JSONException e) {
	        e.printStackTrace();
	    }catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}finally{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Sorted here, so callers receive the entries newest first.
		Collections.sort(entries, COMPARATOR);
		return entries;
	}

	protected static final Comparator<Entry> COMPARATOR = new Comparator<Entry>(){
		@Override
		public int compare(Entry a, Entry b) {
			// Comparing b to a reverses natural order, which puts the latest dates first.
			return b.publishedDate.compareTo(a.publishedDate);
		}
	};
}
