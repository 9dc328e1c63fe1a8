package com.mitabex.ebookengine.ebrentity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscDraw;

public abstract class MetaExtractorBase implements IMetaExtractor {

	private eFile m_file;
	/**
	 * Both sizes are set on the first construction from the display size at that moment and never
	 * recomputed. Example: 1080x1920 gives 960 full and 100 thumbnail.
	 */
	protected static int COVER_THUMBNAIL_SIZE = -1;
	protected static int COVER_FULL_SIZE = -1; 

	protected MetaExtractorBase(eFile file)
	{
		this.m_file = file;

		// cover sizes are computed once, on first use
		if(COVER_THUMBNAIL_SIZE==-1)
		{
			COVER_THUMBNAIL_SIZE = 100;
			COVER_FULL_SIZE = Math.max(TheApp.getDisplayWidth(), TheApp.getDisplayHeight()) / 2;
		}
	}

	protected eFile	getFile(){
		return this.m_file;
	}

	protected static void saveCovers(byte[] srcData, ItemData output)
	{
		Log_debug.i("saveCovers", "imageBytes="+srcData);

		if(srcData != null)
		{
			Log_debug.i("saveCovers", "imageBytes.length="+srcData.length);
			Bitmap bmp = BitmapFactory.decodeByteArray(srcData, 0, srcData.length);
			
			putCoverToMeta(bmp, srcData, output);
		}
	}
	
	/**
	 * Stores full and thumbnail covers as base64. Always recycles bmp, so callers must not use it
	 * afterwards.
	 */
	public static void putCoverToMeta(Bitmap bmp, byte[] srcData, ItemData output){
		
		/* If null, simply return */
		if(bmp == null)
			return;
		
		/* Decode full cover Bitmap instance */
		int maxDim = Math.max(bmp.getHeight(), bmp.getWidth());
		// Example with full size 960: a 1200x1600 image gives ratio 0.6 and 720x960. The thumbnail
		// ratio is 100/1600, giving 75x100.
		float ratio = COVER_FULL_SIZE * 1.0F  / maxDim;
		
		// Capping at the original size prevents upscaling. A 400x300 image keeps its size, and its
		// raw bytes are stored unchanged.
		int scaleWidth = Math.min(Math.round(bmp.getWidth() * ratio), bmp.getWidth()); 
		int scaleHeight = Math.min(Math.round(bmp.getHeight() * ratio), bmp.getHeight());
		
		/* We won't do anything if we don't have to */
		if(scaleWidth ==  bmp.getWidth() && scaleHeight == bmp.getHeight())
		{
			String base64 = Base64.encodeToString(srcData, Base64.DEFAULT);
			output.put("book_cover_page_full", base64);
		}
		/* Resize the image accordingly */
		else
		{
			Bitmap scaleBmp = Bitmap.createScaledBitmap(bmp, scaleWidth, scaleHeight, true);
			/* Convert the scaled bitmap into base64 encoded string */
			String base64 = MiscDraw.BitmapToBase64(scaleBmp, 10);
			/* Save it to the output dictionary*/
			output.put("book_cover_page_full", base64);
			/* Recycle it as soon as possible */
			MiscDraw.recycleBitmap(scaleBmp);
		}
		
		/* Decode thumbnail cover Bitmap instance*/
		ratio = COVER_THUMBNAIL_SIZE * 1.0F  / maxDim;
		scaleWidth = Math.min(Math.round(bmp.getWidth() * ratio), bmp.getWidth()); 
		scaleHeight = Math.min(Math.round(bmp.getHeight() * ratio), bmp.getHeight());
		
		/* Check whether need to scale the bitmap instance */
		if(scaleWidth ==  bmp.getWidth() && scaleHeight == bmp.getHeight())
		{
			String base64 =  Base64.encodeToString(srcData, Base64.DEFAULT);
			output.put("book_cover_page", base64);
		}
		else
		{
			Bitmap scaleBmp = Bitmap.createScaledBitmap(bmp, scaleWidth, scaleHeight, true);
			String base64 = MiscDraw.BitmapToBase64(scaleBmp, 10);
			output.put("book_cover_page", base64);
			//Special case where scale results into no change
			//We need protect the bmp from getting recycled
			if(!scaleBmp.equals(bmp))
				MiscDraw.recycleBitmap(scaleBmp);
		}
		/* Don't forget to recycle the raw bitmap */
		MiscDraw.recycleBitmap(bmp);
	}
}
