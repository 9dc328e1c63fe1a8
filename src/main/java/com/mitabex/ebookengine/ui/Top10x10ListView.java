/*
 * A BookListView subtype that adds no behaviour, only the two usual constructors for creation from
 * code and from XML.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

public class Top10x10ListView extends BookListView { 
    
	@SuppressWarnings("unused")
	private static final String LOG_TAG = Top10x10ListView.class.getSimpleName();

	public Top10x10ListView(Context context) {
		super(context);
	}
	
	public Top10x10ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
