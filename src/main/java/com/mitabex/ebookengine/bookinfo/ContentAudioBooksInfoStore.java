/*
 * Shows the bookshelf catalogue as one flat list of audio books that have local content. It walks
 * the category tree that the parent class returns and tags each book with the title of the
 * category that holds it. The singleton is filled from the database when it is created. update and
 * saveCounter do nothing here, so this view never starts a download and never writes an update
 * counter.
 */
package com.mitabex.ebookengine.bookinfo;

import android.content.Context;

import com.mitabex.ebookengine.TheApp;

import java.util.ArrayList;
import java.util.List;

public class ContentAudioBooksInfoStore extends BookShelfInfoStore {
	private static ContentAudioBooksInfoStore mInstance = null;
	
	/**
	 * Loads from the database inside the constructor, so every instance is filled as soon as it is
	 * created.
	 */
	private ContentAudioBooksInfoStore(Context context) {
		LoadFromDB(context);
	}

	public static ContentAudioBooksInfoStore getInstance() {
		if (mInstance == null) {
			mInstance = new ContentAudioBooksInfoStore(TheApp.getStaticApplicationContext());
		}
		return mInstance;
	}

	@Override
	public String getStoreType() {
		// Reports the parent's type name, so this view looks like the bookshelf store to code that
		// compares type names.
		return BookShelfInfoStore.class.getSimpleName();
	}

	private void addContentBooks(ArrayList<BookInfo> contentBooks, BookInfo bookInfo, String category) {
		// Books are checked before categories, and a book without local content is skipped.
		// Example: an audio book with local id 5 inside the category "Fiction" is added with
		// category title "Fiction". Books nested deeper get the title of their nearest category.
		if (bookInfo.getLocalContentId() != -1 && bookInfo.isAudio()) {
			contentBooks.add(bookInfo);
			// The title is set on the shared BookInfo object itself, so the parent's tree sees the
			// change as well.
			bookInfo.setCategoryTitle(category);
		}
		else if (bookInfo.isCategory()) {
			List<BookInfo> categoryBooks = bookInfo.getCategoryList();
			for (BookInfo categoryBookInfo : categoryBooks) {
				addContentBooks(contentBooks, categoryBookInfo, bookInfo.getTitle());
			}
		}
	}

	@Override
	public ArrayList<BookInfo> getCategoryList() {
		ArrayList<BookInfo> books = new ArrayList<>();
		ArrayList<BookInfo> categoryList = super.getCategoryList();
		// A missing parent list gives an empty result instead of null.
		if (categoryList != null) {
			for (BookInfo category : categoryList) {
				addContentBooks(books, category, "");
			}
		}
		return books;
	}

	@Override
	public BookInfoStore getAnotherInstance(Context context) {
		return new ContentAudioBooksInfoStore(context);
	}
	
	public static void update(Context context) {
	    // Nothing to do here
    }
	
	@Override
	protected void saveCounter(int newCounter) {
		// Nothing to do here
	}
}
