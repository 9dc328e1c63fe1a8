/*
 * Bitmap helpers for scaling, decoding, asset and resource loading, recycling and Base64 export,
 * built from small methods that call one another. scaleBitmapToFit delegates to scaleBitmap,
 * decodeSampledBitmapFromFile picks its sample size with calculateInSampleSize, and
 * ImageResIdToBase64 encodes through BitmapToBase64. expandBitmapToRight and ImageResIdToBase64
 * free their intermediates through recycleBitmap, which only recycles when
 * TheApp.isHoneycombOrLater_12() returns false. No state is kept between calls.
 */
package com.mitabex.ebookengine.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.mitabex.ebookengine.TheApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MiscDraw {
  public static final int COVER_FULL_QUALITY = 100;
  public static final int COVER_THUMBNAIL_QUALITY = 10;

  // attach resource icon with same height as bmp
  public static Bitmap expandBitmapToRight(Bitmap bmp, int res) {
    Bitmap t_bmp = BitmapFactory.decodeResource(TheApp.getInstance().getResources(), res);
    // The icon is scaled by the ratio of heights. For example, with bmp 200x60 and an icon 40x20
    // the scale is 3, the scaled icon is 120x60 and the result is 320x60.
    float scale = 1.0f * bmp.getHeight() / t_bmp.getHeight();
    Bitmap scaled_bmp = Bitmap.createScaledBitmap(t_bmp, Math.round(t_bmp.getWidth() * scale), bmp.getHeight(), false);

    Bitmap new_bmp = Bitmap.createBitmap(
      bmp.getWidth() + scaled_bmp.getWidth(),
      bmp.getHeight(),
      Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(new_bmp);
    Paint paint = new Paint();
    paint.setAntiAlias(true);

    canvas.drawColor(0x00000000);
    canvas.drawBitmap(bmp, 0.0f, 0.0f, paint);
    canvas.drawBitmap(scaled_bmp, bmp.getWidth(), 0.0f, paint);

    // The caller's bmp is recycled too under the recycleBitmap rule, so it must not be drawn again
    // after this call.
    recycleBitmap(bmp);
    recycleBitmap(t_bmp);
    recycleBitmap(scaled_bmp);
    return new_bmp;
  }

  /**
   * Only shrinks, and it keeps the aspect ratio by dividing both sides by the larger ratio. For
   * example, 800x600 fitted to 400x400 gives ratios 2 and 1.5, so the result is 400x300. An image
   * that already fits is returned as the same object.
   */
  public static Bitmap scaleBitmapToFit(Bitmap bmp, int width, int height) {
    float ratioX = 1.0f * bmp.getWidth() / width;
    float ratioY = 1.0f * bmp.getHeight() / height;
    float ratio = Math.max(ratioX, ratioY);

    int newWidth = bmp.getWidth();
    int newHeight = bmp.getHeight();

    if (ratio > 1.0f) {
      // The int casts truncate, so a side can come out one pixel below the exact quotient.
      newWidth = (int) (newWidth / ratio);
      newHeight = (int) (newHeight / ratio);
      bmp = scaleBitmap(bmp, newWidth, newHeight);
    }

    return bmp;
  }

  /**
   * Stretches each axis independently, so the aspect ratio follows width and height exactly. The
   * source bitmap is left untouched and not recycled.
   */
  public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
    Bitmap new_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    float scaleX = 1.0f * width / bmp.getWidth();
    float scaleY = 1.0f * height / bmp.getHeight();
    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(scaleX, scaleY, 0, 0);

    Canvas canvas = new Canvas(new_bmp);
    canvas.setMatrix(scaleMatrix);
    canvas.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

    return new_bmp;
  }

  /**
   * Decodes in two passes: the first reads only the image size into options, and the second
   * decodes with the sample size chosen from it.
   */
  public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);

    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    Log_debug.i("decodeSampledBitmapFromFile", "options.outWidth=" + options.outWidth + " options.outHeight=" + options.outHeight + " reqWidth=" + reqWidth + " reqHeight=" + reqHeight + " inSampleSize=" + options.inSampleSize);
    options.inJustDecodeBounds = false;

    Bitmap bitmap;
    try {
      // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded, so
      // null can still reach the caller.
      bitmap = BitmapFactory.decodeFile(filePath, options);
    } catch (OutOfMemoryError e) {
      MemoryUtils.gcAfterOOM();
      e.printStackTrace();
      // On OutOfMemoryError a 1x1 placeholder is returned, so callers get a bitmap rather than an
      // exception.
      bitmap = Bitmap.createBitmap(1, 1, TheApp.getSafeBitmapConfig());
    }
    return bitmap;
  }

  /**
   * reqWidth and reqHeight must be positive because they are used as divisors.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      // Use the larger of the height and width ratios to the requested size.
      final int heightRatio = height / reqHeight;
      final int widthRatio = width / reqWidth;
      // Integer division truncates, and the larger ratio wins. For example, 3000x2000 requested as
      // 1000x1000 gives width ratio 3 and height ratio 2, so the sample size is 3.
      inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
    }
    return inSampleSize;
  }

  /**
   * Returns null when the asset can't be opened, and also when BitmapFactory can't decode its
   * contents.
   */
  public static Bitmap getBitmapFromAsset(Context context, String strName) {
    AssetManager assetManager = context.getAssets();

    InputStream istr = null;
    Bitmap bitmap = null;
    try {
      istr = assetManager.open(strName);
      bitmap = BitmapFactory.decodeStream(istr);
    } catch (IOException e) {
    }
    return bitmap;
  }

  /**
   * Recycle a bitmap for older versions of Android.
   */
  public static void recycleBitmap(Bitmap bmp) {
    if (!TheApp.isHoneycombOrLater_12()) {
      if (bmp != null) {
        bmp.recycle();
      }
    }
  }

  /**
   * Recycles any non-null bitmap whatever the platform check says.
   */
  public static void recycleBitmapForce(Bitmap bmp) {
    if (bmp != null) {
      bmp.recycle();
    }
  }

  /**
   * For PNG, Bitmap.compress ignores the quality value passed as size. Base64.DEFAULT output
   * contains line breaks.
   */
  public static String BitmapToBase64(Bitmap bmp, int size) {
    String encodedImage = null;

    ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.PNG, size, byteArrayBitmapStream);

    byte[] b = byteArrayBitmapStream.toByteArray();
    encodedImage = android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);

    return encodedImage;
  }

  /**
   * The decoded resource exists only to be encoded, so it is freed under the same version rule as
   * recycleBitmap.
   */
  public static String ImageResIdToBase64(int resId, int size) {
    Bitmap bitmap = BitmapFactory.decodeResource(TheApp.getInstance().getResources(), resId);
    String result = BitmapToBase64(bitmap, size);
    recycleBitmap(bitmap);
    return result;
  }
}
