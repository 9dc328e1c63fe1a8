/*
 * Turns a JSON wall response read from a stream into a list of posts, each with an id, a title,
 * HTML content and a date. parse reads the whole stream as UTF-8 and hands the object to readFeed.
 * readFeed builds each title from the hashtags or the first sentence, rewrites URLs and mentions
 * as HTML links, strips hashtags and appends link and photo attachments. It then sorts the posts
 * newest first.
 */
package com.mitabex.ebookengine.online.vk;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.mitabex.ebookengine.TheApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKParser {

	/**
	 * A parsed post; at construction every &nbsp; in its content is replaced with a space.
	 */
	public static class Entry {
		public Date publishedDate = null;
		public final String id;
		public final String title;

		public String content;

		public String getPublishedDateFormatedYear() {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd.MM.yyyy H:mm", Locale.getDefault());

			return dateFormat.format(publishedDate);
		}

		public Entry(String id, String title, Date publishedDate,
				String content) {
			super();
			this.id = id;
			this.title = title;
			this.publishedDate = publishedDate;
			this.content = content.replaceAll("&nbsp;", " ");
		}

		/**
		 * Starts with the current time, then replaces it with the parsed stamp plus four hours; on
		 * a parse failure the current time stays.
		 */
		@SuppressLint("SimpleDateFormat")
		public Entry(String id, String title, String publishedDate,
				String content) {
			this(id, title, new Date(), content);

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
			try {
				this.publishedDate = dateFormat.parse(publishedDate);
				Calendar cal = Calendar.getInstance();
				cal.setTime(this.publishedDate);
				cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) + 4);

				this.publishedDate = cal.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	protected static final Comparator<Entry> COMPARATOR = new Comparator<Entry>() {

		@Override
		public int compare(Entry object1, Entry object2) {
			// Comparing in reverse date order puts the newest posts first; an entry with a null
			// date would throw.
			return object2.publishedDate.compareTo(object1.publishedDate);
		}
	};

	/**
	 * Matches mentions such as [id123|Name] or [club45|Group]; group 1 is the target and group 2
	 * is the shown name.
	 */
	private final Pattern vkURL = Pattern
			.compile("\\[((?:id|club)\\d+)\\|([^\\]]+)\\]");
	/**
	 * Matches a bare http or https URL at the start of the text or after a space or >. It captures
	 * the leading character and an optional dot before <, a space or the end, so the replacement
	 * can put them back around the link.
	 */
	private final Pattern vkTextUrl = Pattern
			.compile("(^|\\s|>)(https?://[^\"]+?)(\\.?(?:<|\\s|$))");
	private final Pattern vkHashtag = Pattern
			.compile("#[a-zA-Zа-яА-Я0-9\\-_]+");

	/**
	 * Returns null on any failure, including malformed JSON, and closes the stream in every case.
	 */
	public ArrayList<Entry> parse(InputStream in) throws IOException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,
					"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			String result = sb.toString();
			JSONObject jsonObject = new JSONObject(result);
			return readFeed(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
		return null;
	}

	private ArrayList<Entry> readFeed(JSONObject jsonObject)
			throws JSONException {
		ArrayList<Entry> entries = new ArrayList<Entry>();

		JSONObject feed = jsonObject.getJSONObject("response");
		String title = null;
		String pt, text;
		if (feed != null) {
			JSONArray entryArray = feed.getJSONArray("wall");
			// Starts at index 1, so the first element of the wall array is never read as a post.
			for (int i = 1; i < entryArray.length(); i++) {

				JSONObject entry = entryArray.getJSONObject(i);
				pt = entry.getString("text");
				text = pt;

				Matcher tag = vkHashtag.matcher(pt);
				if (tag.find()) {
					title = "" + tag.group();
					while (tag.find()) {
						title += ", " + tag.group();
					}
				} else {

					int dot1, dot2, dot3;

					dot1 = pt.indexOf('.');
					dot2 = pt.indexOf('!');
					// dot1 ends as the earliest of '.', '!' and '?', or -1 if none is found; for
					// example, "Hi! Ok." gives 2.
					dot1 = dot2 != -1 && (dot1 == -1 || dot2 < dot1) ? dot2
							: dot1;
					dot3 = pt.indexOf('?');
					dot3 = dot3 != -1 && (dot1 == -1 || dot3 < dot1) ? dot3
							: dot1;
					dot1 = dot3;

					dot2 = pt.indexOf('|');// "||"

					// A '|' that comes before that stop wins, and is moved back one so that the +1
					// below lands on it. In "Hi||x." the '|' is at 2, so dot2 becomes 1, then 2,
					// and the title is "Hi"; with "Hi! Ok." the title keeps its mark: "Hi!".
					dot2 = dot2 != -1 && (dot1 == -1 || dot2 < dot1) ? dot2 - 1
							: dot1;

					if (dot2 != -1) {
						dot2 += 1;

						title = pt.substring(0, dot2);

						// the rest of the text, without the punctuation and spaces that end the title
						String rest = pt;
						// Skips the run of . ! ? | and spaces after the title. If the title
						// reaches the end of the text, the loop never runs and the whole text
						// stays as the body; if the text ends inside the run, rest keeps only its
						// last character.
						for (int j = dot2; j < pt.length(); ++j) {
							rest = pt.substring(j);
							boolean isn1 = rest.indexOf('.') == 0;
							boolean isn2 = rest.indexOf('!') == 0;
							boolean isn3 = rest.indexOf('?') == 0;
							boolean isn4 = rest.indexOf('|') == 0;
							boolean isn5 = rest.indexOf(' ') == 0;
							if (!(isn1 || isn2 || isn3 || isn4 || isn5)) {
								break;
							}
						}
						text = rest;
					} else {
						title = "";
					}

				}

				// Mentions in the title keep only their shown name.
				title = vkURL.matcher(title).replaceAll("$2");

				if (title.length() == 0) {
					title = TheApp.getContext().getString(
							TheApp.RM().get_string_online_no_name());
				}

				text = vkTextUrl.matcher(text).replaceAll(
						"$1<a href=\"$2\">$2</a>$3");
				text = vkURL.matcher(text).replaceAll(
						"<b><a href=\"http://vk.com/$1\">$2</a></b>");

				try {
					// Re-matches from the start after each cut and removes hashtags until none is
					// left.
					while (true) {
						Matcher hashtagMatcher = vkHashtag.matcher(text);
						if (!hashtagMatcher.find())
							break;
						int startRemove = hashtagMatcher.start(),
								endRemove = hashtagMatcher.end();
						text = text.substring(0, startRemove)
								+ text.substring(endRemove);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				// A link attachment adds a preview image and an optional title, or a plain anchor
				// when there is no image; a photo attachment uses src_big, else src. Other
				// attachment types are ignored. Backslashes are stripped from the URLs, and every
				// inserted value is HTML-escaped.
				if (entry.has("attachments")) {
					JSONArray images = entry.getJSONArray("attachments");
					for (int j = 0; j < images.length(); ++j) {
						JSONObject json_img = images.getJSONObject(j);
						String json_img_type = json_img.getString("type");
						if (json_img_type.equals("link")) {
							JSONObject json_img_link = json_img
									.getJSONObject("link");
							String img_link_url = json_img_link.getString("url")
									.replace("\\", "");
							String img_link_title = json_img_link
									.has("title") ? json_img_link
									.getString("title") : null;
							if (json_img_link.has("image_src")) {
								String img_link_img = json_img_link
										.getString("image_src").replace("\\",
												"");

								text += String
										.format("<a href=\"%s\"><img src=\"%s\" /></a>",
												TextUtils.htmlEncode(img_link_url),
												TextUtils.htmlEncode(img_link_img));
								if (img_link_title != null) {
									text += String.format(
											"<p><a href=\"%s\">%s</a></p>",
											TextUtils.htmlEncode(img_link_url),
											TextUtils.htmlEncode(img_link_title));
								}
							} else {
								text += String.format(
										"<a href=\"%s\">%s</a>",
										TextUtils.htmlEncode(img_link_url),
										TextUtils.htmlEncode(img_link_title != null ? img_link_title
												: img_link_url));
							}
						} else if (json_img_type.equals("photo")
								|| json_img_type.equals("posted_photo")) {
							JSONObject json_img_photo = json_img
									.getJSONObject("photo");
							String img_photo = null;
							if (json_img_photo.has("src_big")) {
								img_photo = json_img_photo.getString("src_big")
										.replace("\\", "");
							} else if (json_img_photo.has("src")) {
								img_photo = json_img_photo.getString("src")
										.replace("\\", "");
							}

							if (img_photo != null) {
								text += String
										.format("<img src=\"%s\" />",
												TextUtils.htmlEncode(img_photo));
							}
						}
					}
				}

				// Double bars become line breaks only after hashtag removal and attachment
				// appending, so the appended HTML is also affected.
				text = text.replaceAll("\\|\\|", "<br>");
				text = text.replaceAll("▬", "");

				// The post date comes in seconds and is multiplied by 1000 for Date.
				Entry entryCl = new Entry(entry.getString("id"), title,
						new Date(entry.getLong("date") * 1000), text);

				entries.add(entryCl);
			}
		}
		Collections.sort(entries, COMPARATOR);
		return entries;
	}

}
