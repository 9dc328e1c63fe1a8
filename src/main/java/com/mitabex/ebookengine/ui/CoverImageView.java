/*
 * Shows a book cover from an http URL, a local file path or a resource. A URL lookup tries a
 * static per-type in-memory LRU cache first. It then tries a PNG on disk named from the URL's hash
 * and the cover type, and finally a background ImageLoader download. Downloaded bitmaps are
 * scaled, framed in black, saved and cached. Small audio covers are widened with the
 * audio_books_vinil drawable before display. mSrcUrl links an async result to the request that is
 * still current, and a default drawable is used while nothing better is available.
 */
package com.mitabex.ebookengine.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.ImageLoader;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class CoverImageView extends ImageView {
	/**
	 * The type picks the memory cache, the file name prefix, the scaling target and the default
	 * drawable.
	 */
	public static enum CoverType{
		SMALL,
		BIG
	}
	
	
	private static final String LOG_TAG = "CoverImageView";
	/**
	 * URL of the current request, also used as the cache key. It is null when an image was set
	 * directly, so late downloads and caching skip this view.
	 */
	private String mSrcUrl;
	// flag marks if we should add vinil to small cover
	private boolean mIsAudio = false; 
	private CoverType mCoverType = CoverType.SMALL;
	/**
	 * Last resource passed to setImageResource, used by openImageViewer when there is no URL.
	 */
	private int mImageResId = -1;
	private boolean mIsSuccessLoaded = false;
	/**
	 * -1 means no override, so setDefaultImage chooses by cover type and audio flag.
	 */
	private int mDefaultImageResId = -1;
	
	/**
	 * Pixels of black frame on each side. Example: a 100x150 scaled cover becomes 104x154.
	 */
	private static final int BORDER = 2;

	public CoverImageView(Context context) {
		super(context, null);
	}

	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCoverType(CoverType coverType) {
		mCoverType = coverType;
	}
	
	public CoverType getCoverType() {
		return mCoverType;
	}
	
	public void setCoverSource(String coverUrl, boolean isAudio) {
		setCoverSource(coverUrl, isAudio, true);
	}
	
	public void setCoverSource(String coverUrl, boolean isAudio, boolean useDefaultCover) {
		mIsAudio = isAudio;
		mIsSuccessLoaded = false;
		// With defaults off, an empty URL does nothing. A string that is not http is also ignored,
		// leaving the current image and mSrcUrl as they were.
		if (useDefaultCover && (coverUrl == null || coverUrl.length() == 0)) {// If url is an empty string
			setDefaultImage(mIsAudio);
			return;
		}else if (coverUrl != null && coverUrl.startsWith("http")){
			mSrcUrl = coverUrl;
			// A memory-cache hit counts as a successful load.
			Bitmap bitmap = getBitmapFromMemoryCache();
			if (bitmap != null) {
				mIsSuccessLoaded = true;
				super.setImageBitmap(bitmap);
			} else {
				startDownload(useDefaultCover);
			}
		}
	}
	
	/**
	 * An empty URL only records the resource as the default; it is not displayed here. This
	 * variant leaves mIsAudio and mIsSuccessLoaded untouched.
	 */
	public void setCoverSource(String coverUrl, int drawableResId) {
		if (coverUrl == null || coverUrl.length() == 0) {// If url is an empty string
			setDefaultImageResId(drawableResId);
		} else if (coverUrl.startsWith("http")){
			mSrcUrl = coverUrl;
			Bitmap bitmap = getBitmapFromMemoryCache();
			if (bitmap != null) {
				super.setImageBitmap(bitmap);
			} else {
				startDownload(true);
			}
		}
	}
	
	public void setCoverLocalSource(String coverUrl, boolean isAudio) {
		mIsAudio = isAudio;
		// The file path doubles as the memory-cache key. A missing file or a failed decode shows
		// the default image.
		mSrcUrl = coverUrl;
		
		Bitmap bitmap = getBitmapFromMemoryCache();
		
		if (bitmap != null) {
			super.setImageBitmap(bitmap);
		} else {
			File localFile = new File(coverUrl);
			if (localFile.exists()){
				Log.d(LOG_TAG, "localFile exists " + localFile.getAbsolutePath());
				Bitmap b = BitmapFactory.decodeFile(localFile.getAbsolutePath());
				if (b == null){
					setDefaultImage(mIsAudio);
					return;
				}
				
				setImageBitmapAndCache(b);
				mIsSuccessLoaded = true;
			} else {
				setDefaultImage(mIsAudio);
			}
		}
	}
	
	public static boolean exists(String coverUrl, CoverType type){
		// Only http URLs can have a disk copy. getLocalFile also creates the covers directory as a
		// side effect.
		if (coverUrl == null || !coverUrl.startsWith("http")) return false;
		else return getLocalFile((String)coverUrl, type).exists();
	}
	
	public boolean isSuccessLoaded(){
		return mIsSuccessLoaded;
	}
	
	/**
	 * Returns the local cache file for the given cover URL
	 */
	protected static File getLocalFile(String srcUrl, CoverType type) {
		String id = srcUrl.hashCode() + "";
		// Example: a hash of -12345 becomes "_12345", giving "cover_preview__12345.png" for a
		// SMALL cover.
		id = id.replace("-", "_");
		File coversDir = getCoversDir();
		coversDir.mkdirs();
		return new File(coversDir, (type == CoverType.BIG ? "cover_" : "cover_preview_") + id + ".png");
	}
	
	/**
	 * deleteOldCovers keeps at most this many files on disk.
	 */
	private static final int MAX_COVER_COUNT = 150;

	
	private static File getCoversDir(){
		return new File(TheApp.getInstance().getFilesDir(), "cover_preview");
	}
	
	@SuppressLint("UseSparseArrays")
	public static void deleteOldCovers(){
		// Runs on a background thread and does nothing until the directory holds more than 150
		// files. The first 150 files fill the map. Each later file replaces the oldest kept file,
		// found by linear scan, only if it is strictly newer, so ties keep the file already held.
		// All files not kept are then deleted.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				File coversDir = getCoversDir();
				if (!coversDir.exists()) return null; 
				
				File[] files = coversDir.listFiles();
				if (files == null || files.length <= MAX_COVER_COUNT) return null;
				
				HashMap<File, Long> toKeep = new HashMap<File, Long>();
				
				for (File file : files) {
					long lastModified = file.lastModified();
					if (toKeep.size() < MAX_COVER_COUNT){
						toKeep.put(file, lastModified);
					}else{
						Set<File> keys = toKeep.keySet();
						File oldest = null;
						
						for (File key : keys) {
							if (oldest == null || toKeep.get(key) < toKeep.get(oldest)) oldest = key;
						}
						
						if (oldest == null || lastModified <= toKeep.get(oldest)) continue;
						toKeep.remove(oldest);
						toKeep.put(file, lastModified);
					}
				}
				
				Log.d(LOG_TAG, "files size=" + files.length);
				Log.d(LOG_TAG, "keep size=" + toKeep.size());
				
				Collection<File> toKeepCollection = toKeep.keySet();
				for (File file : files) {
					if (!toKeepCollection.contains(file)){
						Log.d(LOG_TAG, "delete " + file.getName());
						file.delete();
					}
				}
				
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * LruCache counts entries by default, so this holds 30 bitmaps. An evicted or replaced bitmap
	 * is recycled even if a view still shows it; onDraw then draws a placeholder for it.
	 */
	private static LruCache<String, Bitmap> sImageCacheSmall = new LruCache<String, Bitmap>(30){
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if (oldValue != null && !oldValue.isRecycled()){
				MiscDraw.recycleBitmap(oldValue);
			}
		}
	};
	/**
	 * Holds a single large cover.
	 */
	private static LruCache<String,Bitmap> sImageCacheBig = new LruCache<String, Bitmap>(1){
		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			if (oldValue != null && !oldValue.isRecycled()){
				MiscDraw.recycleBitmap(oldValue);
			}
		}
	};

	private void startDownload(boolean useDefaultCover) {
		if (useDefaultCover && (mSrcUrl == null || mSrcUrl.length() == 0)) {
			Log.d(LOG_TAG, "startDownload mSrcUrl=" + mSrcUrl);
			setDefaultImage(mIsAudio);
			return;
		}
		// A disk file that fails to decode is deleted and the method runs again. That second run
		// reaches the download branch because the file is gone.
		File localFile = getLocalFile(mSrcUrl, mCoverType);

		if (localFile.exists()) {
			Log.d(LOG_TAG, "localFile exists " + localFile.getAbsolutePath());
			Bitmap b = BitmapFactory.decodeFile(localFile.getAbsolutePath());
			if (b == null){
				localFile.delete();
				startDownload(useDefaultCover);
				return;
			}
			
			setImageBitmapAndCache(b);
			mIsSuccessLoaded = true;
		} else {
			Log.d(LOG_TAG, "localFile not exists " + localFile.getAbsolutePath());
			
			// The default image stays as a placeholder until the download finishes.
			if (useDefaultCover) {
				setDefaultImage(mIsAudio);
			}
			final String srcUrl = mSrcUrl;
			Log.d(LOG_TAG, "Downloading cover " + mSrcUrl + "...");
			(new ImageLoader(new ImageLoader.OnFinishDownloadListener() {
					
			@Override
			public void onFinishDownload(Bitmap b) {
				// The result is dropped if mSrcUrl has changed since the download started, or was
				// cleared by a direct image set.
				if (srcUrl.equals(mSrcUrl)) {
					if ((b != null) && (b.getWidth() > 0) && (b.getHeight() > 0)) {
						mIsSuccessLoaded = true;
						// The result is framed and saved before the audio expansion, so the disk
						// copy never includes it.
						b = PostProcessImage(b);
						Save(b);
						setImageBitmapAndCache(b);
					}
				}
			}
		})).execute(mSrcUrl);
		}
	}

	private Bitmap PostProcessImage(Bitmap b) {
		// Small covers fit a square of the standart_icon_height dimension; big ones fit a square
		// of 80% of the display's maximum width.
		int dim = (int) ((mCoverType == CoverType.SMALL) ? getContext().getResources().getDimension(R.dimen.standart_icon_height) : (TheApp.getDisplayMaxWidth() * 0.8f));
		Bitmap b2 = MiscDraw.scaleBitmapToFit(b, dim, dim);
		
		if (b2 != b){
			MiscDraw.recycleBitmap(b);
		}
		
		// The canvas is 2*BORDER larger in each dimension and is filled opaque black, so drawing
		// at offset 2 leaves the frame.
		Bitmap pb = Bitmap.createBitmap(b2.getWidth() + BORDER + BORDER, b2.getHeight() + BORDER + BORDER, TheApp.getSafeBitmapConfig());
		Canvas c = new Canvas(pb);
		c.drawColor(0xff000000);
		c.drawBitmap(b2, 2, 2, new Paint());
		
		MiscDraw.recycleBitmap(b2);
		
		return pb;
	}
	/**
	 * Set image drawable and remove image url link
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Clearing the URL makes any pending download ignore its result for this view.
		mSrcUrl = null;
		super.setImageBitmap(bitmap);
	}
	
	/**
	 * Set image drawable and remove image url link
	 */
	@Override
	public void setImageResource(int resId) {
		// A value of -1 shows the default image. The id is kept for openImageViewer.
		mSrcUrl = null;
		mImageResId = resId;
		super.setImageBitmap(null);
		if (resId == -1){
			setDefaultImage(mIsAudio);
		}else{
			super.setImageResource(resId);
		}
	}
	
	public void setImageBitmapAndCache(Bitmap bitmap) {
		// The original is recycled only when the expansion returned a new bitmap.
		if (mIsAudio && mCoverType == CoverType.SMALL) {
			Bitmap expanded = MiscDraw.expandBitmapToRight(bitmap, TheApp.RM().get_drawable_audio_books_vinil());
			if (bitmap != expanded) {
				MiscDraw.recycleBitmap(bitmap);
			}
			addBitmapToMemoryCache(expanded);
			super.setImageBitmap(expanded);
		} else {
			addBitmapToMemoryCache(bitmap);
			super.setImageBitmap(bitmap);
		}
	}

	private Bitmap getBitmapFromMemoryCache() {
		Log_debug.i(LOG_TAG, "getBitmapFromMemoryCache");

		Bitmap bitmap = null;
		if (mCoverType == CoverType.BIG) {
			bitmap = sImageCacheBig.get(mSrcUrl);
		} else {
			bitmap = sImageCacheSmall.get(mSrcUrl);
		}
		
        // A recycled bitmap left in a cache counts as a miss.
        if (bitmap != null && !bitmap.isRecycled()) {
        	return bitmap;
        }
		
		return null;
	}

	private void addBitmapToMemoryCache(Bitmap bitmap) {
		if (mSrcUrl != null) {
			Log_debug.e(LOG_TAG, "addBitmapToMemoryCache");

			if (mCoverType == CoverType.BIG) {
				sImageCacheBig.put(mSrcUrl, bitmap);
			} else {
				sImageCacheSmall.put(mSrcUrl, bitmap);
			}
		} else {
			// With no URL to key the cache, the view is tagged NEED_RECYCLE instead.
			setTag(R.id.NEED_RECYCLE, true);
		}
	}
	
	public void Save(Bitmap b) {
		File localFile = getLocalFile(mSrcUrl, mCoverType);
		Log_debug.i(LOG_TAG, "Saving cover to " + getLocalFile(mSrcUrl, mCoverType));

		// An existing file is never overwritten, and write errors are only printed.
		if (!localFile.exists()) {
			try {
				FileOutputStream o = new FileOutputStream(localFile.getAbsolutePath());
				b.compress(Bitmap.CompressFormat.PNG, 90, o);
				o.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setDefaultImageResId(int resId) {
		mDefaultImageResId = resId;
	}
	
	public void setDefaultImage(boolean isAudio) {
		// Without an override there are four defaults: small or big, combined with book or audio.
		if (mDefaultImageResId != -1){
			super.setImageResource(mDefaultImageResId);
		}else{
			if (mCoverType == CoverType.SMALL) {
				if (!isAudio) {
					super.setImageResource(TheApp.RM().get_drawable_fileman_book());
				} else {
					super.setImageResource(TheApp.RM().get_drawable_fileman_audio());
				}
			} else {
				if (!isAudio) {
					super.setImageResource(TheApp.RM().get_drawable_current_book());
				} else {
					super.setImageResource(TheApp.RM().get_drawable_default_audio_cover());
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getDrawable()!=null && getDrawable() instanceof BitmapDrawable){
			BitmapDrawable drawable = (BitmapDrawable) getDrawable();

			Bitmap bitmap = drawable.getBitmap();
			// For a recycled or missing bitmap, the book or audio file-manager drawable is
			// stretched over the whole view.
			if (bitmap == null || bitmap.isRecycled()){
				if (!mIsAudio) {
					Drawable d = getResources().getDrawable(TheApp.RM().get_drawable_fileman_book());
					d.setBounds(0, 0, getWidth(), getHeight());
					d.draw(canvas);
				} else {
					Drawable d = getResources().getDrawable(TheApp.RM().get_drawable_fileman_audio());
					d.setBounds(0, 0, getWidth(), getHeight());
					d.draw(canvas);
				}
				return;
			}
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			int viewWidth = getWidth();
			int viewHeight = getHeight();

			float wScale = bitmapWidth / (float) viewWidth;
			float hScale = bitmapHeight / (float) viewHeight;

			// Aspect fit, centered. Example: a 200x300 bitmap in a 100x100 view gives scales 2 and
			// 3, so 66x100 drawn at shiftX 17, shiftY 0.
			float scale = Math.max(wScale, hScale);

			int newWidht = (int) (bitmapWidth / scale);
			int newHeight = (int) (bitmapHeight / scale);

			canvas.drawColor(Color.TRANSPARENT);
			int shiftX = (viewWidth - newWidht) / 2;
			int shiftY = (viewHeight - newHeight) / 2;

			drawable.setBounds(shiftX, shiftY, shiftX + newWidht, shiftY + newHeight);
			drawable.draw(canvas);
		}else
			super.onDraw(canvas);
	}

	public void openImageViewer() {
		// With a URL, the viewer gets the cache file path for the current type; with neither a URL
		// nor a resource, nothing happens.
		if (mSrcUrl != null) {
			ImageViewer.show(getContext(), getLocalFile(mSrcUrl, mCoverType).getAbsolutePath());
		} else if(mImageResId != -1) {
			ImageViewer.show(getContext(), null, mImageResId);
		}
	}
}
