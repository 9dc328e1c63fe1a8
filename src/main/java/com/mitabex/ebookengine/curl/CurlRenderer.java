package com.mitabex.ebookengine.curl;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

/**
 * Renderer of CurlView. It draws the CurlMeshes added to it over the
 * background colour and knows where the pages lie.
 * 
 * Scene coordinates: y points up and the view spans from -1 (bottom) to 1
 * (top), with x from -w/h to w/h. Page rectangles are given in these
 * coordinates, so their top is numerically above their bottom.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

	/**
	 * Receives the renderer's events, on the GL thread.
	 */
	public interface Observer {
		/**
		 * Called before each frame is drawn.
		 */
		public void onDrawFrame();

		/**
		 * Called when the size of a page, in pixels, has changed.
		 */
		public void onPageSizeChanged(int width, int height);

		/**
		 * Called when the GL surface has been (re)created and textures are
		 * lost.
		 */
		public void onSurfaceCreated();
	}

	private final Observer mObserver;
	private final ArrayList<CurlMesh> mCurlMeshes = new ArrayList<CurlMesh>();

	private int mBackgroundColor = Color.WHITE;
	private int mViewMode = CurlView.SHOW_ONE_PAGE;

	/** Margins as fractions of the view: left, top, right, bottom. */
	private final RectF mMargins = new RectF();
	private final RectF mViewRect = new RectF();
	private int mViewportWidth;
	private int mViewportHeight;
	private final RectF mPageRectLeft = new RectF();
	private final RectF mPageRectRight = new RectF();

	public CurlRenderer(Observer observer) {
		mObserver = observer;
	}

	public void addCurlMesh(CurlMesh mesh) {
		synchronized (mCurlMeshes) {
			if (!mCurlMeshes.contains(mesh))
				mCurlMeshes.add(mesh);
		}
	}

	public void removeCurlMesh(CurlMesh mesh) {
		synchronized (mCurlMeshes) {
			mCurlMeshes.remove(mesh);
		}
	}

	/**
	 * @param page
	 *            1 for the left page, 2 for the right page.
	 * @return the page's rectangle in scene coordinates, or null for another
	 *         value.
	 */
	public RectF getPageRect(int page) {
		if (page == 1)
			return mPageRectLeft;
		if (page == 2)
			return mPageRectRight;
		return null;
	}

	/**
	 * Turns a point in view pixels into scene coordinates, in place.
	 */
	public void translate(PointF pt) {
		pt.x = mViewRect.left + mViewRect.width() * pt.x / mViewportWidth;
		pt.y = mViewRect.top + mViewRect.height() * pt.y / mViewportHeight;
	}

	/**
	 * Sets the margins around the pages as fractions of the view's width
	 * (left, right) and height (top, bottom).
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mMargins.set(left, top, right, bottom);
		updatePageRects();
	}

	/**
	 * @param viewMode
	 *            CurlView.SHOW_ONE_PAGE or CurlView.SHOW_TWO_PAGES.
	 */
	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
		updatePageRects();
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		mObserver.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		mViewportWidth = width;
		mViewportHeight = height;
		float ratio = (float) width / height;
		mViewRect.set(-ratio, 1f, ratio, -1f);
		updatePageRects();

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(mViewRect.left, mViewRect.right, mViewRect.bottom,
				mViewRect.top, -10f, 10f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mObserver.onDrawFrame();

		gl.glClearColor(Color.red(mBackgroundColor) / 255f,
				Color.green(mBackgroundColor) / 255f,
				Color.blue(mBackgroundColor) / 255f,
				Color.alpha(mBackgroundColor) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		synchronized (mCurlMeshes) {
			for (CurlMesh mesh : mCurlMeshes) {
				mesh.onDrawFrame(gl);
			}
		}
	}

	/**
	 * Places the pages inside the margins: one page fills the area and the
	 * left page lies just outside it on the left; two pages share it. Tells
	 * the observer the page size in pixels.
	 */
	private void updatePageRects() {
		if (mViewportWidth == 0 || mViewportHeight == 0)
			return;
		float width = mViewRect.width();
		float height = mViewRect.height();
		mPageRectRight.set(mViewRect);
		mPageRectRight.left += width * mMargins.left;
		mPageRectRight.right -= width * mMargins.right;
		mPageRectRight.top += height * mMargins.top;
		mPageRectRight.bottom -= height * mMargins.bottom;
		mPageRectLeft.set(mPageRectRight);

		if (mViewMode == CurlView.SHOW_TWO_PAGES) {
			float middle = (mPageRectRight.left + mPageRectRight.right) / 2f;
			mPageRectLeft.right = middle;
			mPageRectRight.left = middle;
		} else {
			mPageRectLeft.offset(-mPageRectRight.width(), 0);
		}

		int pageWidth = Math.round(mPageRectRight.width() * mViewportWidth
				/ width);
		int pageHeight = Math.round(mPageRectRight.height() * mViewportHeight
				/ height);
		mObserver.onPageSizeChanged(pageWidth, pageHeight);
	}
}
