/*
 * Base activity for the app's screens. It reapplies the app locale on create, on resume and on
 * every configuration change, and clears the app's current view on create. Static helpers walk a
 * view tree to recycle ImageView bitmaps, apply the custom font, and work out a view's absolute
 * position by climbing its parents. A single "please wait" dialog is served through the managed
 * dialog API: showProgress and hideProgress pass their id to showDialog and dismissDialog, and
 * onCreateDialog builds the dialog. getMainView returns null unless a subclass overrides it.
 */
package com.mitabex.ebookengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;

/**
 * Root Activity class.
 */
public abstract class EbrActivity extends FragmentActivity {

    /** the pleaseWaitDialog code for show() method */
    public static int PLEASE_WAIT_DIALOG = 1;
    /** the litres Login request code */
    public static final int LITRES_LOGIN_ID = 2;
    /** buy book request code */
    public static final int BOOK_BUY_ID = 1;
    /** player request code */
    public static final int REQUEST_CODE_PLAYER = 3;
    /**
     * Request codes that follow on from the three declared above.
     */
    public static final int DOWNLOAD_AUDIODEMO = 4;
    public static final int DOWNLOAD_FANDORINBOOK = 5;

    private static final String LOG_TAG = "EbrActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so a subclass that calls super before inflating its layout
        // gets the app locale.
        TheApp.UpdateLocale(this);
        // Clears the shared current view; EbrCoverCloseActivity sets it again in onStart.
        TheApp.setCurrentView(null);
    }

    @Override
    protected void onResume() {
        Log_debug.i(LOG_TAG, "onResume");
        // The locale is reapplied before super.onResume.
        TheApp.UpdateLocale(this);
        super.onResume();
    }
    // reapply the app's own locale after a configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TheApp.UpdateLocale(this);
    }

    /**
     * Depth-first walk of the tree. Each ImageView has its foreground and background
     * BitmapDrawable bitmaps recycled, skipping any already recycled. A recycled bitmap cannot be
     * drawn again, so call this only for views that are being discarded.
     */
    public static void recycleImagesFromView(View v) {
    	// When this check is true, the whole subtree is skipped and nothing is recycled.
    	if (TheApp.isHoneycombOrLater_12()) return;
        if (v instanceof ImageView) {
        	ImageView iv = (ImageView)v;
        	Drawable drawable = iv.getDrawable();
        	if (drawable instanceof BitmapDrawable) {
    			Bitmap b = ((BitmapDrawable)drawable).getBitmap();
    			if (!b.isRecycled()) {
    				b.recycle();
    				Log_debug.e("RECYCLE", "recycle! id=" + v.getId());
    			}
    		}
		    Drawable bgrDrawable = iv.getBackground();
        	if (bgrDrawable instanceof BitmapDrawable) {
    			Bitmap b = ((BitmapDrawable)bgrDrawable).getBitmap();
    			if (!b.isRecycled()) {
    				b.recycle();
    				Log_debug.e("RECYCLE", "recycle background! id=" + v.getId());
    			}
    		}
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i=0; i < vg.getChildCount(); i++) {
                recycleImagesFromView(vg.getChildAt(i));
            }
        }
    }
    /**
     * Same walk as recycleImagesFromView, but only ImageViews whose NEED_RECYCLE tag is Boolean
     * true are recycled. The children of every ViewGroup are still visited whether or not the
     * group is tagged. A tag of another type fails the Boolean cast.
     */
    public static void recycleTagedImagesFromView(View v) {
    	if (TheApp.isHoneycombOrLater_12()) return;
        if (v instanceof ImageView && v.getTag(R.id.NEED_RECYCLE) != null && ((Boolean)v.getTag(R.id.NEED_RECYCLE))) {
        	ImageView iv = (ImageView)v;
        	Drawable drawable = iv.getDrawable();
        	if (drawable instanceof BitmapDrawable) {
    			Bitmap b = ((BitmapDrawable)drawable).getBitmap();
    			if (!b.isRecycled()) {
    				b.recycle();
    				Log_debug.e("RECYCLE", "recycle! id=" + v.getId());
    			}
    		}
		    Drawable bgrDrawable = iv.getBackground();
        	if (bgrDrawable instanceof BitmapDrawable) {
    			Bitmap b = ((BitmapDrawable)bgrDrawable).getBitmap();
    			if (!b.isRecycled()) {
    				b.recycle();
    				Log_debug.e("RECYCLE", "recycle background! id=" + v.getId());
    			}
    		}
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i=0; i < vg.getChildCount(); i++) {
                recycleTagedImagesFromView(vg.getChildAt(i));
            }
        }
    }

    /**
     * Makes all text fields with custom font
     * Call it after setContentView and before something else
     * @param v root view from setContentView
     */
    public static void fontToAllTextView(View v) {
        // Hardware rendering is disabled for the view before the fonts are applied.
        TheApp.disableHardware(v);
        FontManager.fontToAllTextView(v);
    }

    /**
     * Defines show please wait dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PLEASE_WAIT_DIALOG is built here; any other id returns null.
        if (id == PLEASE_WAIT_DIALOG) {
            Dialog dialog = new Dialog(this);
            dialog.setContentView(TheApp.RM().get_layout_progress_dialog());
            // The transparent decor background leaves only the progress layout visible.
            dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            // The user can cancel the dialog; the listener only logs it and does not notify the
            // activity in any other way.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(LOG_TAG, "dialog cancel has been invoked");
                }
            });
            return dialog;
        }
        return null;
    }

    @Override
    public void onUserInteraction(){
    }

    /** show progress dialog
     * @param dlg - control code
     */
    public void showProgress(int dlg) {
        showDialog(dlg);
    }

    /** hide progress dialog
     * @param dlg - control code
     */
    public void hideProgress(int dlg) {
        // dismissDialog throws for an id that was never shown with showDialog. The exception is
        // caught and printed, so hiding a dialog that is not shown has no other effect.
        try {
            dismissDialog(dlg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EbrCoverCloseActivity passes this value to TheApp.setCurrentView and to the cover animation.
     */
    protected View getMainView() {
        return null;
    }

    /**
     * Recurses up to the topmost view, then adds each level's getLeft/getTop on the way back down;
     * scroll and translation are not included. coord is added to with +=, so the caller must pass
     * a zeroed array. resWH receives the topmost view's size. Example: a child at (10,20) inside a
     * parent at (5,7) under a root at (0,0) ends with coord = (15,27).
     */
    public static void getLocationInParent(View v, int[] coord, int[] resWH) {
        if (v == null) {
            coord[0] = 0;
            coord[1] = 0;
            return;
        }
        int[] xy = new int[2];
        ViewParent p = v.getParent();
        // The parent check compares the class name against ViewRootImpl. The window root is not a
        // View, so the climb stops here instead of casting it.
        if (p==null || p.getClass().getCanonicalName().equals("android.view.ViewRootImpl")) {
            // topmost view: report its size
            resWH[0] = v.getWidth();
            resWH[1] = v.getHeight();
            getLocationInParent(null, xy, resWH);
        }
        else {
            getLocationInParent((View) p, xy, resWH);
        }

        coord[0] += xy[0] + v.getLeft();
        coord[1] += xy[1] + v.getTop();

        Log_debug.d(LOG_TAG, "XY=" + coord[0] + " " + coord[1]);
    }
}
