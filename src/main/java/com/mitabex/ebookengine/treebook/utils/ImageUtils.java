/*
 * Resizes, crops, pads, decodes, blurs and saves Android bitmaps. The recycling variants free the
 * passed bitmap once a different one is produced, so callers must then use only the returned
 * object; the NotRecycle variants leave both bitmaps to the caller. The fit helpers take the
 * larger side ratio and only shrink, while the crop helper takes the smaller ratio so the image
 * covers the target before a centered cut. File decoding subsamples by a power of two and applies
 * the EXIF rotation.
 */
package com.mitabex.ebookengine.treebook.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.ShareLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils
{
	private static final String LOG_TAG = "ImageUtils";
	/**
	 * Padding added on each side before blurring so the halo is not clipped; it equals the 25
	 * radius blurBitmap passes, the largest ScriptIntrinsicBlur accepts.
	 */
	public static final int BLUR_RADIUS = 25;

	/**
	 * Recycles bmp only when createBitmap returned a different object; if it handed back bmp
	 * itself, that object is the result and must stay alive.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int newW, int newH) {
		Bitmap result = scaleBitmapNotRecycle(bmp, newW, newH);
		if (result != bmp){
			bmp.recycle();
		}
		return result;
	}
	/**
	 * @return scaled bitmap, the source bitmap is not recycled
	 */
	public static Bitmap scaleBitmapNotRecycle(Bitmap bmp, int newW, int newH) {
		// Clamping to 1 keeps the divisions below from dividing by zero.
		final int w = Math.max(1, bmp.getWidth());
		final int h = Math.max(1, bmp.getHeight());
		float scaleWidth = ((float) newW) / w;
		float scaleHeight = ((float) newH) / h;
		Matrix matrix = new Matrix();
		// Separate x and y factors, so the aspect ratio changes unless the target sizes keep it.
		matrix.setScale(scaleWidth, scaleHeight, 0, 0);
		return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
	}
	/**
	 * Draws bmp at the left of a newWidth-wide bitmap of the same height and always recycles bmp.
	 * A null config keeps the source config and leaves the added strip unfilled; a newWidth below
	 * the source width cuts off the right side.
	 */
	public static Bitmap appendToWidth(Bitmap bmp, int newWidth, Bitmap.Config configOfAddingArea) {
		final Bitmap.Config configResult = configOfAddingArea == null ? bmp.getConfig() : configOfAddingArea;
		Bitmap result = Bitmap.createBitmap(newWidth, bmp.getHeight(),configResult);
		Canvas canvas = new Canvas(result);
		if(configOfAddingArea != null){
			//IMPORTANT! проиницилизировать фон, для коривертации png без прозрачности
			canvas.drawColor(Color.WHITE);
		}
		canvas.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		return result;
	}
	/**
	 * Returns bmp untouched when it already fits; otherwise scaleBitmapToFit shrinks it and
	 * recycles the original.
	 */
	public static Bitmap scaleBitmapToFitNotIncrease(Bitmap bmp, int fitWidth, int fitHeight){
		Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease bmp.getWidth()="+bmp.getWidth()+" bmp.getHeight()="+bmp.getHeight()+" fitWidth="+fitWidth+" fitHeight="+fitHeight);
		if(bmp.getWidth() <= fitWidth && bmp.getHeight() <= fitHeight){
			Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease 1");
			return bmp;
		}
		Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease 2");
		return scaleBitmapToFit(bmp,fitWidth,fitHeight);
	}
	/**
	 * Takes the larger of the two side ratios so both sides fit: 2000x1000 into 500x500 gives
	 * ratios 4 and 2, scale 4, result 500x250. A scale of 1 or less, or a zero side, returns bmp
	 * itself, so this never enlarges.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap bmp, int fitWidth, int fitHeight){
		final int bmpWidth = bmp.getWidth();
		final int bmpHeight = bmp.getHeight();
		if(bmpWidth != 0 && bmpHeight != 0){
			final float scaleW = ((float) bmpWidth) * 1.0f / fitWidth;
			final float scaleH = ((float) bmpHeight) * 1.0f / fitHeight;
			float scale = Math.max(scaleW, scaleH);
			if(scale > 1.0f){
				final int newW = (int)(bmpWidth/scale);
				final int newH = (int)(bmpHeight/scale);
				Bitmap result = scaleBitmap(bmp,newW,newH);
				return result;
			}
		}
		return bmp;
	}
	/**
	 * Same rule as scaleBitmapToFit, but the source is never recycled and a null bmp yields null.
	 */
	public static Bitmap scaleBitmapToFitNotRecycle(Bitmap bmp, int fitWidth, int fitHeight){
		if( bmp == null){
			return null;
		}
		final int bmpWidth = bmp.getWidth();
		final int bmpHeight = bmp.getHeight();
		if(bmpWidth != 0 && bmpHeight != 0){
			final float scaleW = ((float) bmpWidth) * 1.0f / fitWidth;
			final float scaleH = ((float) bmpHeight) * 1.0f / fitHeight;
			float scale = Math.max(scaleW, scaleH);
			if(scale > 1.0f){
				final int newW = (int)(bmpWidth/scale);
				final int newH = (int)(bmpHeight/scale);
				Bitmap result = scaleBitmapNotRecycle(bmp,newW,newH);
				return result;
			}
		}
		return bmp;
	}

	public static Bitmap scaleBitmapCrop(Bitmap bmp, int fitWidth, int fitHeight) {
		return scaleBitmapCrop(bmp, fitWidth, fitHeight, 0);
	}
	/**
	 * Uses the smaller ratio so the scaled image covers the target, then cuts the centered part:
	 * 800x400 into 200x200 gives ratios 4 and 2, scale 2, scaled 400x200, crop 200x200 from
	 * (100,0). borderSize enlarges the scaled image by that many pixels per side and shifts the
	 * crop origin by the same amount. Sources smaller than the target are enlarged.
	 */
	public static Bitmap scaleBitmapCrop(Bitmap bmp, int fitWidth, int fitHeight, int borderSize) {
		final int bmpWidth = bmp.getWidth();
		final int bmpHeight = bmp.getHeight();
		final float scaleW = ((float) bmpWidth) * 1.0f / fitWidth;
		final float scaleH = ((float) bmpHeight) * 1.0f / fitHeight;
		float scale = Math.min(scaleW, scaleH);
		final int newW = (int) (bmpWidth / scale);
		final int newH = (int) (bmpHeight / scale);
		Bitmap result = scaleBitmap(bmp, newW + borderSize + borderSize, newH + borderSize + borderSize);
		if (result != bmp) {
			bmp.recycle();
		}
		
		int x = (newW - fitWidth) / 2;
		int y = (newH - fitHeight) / 2;
		// Do not crop beyond the scaled size
		if (fitWidth > newW) {
			fitWidth = newW;
			x = 0;
		}
		if (fitHeight > newH) {
			fitHeight = newH;
			y = 0;
		}

		// createBitmap may return result itself when the crop spans all of it, hence the check
		// before recycling.
		Bitmap result1 = Bitmap.createBitmap(result, x + borderSize, y + borderSize, fitWidth, fitHeight);
		if (result1!=result) {
			result.recycle();
		}
		return result1;
	}
	public static Bitmap scaleBitmapToFitBigger(Bitmap bmp, int fitWidth, int fitHeight){
		return scaleBitmapToFit(bmp,fitWidth,fitHeight);
	}
	/**
	 * Returns null when the path is missing or the decoder yields nothing; an OutOfMemoryError
	 * yields a 1x1 RGB_565 placeholder instead.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String imagePath, int desiredWidth, int desiredHeight){
		File f = new File(imagePath);
		Bitmap retB = null;
		if(!f.exists()) {
			return null;
		}
		// Decode dimensions from file without allocating memory for the whole Bitmap object
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		options.inSampleSize = calculateInSampleSize(options, desiredWidth, desiredHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(imagePath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			//return blank
			retB = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			bitmap = null;
		}
		if (bitmap != null) {
			// The EXIF rotation is applied to the pixels so the returned image is upright.
			final int rotateDegrees = readExif(imagePath);
			if (rotateDegrees != 0) {
				Matrix matrix = new Matrix();
				matrix.preRotate(rotateDegrees);
				retB = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				if (retB != bitmap) {
					bitmap.recycle();
				}
			} else {
				retB = bitmap;
			}
		}
        return retB;
	}
	/**
	 * Failed bounds (-1) give a fixed sample size of 8. Otherwise the integer ratio rounds up to a
	 * power of two: 3000x2000 wanted at 1000x1000 gives 2 and 3, then 4. Integer division makes
	 * 1500x900 at 1000x1000 give 1, so no subsampling.
	 */
	private static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    Log.e(LOG_TAG, "calculateInSampleSize width="+width+" height="+height);
	    int inSampleSize = -1;
	    if(width != -1 && height != -1){
		    inSampleSize = 1;
		    if (height > reqHeight || width > reqWidth) {
		        // Calculate ratios of height and width to requested height and width
		        final int heightRatio = height / reqHeight;
		        final int widthRatio = width / reqWidth;
		        // Choose the larger ratio as inSampleSize value
		        inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		    }  
	    }
	    if(inSampleSize == -1){
	    	return 8;//some big value
	    }
	    return getNextHighestPO2(inSampleSize);
	}
	/**
	 * Only the three pure rotation tags give a non-zero angle; normal, undefined and flip or
	 * transpose tags map to 0.
	 */
	private static int exifToDegrees(int exifOrientation) { 
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
        return 0;    
	}
	/**
	 * A failure reading the tags is printed and treated as 0 degrees.
	 */
	private static int readExif(String path) {
	    ExifInterface exif;
	    int result = 0;
	    try {
	        exif = new ExifInterface(path);
	        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        result = exifToDegrees(exifOrientation);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		return result;
	}
	/**
	 * Blurs into a new same-size ARGB_8888 bitmap and leaves the input unchanged; a RenderScript
	 * context is created and destroyed on each call. The U8_4 element describes four 8-bit
	 * channels per pixel, as in ARGB_8888.
	 */
	@TargetApi(17)
	public static Bitmap blurBitmap(Bitmap bitmap) {
		Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
	    RenderScript rs = RenderScript.create(TheApp.getStaticApplicationContext());
	    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
	    Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
	    Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
	    theIntrinsic.setRadius(25f);
	    theIntrinsic.setInput(tmpIn);
	    theIntrinsic.forEach(tmpOut);
	    tmpOut.copyTo(outBitmap);
	    rs.destroy();
		return outBitmap;
	}
	/*
	 * alpha канал сохраняет для каждой точки текущий параметр непрозрачности,
	 * то сначала ее прозрачность учитывается при вычислении нового параметра непрозрачности,
	 * затем полученный результат используется в цвете точки, но не в ее непрозрачности.
	 * после этого цвет умножается на текущую прозрачность.
	 */
	public static Bitmap getColoredBlurBitmap(Bitmap src, int color, int marginPx) {
		// The RenderScript blur intrinsic needs API 17; older devices take the unblurred path.
		if(TheApp.isJellybeanOrLater_17()){
			return getColoredBlurBitmap_LEVEL_API17(src, color, marginPx);
		}else{
			return getColoredBlurBitmap_PRE_LEVEL_API17(src, color, marginPx);
		}
	}
	
	/**
	 * Pads src by BLUR_RADIUS per side, blurs it, and stretches the blur into a result marginPx
	 * larger per side: a 100x100 src with margin 10 blurs a 150x150 copy drawn into 120x120. The
	 * SRC_IN pass fills that glow with color while keeping its alpha, then src is drawn on top at
	 * (marginPx, marginPx).
	 */
	public static Bitmap getColoredBlurBitmap_LEVEL_API17(Bitmap src, int color, int marginPx) {
		Rect dstRect = new Rect(0,0,src.getWidth()+marginPx+marginPx, src.getHeight()+marginPx+marginPx);
		Rect srcBlurIconRect = new Rect(0,0,src.getWidth()+BLUR_RADIUS+BLUR_RADIUS, src.getHeight()+BLUR_RADIUS+BLUR_RADIUS);
		
		Bitmap result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), src.getConfig());
		Bitmap collorBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas collorCanvas = new Canvas(collorBitmap);
		collorCanvas.drawColor(color);
		Canvas c = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		c.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#BAB399"));
		
		Bitmap blurIconBitmap = Bitmap.createBitmap(srcBlurIconRect.width(), srcBlurIconRect.height(), src.getConfig());
		Canvas blurIconBitmapCanvas = new Canvas(blurIconBitmap);
		blurIconBitmapCanvas.drawBitmap(src, BLUR_RADIUS, BLUR_RADIUS, null);
		blurIconBitmap = blurBitmap(blurIconBitmap); 
		
		c.drawBitmap(blurIconBitmap, srcBlurIconRect, dstRect, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(collorBitmap, dstRect, dstRect, paint);
		
		collorBitmap.recycle();
		c.drawBitmap(src,marginPx,marginPx,null);
		return result;
	}

	/**
	 * Stretches src with filtering to fill a bitmap marginPx larger per side; no blur or tint is
	 * drawn here.
	 */
	public static Bitmap getColoredBlurBitmap_PRE_LEVEL_API17(Bitmap src, int color, int marginPx) {
		Rect srcRect = new Rect(0,0,src.getWidth(),src.getHeight());
		Rect dstRect = new Rect(0,0,src.getWidth()+marginPx+marginPx, src.getHeight()+marginPx+marginPx);
		Bitmap result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), src.getConfig());
		Canvas c = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		c.drawBitmap(src, srcRect,dstRect,paint);
		return result;
	}
	
	/**
	 * Content is any pixel not exactly Color.WHITE or Color.TRANSPARENT, so near-white or partly
	 * transparent pixels count. Scans inward from the right, left, bottom and top in that order,
	 * the vertical scans only over the columns already found; each found edge is widened by one
	 * pixel, clamped to the bitmap, and the Rect is widened by whiteSpaceOffset. A 10x10 bitmap
	 * whose only dark pixel is (4,6), offset 0, gives Rect(3,5,5,7).
	 */
	public static Rect getCropRect(Bitmap b, int whiteSpaceOffset){
	    int WIDTH = b.getWidth();
	    int HEIGHT = b.getHeight();
	    if(WIDTH == 0 || HEIGHT == 0){
	    	return new Rect(0, 0, 0, 0);
	    }
	    int top = 0+whiteSpaceOffset, bottom = HEIGHT-1 - whiteSpaceOffset, left = 0+whiteSpaceOffset, right = WIDTH-1 - whiteSpaceOffset;
	    // bounds keep their start values when no non-white pixel is found
	    int cropTop = top, cropBottom = bottom, cropLeft = left, cropRight = right;
	    
	    int[] pixels = new int[WIDTH * HEIGHT];
	    b.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
	    
	    boolean isWhitePixelRow = true, isWhitePixelColumn = true;

	    for(; right>= top; right--){
	        for(int y=top; y<=bottom; y++){
	        	int pi = (y*WIDTH)+right;//get pixel index
	        	if(        pixels[pi] != Color.TRANSPARENT && pixels[pi] != Color.WHITE	        			){
	                //not white pixel
	                isWhitePixelRow = false;
	                cropRight = right + 1;
	                if( cropRight >= WIDTH){
	                	cropRight = WIDTH-1;
	                }
	                break;
	            }
	        }
	        if(!isWhitePixelRow){
	            break;
	        }
	    }
	    for(; left<= cropRight; left++){
	        for(int y=top; y<=bottom; y++){
	        	int pi = (y*WIDTH)+left;//get pixel index
	        	if( pixels[pi] != Color.TRANSPARENT && pixels[pi] != Color.WHITE){
	                //not white pixel
	                isWhitePixelColumn = false;
	                cropLeft = left - 1;
	                if(cropLeft < 0){
	                	cropLeft = 0;
	                }
	                break;
	            }
	        }
	        if(!isWhitePixelColumn){
	            break;
	        }
	    }
	    isWhitePixelRow = true;
	    isWhitePixelColumn = true;
	    
	    for(; bottom>=top; bottom--){
	        for(int x=cropLeft; x<=cropRight; x++){
	    		int pi = (bottom*WIDTH)+x;//get pixel index
	        	if( pixels[pi] != Color.TRANSPARENT && pixels[pi] != Color.WHITE){
	                //not white pixel
	                isWhitePixelRow = false;
	                cropBottom = bottom + 1;
	                if(cropBottom >= HEIGHT){
	                	cropBottom = HEIGHT - 1;
	                }
	                break;
	            }
	        }
	        if(!isWhitePixelRow){
	            break;
	        }
	    }

	    for(; top<=cropBottom; top++){
	        for(int x=cropLeft; x<=cropRight; x++){
	    		int pi = (top * WIDTH)+x;//get pixel index
	        	if( pixels[pi] != Color.TRANSPARENT && pixels[pi] != Color.WHITE){
	                //not white pixel
	                isWhitePixelColumn = false;
	                cropTop = top - 1;
	                if (cropTop < 0) {
	                	cropTop = 0;
	                }
	                break;
	            }
	        }
	        if(!isWhitePixelColumn){
	            break;
	        }
	    }
	
	    return new Rect(cropLeft-whiteSpaceOffset, cropTop-whiteSpaceOffset, cropRight+whiteSpaceOffset,  cropBottom+whiteSpaceOffset);
	}
	
	/**
	 * Writes PNG, whose encoder ignores the quality 100. Returns false on a null bitmap or any
	 * exception, including failing to open the file; the stream closes even if compress throws.
	 */
	public static boolean BitmapToFile(Bitmap bmp, File output) {
		if(bmp == null)
			return false;
		
		try {
			FileOutputStream out = new FileOutputStream(output);
			try {
			    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			    
			    out.flush();
			} finally {
			    out.close();
			}
		    ShareLog.LOG("BitmapToFile ["+output.getAbsolutePath()+"] w="+bmp.getWidth()+" h="+bmp.getHeight());
		}catch (Exception e){
			e.printStackTrace();
			ShareLog.LOG("BitmapToFile e=",e);
			return false;
		}
		
		return true;
	}
	/**
	 * Smears the top set bit of n-1 into every lower bit, then adds 1: 3 gives 2, 3, then 4; 4
	 * stays 4 and 1 stays 1.
	 */
	private static int getNextHighestPO2( int n ){
	    n -= 1;
	    n = n | (n >> 1);
	    n = n | (n >> 2);
	    n = n | (n >> 4);
	    n = n | (n >> 8);
	    n = n | (n >> 16);
	    n = n | (n >> 32);
	    return n + 1;
	}
}
