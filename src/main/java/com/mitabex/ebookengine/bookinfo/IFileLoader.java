/*
 * Lets callers start or cancel any file loader through execute and cancel without knowing its
 * concrete class.
 */
package com.mitabex.ebookengine.bookinfo;

import android.os.AsyncTask;

public interface IFileLoader {
    AsyncTask<Void, Integer, Boolean> execute ();
    boolean cancel (boolean mayInterruptIfRunning);
}
