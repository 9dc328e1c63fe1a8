/*
 * A book list that adds nothing to BookListView beyond its two standard view constructors.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.util.AttributeSet;

public class BookShelfListView extends BookListView{

	private final static String LOG_TAG = "BookShelfListView";


	public BookShelfListView(Context context) {
		super(context);
	}
	public BookShelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);	            	              
    }

}
