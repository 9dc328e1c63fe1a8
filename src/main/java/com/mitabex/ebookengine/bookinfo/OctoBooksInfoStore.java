/*
 * Gives access to the "octobook" category and a few checks by delegating to a BookShelfInfoStore,
 * starting from the shared instance.
 */
package com.mitabex.ebookengine.bookinfo;

import java.util.ArrayList;

public class OctoBooksInfoStore {
    private BookShelfInfoStore mInstance = null;

    public OctoBooksInfoStore(){
        mInstance = BookShelfInfoStore.getInstance();
    }

    public ArrayList<BookInfo> getCategoryList(){
        // If the shared instance lacks the category, a new BookShelfInfoStore is built and kept,
        // so later calls in this object use that one instead.
        BookInfo bi = mInstance.getCategory("octobook");
        if(bi == null) {
            mInstance = new BookShelfInfoStore();
            bi = mInstance.getCategory("octobook");
        }
        return bi.getCategoryList();
    }

    public BookInfo getCategory(int id){
        return mInstance.getCategory(id);
    }

    @Override
    public void finalize(){
        // Passes finalization on to whichever store mInstance currently holds.
        mInstance.finalize();
    }

    public boolean isMyBook(BookInfo b){
        return mInstance.isMyBook(b);
    }

    public boolean isIABpresent(){
        return mInstance.isIABpresent();
    }

    public BookInfo toBookInfo(){
        return mInstance;
    }
}
