/*
 * Reads an XML reply with a pull parser into a LitresAnswer tree. parse walks the top level and
 * hands each start tag to parseEntity, which recursively fills an entity with its name,
 * attributes, text and child elements. The data object is passed to the answer that parse builds.
 */
package com.mitabex.ebookengine.litres;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LitresXmlParser {
	final protected Object data;
	
	public LitresXmlParser() {
		data = null;
	}
	
	public LitresXmlParser(Object data) {
		this.data = data;
	}
	
	/**
	 * Must be called with the parser on a START_TAG. It returns with the parser on the matching
	 * END_TAG, and the caller's loop then steps past it.
	 */
	public void parseEntity(XmlPullParser parser, LitresAnswer.Entity entity) throws XmlPullParserException, IOException {		
		entity.setName(parser.getName());
		
		//Getting all attributes of entity from the xml-stream
		for(int i=0; i < parser.getAttributeCount(); i++) {
			entity.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}

		parser.next();
		
		//Deep recursing calling for the included by reference entities and
		//geting values fron tags.
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			switch(parser.getEventType()) {
				case XmlPullParser.START_TAG:
					parseEntity(parser, entity.addEntity());
					break;
				case XmlPullParser.END_TAG:
					return;
				case XmlPullParser.TEXT:
					entity.setText(parser.getText());
					break;
			}
			parser.next();
		}
	}

	public LitresAnswer parse(InputStream inputStream) throws XmlPullParserException, IOException {
		
		LitresAnswer answer = new LitresAnswer(data);

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			parser.setInput(inputStream, null);

			// Only start tags are acted on here, because parseEntity consumes each element's whole
			// subtree.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch(parser.getEventType()) {
					case XmlPullParser.START_TAG:
						parseEntity(parser, answer.addEntity());
						break;
				}
				parser.next();
			}
		}
		
		//Closing the stream
		finally {
			// The stream is closed whether parsing succeeds or throws.
			inputStream.close();
		}
		
		return answer;
	}
	
}
