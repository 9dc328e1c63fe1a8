/*
 * Shows a bitmap as a zoomable overlay inside a given parent view, with animations when it appears
 * and disappears. The constructor inflates the overlay once, adds it to the parent hidden, and
 * loads both animations. Each show call decodes or takes a bitmap, attaches a pinch-zoom helper to
 * the image view and plays the show animation. A tap on the image or the back button plays the
 * hide animation, whose end listener hides the overlay and recycles the bitmap. Because of that, a
 * bitmap passed to show(Bitmap) must not be used by the caller after the overlay closes.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;

import java.io.File;
import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageZoomViewer 
{
	private static final String LOG_TAG = "ImageZoomViewer";

	/**
	 * Each instance holds its own bitmap. The instance recycles it when its hide animation
	 * finishes.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Held weakly so the viewer does not keep the parent alive. The constructor dereferences it
	 * straight away, so the root must be non-null when the constructor is called.
	 */
	private WeakReference<ViewGroup> mRoot;
	private View mView;
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private Animation mShowAnimation;
	private Animation mHideAnimation;
	
	public ImageZoomViewer(ViewGroup root)
	{
		mRoot = new WeakReference<ViewGroup>(root);
		
		LayoutInflater inflater = (LayoutInflater)mRoot.get().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(TheApp.RM().get_layout_activity_image_view(), null);
		
		mImageView = (ImageView)mView.findViewById(TheApp.RM().get_id_imageview());
		
		mView.setVisibility(View.GONE);
		mRoot.get().addView(mView);
		
		mShowAnimation = AnimationUtils.loadAnimation(mRoot.get().getContext(), R.anim.show_image_activity);
		mHideAnimation = AnimationUtils.loadAnimation(mRoot.get().getContext(), R.anim.hide_image_activity);
		// Cleanup waits for the hide animation to end so the image stays visible while it animates
		// out.
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				mView.setVisibility(View.GONE);
				if (null != mBitmap) 
				{
					mBitmap.recycle();
					mBitmap = null;
				}
				// Clears the view's reference to the recycled bitmap so it is not drawn again.
				mImageView.setImageBitmap(null);
			}
		});
	}
	
	public void	setBackgroundColor(int color)
	{
		mView.setBackgroundColor(color);
	}

	public boolean show(File file) 
	{
		return show(file, null);
	}

	public boolean show(Bitmap bitmap) 
	{
		return show(null, bitmap);
	}

	/**
	 * Exactly one source is used: a non-null file wins, otherwise the given bitmap. It returns
	 * false without showing anything if the file is missing, cannot be decoded, or the bitmap is
	 * null.
	 */
	private boolean show(File file, Bitmap bitmap) 
	{
		if (null != file) 
		{
			if (!file.exists())
				return false;
			mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (null == mBitmap)
				return false;
			mImageView.setImageBitmap(mBitmap);
			// A fresh zoom helper is created on each show so it works with the newly set bitmap.
			mAttacher = new PhotoViewAttacher(mImageView);
			mAttacher.update();
		} 
		else 
		{
			mBitmap = bitmap;
			if (null == mBitmap)
				return false;
			mImageView.setImageBitmap(mBitmap);
			mAttacher = new PhotoViewAttacher(mImageView);
			mAttacher.update();
		}
		mView.setVisibility(View.VISIBLE);
		mView.startAnimation(mShowAnimation);
		
		mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) 
			{
				close();
			}
		});
		
		return true;
	}

	public void close() 
	{
		mView.startAnimation(mHideAnimation);
	}

	/**
	 * Returns true when the back press was consumed by starting to close a visible overlay, and
	 * false so the caller handles it otherwise.
	 */
	public boolean processBackButton() 
	{
		if (mView.getVisibility() == View.VISIBLE) 
		{
			close();
			return true;
		}
		return false;
	}
}
