/*
 * Holds a parsed Litres server reply as a tree of Entity nodes, each with a name, text, ordered
 * attributes and children, plus the raw answer object and an optional LitresError. Tag and
 * attribute lookups ignore case and give an empty Entity or empty string instead of null when
 * nothing matches. Callers can therefore chain tag(...) calls along a path and read missing values
 * without checks.
 */
package com.mitabex.ebookengine.litres;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LitresAnswer {
	private Entity tag = null;
	public final Object data; 
	private LitresError error = null;
	private static final String LOG_TAG = "LitresAnswer";

	public static class Entity {
		private String name = null;
		private String text = null;
		private List<Pair<String, String>> attrs = new ArrayList<Pair<String, String>>();
		private List<Entity> tags = new ArrayList<Entity>();
		
		public void setName(String s) {
			name = s;
		}
		public String getName() {
			return name == null ? new String("") : name;
		}
		public void setText(String s) {
			text = s;
		}
		public String getText() {
			return text == null ? new String("") : text;
		}
		public Entity addEntity() {
			Entity res = new Entity();
			tags.add(res);
			return res;
		}
		public void addAttribute(String k, String v) {
			attrs.add(new Pair<String, String>(k, v));
		}
		public String getAttr(String key) {
			for (Pair<String, String> pair : attrs) {
				// The first matching key wins, so with duplicate keys later values are never
				// returned.
				if (pair.first.equalsIgnoreCase(key))
					return pair.second;
			}
			return new String("");
		}
		public Entity tag(String name) {
			// An unnamed entity returns itself, so once a chain hits a missing tag every further
			// tag(...) call yields that same empty entity.
			if (this.name == null)
				return this;
			for (Entity e : tags) {
				if ( e.getName().equalsIgnoreCase(name) )
					return e;
			}
			return new Entity();
		}
		public List<Entity> tags(String name) {
			List<Entity> res = new ArrayList<Entity>();
			for (Entity e : tags) {
				if ( e.getName().equalsIgnoreCase(name) )
					res.add(e);
			}
			return res;
		}
		@Override
		public String toString(){
			if ( name.equalsIgnoreCase("genre") ) {
				String title = getAttr("title");
				if ( title != null && title.length() > 0 ) return title;
				return name;
			} else if ( name.equalsIgnoreCase("fb2-book") ) { 
				// Builds "first-name last-name: book-title" from the description path. Missing
				// parts come back as empty strings, giving " : " when nothing is there.
				String res = tag("text_description").tag("hidden").tag("title-info").tag("book-title").getText();
				Entity author = tag("text_description").tag("hidden").tag("title-info").tag("author");
				res = author.tag("first-name").getText() + " " + author.tag("last-name").getText() + ": " + res;
				return res;
			} else if ( name.equalsIgnoreCase("file") ) { 
				// Joins the type and size attributes into a download label.
				return "Скачать в формате "+getAttr("type")+" (размер "+getAttr("size")+")";
			} else if ( name.equalsIgnoreCase("group") ) { 
				return getAttr("value");
			} else if ( text != null && text.length() > 0 ) return text;
			else return name;
		}

		public boolean isEmpty() {
			return name == null;
		}
	} //entity
	public static class LitresError {
		
		/**
		 * ITSOK marks a non-error, and the other codes name the exception kind behind the failure.
		 */
		public static final int ITSOK = 0;
		public static final int ClientProtocolException = 1;
		public static final int IOException = 2;
		public static final int Exception = 3;
		public static final int MalformedURLException = 4;
		public static final int XmlPullParserException = 5;

		public int ERROR_type;
		public String errmes;
		
		public LitresError(int TYPE, String errmes) {
			super();
			this.ERROR_type = TYPE;
			this.errmes = errmes;
		}
	}

	public LitresAnswer(Object answer) {
		data = answer;
	}
	
	public Entity addEntity() {
		tag = new Entity();
		return tag;
	}

	public Entity tag(String name) {
		// The answer has a single root, the last one made by addEntity, and it is returned only
		// when its name matches.
		if (tag == null || !tag.getName().equalsIgnoreCase(name) )
			return new Entity();
		return tag;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + tag;
	}

	public boolean isError() {
		return error != null && error.ERROR_type != LitresError.ITSOK;
	}

	public void setError(LitresError mes) {
		this.error = mes;
	}

	/**
	 *
	 * @return Текст ошибки.
	 */
	public String getErrorMessage() {
		// Reads error directly, so call it only when isError() is true.
		return error.errmes; 
	}
	/**
	 *
	 * @return Если ошибка, то её тип. Если не ошибка, то 0!
	 */

	public int getErrorType() {
		return error == null ? LitresError.ITSOK : error.ERROR_type; 
	}	
}
