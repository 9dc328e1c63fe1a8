/*
 * Implements DecodeService on top of a CodecContext. open resolves the Uri to a file path and
 * opens a CodecDocument, and the page count and size queries go straight to that document.
 * decodePage queues rendering on one background thread and posts the bitmap back through the
 * container view. setContentResolver must be called before opening a content Uri, setContainerView
 * before decoding, and open before any page query. recycle queues the document's release after all
 * pending renders and then shuts the executor down.
 */
package org.lanreren.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.lanreren.core.codec.CodecContext;
import org.lanreren.core.codec.CodecDocument;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DecodeService over a codec: pages are rendered one at a time on a single background thread.
 */
public class DecodeServiceBase implements DecodeService
{
	private final CodecContext codecContext;
	/**
	 * A single thread renders pages one at a time in the order requested, so the document is never
	 * rendered on two threads at once.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ContentResolver contentResolver;
	private View containerView;
	private CodecDocument document;

	public DecodeServiceBase(CodecContext codecContext)
	{
		this.codecContext = codecContext;
	}

	@Override
	public void setContentResolver(ContentResolver contentResolver)
	{
		this.contentResolver = contentResolver;
	}

	@Override
	public void setContainerView(View containerView)
	{
		this.containerView = containerView;
	}

	@Override
	public void open(Uri fileUri)
	{
		document = codecContext.openDocument(getPath(fileUri));
	}

	/**
	 * A file Uri gives its path; a content Uri the file path the content resolver holds for it.
	 */
	private String getPath(Uri uri)
	{
		// Any scheme other than content, including none, uses the Uri's path directly.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			return uri.getPath();
		}
		// Asks the content resolver for the file path column of this Uri.
		Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor == null)
		{
			// A null cursor and an empty result both fail with the same RuntimeException.
			throw new RuntimeException("Can't open " + uri);
		}
		try
		{
			if (!cursor.moveToFirst())
			{
				throw new RuntimeException("Can't open " + uri);
			}
			return cursor.getString(0);
		}
		finally
		{
			// The cursor is closed even when moveToFirst throws or fails.
			cursor.close();
		}
	}

	@Override
	public int getPageCount()
	{
		return document.getPageCount();
	}

	@Override
	public int getPageWidth(int pageIndex)
	{
		return document.getPageWidth(pageIndex);
	}

	@Override
	public int getPageHeight(int pageIndex)
	{
		return document.getPageHeight(pageIndex);
	}

	@Override
	public void decodePage(final int pageIndex, final int width, final int height, final DecodeCallback decodeCallback)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Rendering runs on the executor thread.
				final Bitmap bitmap = document.renderPage(pageIndex, width, height);
				// post runs the callback on the thread of the container view's handler, normally
				// the UI thread.
				containerView.post(new Runnable()
				{
					@Override
					public void run()
					{
						decodeCallback.decodeComplete(pageIndex, bitmap);
					}
				});
			}
		});
	}

	@Override
	public void recycle()
	{
		// The release is queued behind pending renders, so a render is never cut off by recycle.
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (document != null)
				{
					document.recycle();
				}
			}
		});
		// Tasks already queued, including the recycle task, still run. A later decodePage call is
		// rejected by the executor with RejectedExecutionException.
		executor.shutdown();
	}
}
