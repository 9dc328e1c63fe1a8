/*
 * An abstract GLSurfaceView that turns touch gestures into 3D page-curl animations. It works with
 * three CurlMesh objects (left page, right page and the page being curled). Drawing is left to
 * CurlRenderer, and page bitmaps come from a PageProvider. onTouch decides whether a drag curls
 * from an edge, a middle swipe turns the page, or a tap is handed to the subclass. It then sets up
 * an animation that onDrawFrame advances each frame through updateCurlPos and setCurlPos.
 * finishAnimate swaps mesh roles and moves mCurrentIndex by one page, or by one spread of two. A
 * PageProvider must be set before onResume, because updateCurlSound queries it. The context must
 * be an Activity.
 */
package com.mitabex.ebookengine.curl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.utils.Log_debug;

/**
 * Control to view 3D page curl animations. The actual animation rendering is
 * implemented in CurlRenderer. This class provides user interaction and
 * transfers it into rendering events. It also provides a CurlView specific API
 * to the clients.
 * 
 */
public abstract class CurlView extends GLSurfaceView implements
		View.OnTouchListener, CurlRenderer.Observer {
	private static final String LOG_TAG = "CurlView";
	/**
	 * View mode value for a single page; passed on to the renderer by setViewMode.
	 */
	public static final int SHOW_ONE_PAGE = 1;
	/**
	 * View mode value for a two-page spread; in this mode setCurrentIndex and setViewMode keep
	 * mCurrentIndex odd.
	 */
	public static final int SHOW_TWO_PAGES = 2;
	public static final boolean isDebugText = false;

	public boolean isOnePage() {
		return mViewMode == SHOW_ONE_PAGE;
	}

	/**
	 * Even ids count as left pages, so id 4 is left and 5 is right.
	 */
	public boolean isLeftPage(int id) {
		return (id % 2 == 0);
	}

	/**
	 * Interface to query bitmaps from the client.
	 * 
	 */
	public interface PageProvider {
		/**
		 * @return Count of pages to show in the CurlView.
		 */
		public int getPageCount();

		/**
		 * Updates the textures of the given page.
		 * 
		 * @param page
		 *            Page to update.
		 * @param width
		 *            Width of the bitmap.
		 * @param height
		 *            Height of the bitmap.
		 * @param index
		 *            Requested index of the bitmap.
		 */
		public void updatePage(CurlPage page, int width, int height, int index);

		/**
		 * Order to load the adjacent pages. Called after the displayed page
		 * has changed.
		 */
		public void loadNext();

		/**
		 * Read by updateCurlSound to decide whether the page-flip player is created or released.
		 */
		public boolean getCurlSoundOn();
	}

	/**
	 * Interface to observe changes in CurlView size. This can be registered
	 * with CurlView using setSizeChangedObserver.
	 * 
	 */
	public interface SizeChangedObserver {
		/**
		 * Called after CurlView size has changed.
		 * 
		 * @param w
		 *            width of the CurlView
		 * @param h
		 *            height of the CurlView
		 */
		public void onSizeChanged(final int w, final int h);
	}

	/**
	 * Values of mAnimationTargetEvent telling finishAnimate on which side the curled mesh settles.
	 * SET_CURL_TO_LEFT completes a forward turn only when mCurlState is CURL_RIGHT.
	 */
	private static final int SET_CURL_TO_LEFT = 1;
	private static final int SET_CURL_TO_RIGHT = 2;

	/**
	 * Which edge the current curl was started from; CURL_NONE while no curl is in progress.
	 */
	private static final int CURL_NONE = 0;
	private static final int CURL_LEFT = 1;
	private static final int CURL_RIGHT = 2;

	private final boolean mAllowLastPageCurl = false;

	/**
	 * True while onDrawFrame should drive the curl position; finishAnimate clears it.
	 */
	private boolean mAnimate = false;
	private int mAnimationTargetEvent;
	/**
	 * Wall-clock start in milliseconds; elapsed time is divided by getAnimationDurationTime to get
	 * progress.
	 */
	private long mAnimationStartTime;
	/**
	 * Start and end points of the animated pointer, in renderer coordinates after
	 * mRenderer.translate.
	 */
	private PointF mAnimationSource = new PointF();
	private PointF mAnimationTarget = new PointF();
	/**
	 * True when the animation runs from source to a fixed target after release, and finishAnimate
	 * then swaps meshes and changes the index. False when it chases the live finger in mFingerPos,
	 * and finishAnimate then only clears mAnimate.
	 */
	private boolean mAnimationIsUpFinger = true;

	/**
	 * Scratch direction and position rebuilt by updateCurlPos on every call and passed to
	 * setCurlPos.
	 */
	private PointF mCurlDir = new PointF();
	private PointF mCurlPos = new PointF();

	private int mCurlState = CURL_NONE;
	/**
	 * One-page mode: the shown page. Two-page mode: an odd number whose texture goes on the right
	 * mesh.
	 */
	private int mCurrentIndex = 0;

	/**
	 * Anchor of the drag in renderer coordinates; curl direction and distance are measured from
	 * it.
	 */
	private PointF mDragStartPos = new PointF();

	/**
	 * Position where the drag started
	 */
	private PointF mDownPos = new PointF();

	/**
	 * When false, pressure is fixed at 0.8, which leaves the curl radius at 0.2 of its maximum.
	 */
	private boolean mEnableTouchPressure = false;

	/**
	 * Height of a page
	 */
	private int mPageBitmapHeight = -1;

	/**
	 * Width of a page
	 */
	private int mPageBitmapWidth = -1;

	/**
	 * Null until setPageProvider; while null, onTouch declines events and updatePages does
	 * nothing.
	 */
	private PageProvider mPageProvider;

	/**
	 * Reused holder for the pointer fed to updateCurlPos, either the touch point or the animated
	 * point.
	 */
	private PointerPosition mPointerPos = new PointerPosition();

	/**
	 * Latest translated finger position, which a finger-following animation moves toward.
	 */
	private PointerPosition mFingerPos = new PointerPosition();

	/**
	 * startCurl and finishAnimate exchange these three references, so a given mesh object does not
	 * keep one role.
	 */
	private CurlMesh mPageLeft;

	private CurlMesh mPageRight;

	private CurlMesh mPageCurl;

	private CurlRenderer mRenderer;

	/**
	 * When false, the left mesh is prepared but not added to the renderer.
	 */
	private boolean mRenderLeftPage = true;

	private int mViewMode = SHOW_ONE_PAGE;

	private SizeChangedObserver mSizeChangedObserver;

	/**
	 * Page-flip sound player; null while sound is off or after onPause.
	 */
	private MediaPlayer page_flipper = null;

	/**
	 * Volume stream saved when sound is switched on, restored when it is switched off or the view
	 * pauses.
	 */
	private int mDefaultVolumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE;

	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	/**
	 * setRenderer has to come before setRenderMode on a GLSurfaceView. RENDERMODE_WHEN_DIRTY draws
	 * only on requestRender, which is why every state change here requests a render.
	 */
	private void init(Context context) {
		mRenderer = new CurlRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		setOnTouchListener(this);
		
		// mViewMode still holds its initial SHOW_ONE_PAGE here, so construction starts at index 0.
		if (isOnePage())
			mCurrentIndex = 0;
		else
			mCurrentIndex = 1;

		// Even though left and right pages are static we have to allocate room
		// for curl
		// vertices for both pages since we can't determine which one of
		// them is going to be curled.
		mPageLeft = new CurlMesh(10);
		mPageRight = new CurlMesh(10);
		mPageCurl = new CurlMesh(10);
		// The left mesh mirrors its texture and the right one does not; finishAnimate, startCurl
		// and updatePages set these flags again whenever roles change.
		mPageLeft.setFlipTexture(true);
		mPageRight.setFlipTexture(false);
		// Horizontal moves within twice the system touch slop are not treated as a drag.
		MINIMAL_MOVE=ViewConfiguration.get(context).getScaledTouchSlop()*2;
	}

	/**
	 * defStyle is not used; construction is the same as the two-argument form.
	 */
	public CurlView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CurlView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The player is rebuilt on each resume because onPause releases it.
	 */
	public void onResume() {
		super.onResume();
		updateCurlSound();
	}

	/**
	 * With sound on, this creates the player at 20% volume and saves the Activity's volume stream.
	 * It then points the hardware volume keys at STREAM_MUSIC. With sound off, it releases the
	 * player and restores the saved stream.
	 */
	public void updateCurlSound() {
		if (mPageProvider.getCurlSoundOn()) {
			this.page_flipper = MediaPlayer.create(getContext(), R.raw.page_flip);
			page_flipper.setVolume(0.2f, 0.2f);
			mDefaultVolumeControlStream = ((Activity) getContext())
					.getVolumeControlStream();
			((Activity) getContext())
					.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} else {
			if (page_flipper != null) {
				page_flipper.release();
			}
			page_flipper = null;
			((Activity) getContext())
					.setVolumeControlStream(mDefaultVolumeControlStream);
		}
	}

	/**
	 * The field is cleared before release so PlaySound guards see null instead of a released
	 * player.
	 */
	public void onPause() {
		super.onPause();
		MediaPlayer flipper = this.page_flipper;
		if (flipper != null) {
			this.page_flipper = null;
			flipper.release();
			((Activity) getContext())
					.setVolumeControlStream(mDefaultVolumeControlStream);
		}

	}

	/**
	 * Completes the given animation.
	 */
	private void finishAnimate() {
		// Acts only while an animation is pending. For SET_CURL_TO_RIGHT the curl mesh becomes the
		// flat right page, and the old right mesh is detached and becomes the next curl mesh. The
		// index drops only when the curl began on the left. For example, in two-page mode 5
		// becomes 3 and reports (4, 3). In one-page mode 5 becomes 4 and reports (5, 4).
		if (mAnimate) {
			mAnimate = false;
			if (mAnimationIsUpFinger) {
				if (mAnimationTargetEvent == SET_CURL_TO_RIGHT) {
					// Switch curled page to right.
					CurlMesh right = mPageCurl;
					CurlMesh curl = mPageRight;
					right.setRect(mRenderer.getPageRect(2));
					right.setFlipTexture(false);
					right.reset();
					mRenderer.removeCurlMesh(curl);
					mPageCurl = curl;
					mPageRight = right;

					if (mCurlState == CURL_LEFT) {
						if (isOnePage())
							mCurrentIndex--;
						else
							mCurrentIndex = mCurrentIndex - 2;
						mAnimate = false;
						makeOnPageChanged(mCurrentIndex + 1, mCurrentIndex);
					}
				} else if (mAnimationTargetEvent == SET_CURL_TO_LEFT) {
					// Switch curled page to left.
					CurlMesh left = mPageCurl;
					CurlMesh curl = mPageLeft;
					left.setRect(mRenderer.getPageRect(1));
					left.setFlipTexture(true);
					left.reset();
					mRenderer.removeCurlMesh(curl);
					// With left rendering off, the new left mesh is taken out of the renderer
					// again.
					if (!mRenderLeftPage) {
						mRenderer.removeCurlMesh(left);
					}
					mPageCurl = curl;
					mPageLeft = left;

					if (mCurlState == CURL_RIGHT) {
						if (isOnePage())
							mCurrentIndex++;
						else
							mCurrentIndex = mCurrentIndex + 2;
						mAnimate = false;
						makeOnPageChanged(mCurrentIndex - 1, mCurrentIndex);
					}
				}
				mCurlState = CURL_NONE;
			}
		}
	}

	/**
	 * Synchronized on mRenderer, as ACTION_DOWN is when it cuts an animation short. Progress t
	 * runs from 0 to 1 over getAnimationDurationTime milliseconds. Once time is up, finishAnimate
	 * settles the meshes and one more frame is requested to draw the result.
	 */
	public void onDrawFrame() {
		synchronized (mRenderer) {
		if (mAnimate) {
			long currentTime = System.currentTimeMillis();
			if (currentTime >= mAnimationStartTime
					+ getAnimationDurationTime()) {
				finishAnimate();
				requestRender();
			} else {
				float t = (float) (currentTime - mAnimationStartTime)
						/ getAnimationDurationTime();

				float t2 = 1.0f - t;
				// General curve that is fast in the middle and slow on both
				// ends
				t2 = 1 - (t2 * t2 * t2 * (3 - 2 * t2));
				if (mAnimationIsUpFinger) {
					// Scaling by 1.1 lets the pointer overshoot the target by up to 10% of the
					// distance, so 0.75 becomes 0.825.
					t2 *= 1.1f;
					mPointerPos.mPos.set(mAnimationSource);
					mPointerPos.mPos.x += (mAnimationTarget.x - mAnimationSource.x)
							* t2;
					mPointerPos.mPos.y += (mAnimationTarget.y - mAnimationSource.y)
							* t2;
				} else {
					// Finger-following mode eases from the page edge toward wherever the finger is
					// now.
					mPointerPos.mPos.set(mAnimationSource);
					mPointerPos.mPos.x += (mFingerPos.mPos.x - mAnimationSource.x)
							* t2;
					mPointerPos.mPos.y += (mFingerPos.mPos.y - mAnimationSource.y)
							* t2;
				}
				updateCurlPos(mPointerPos);
			}
		}
		}
	}

	/**
	 * Inform pageChanger about an on-screen page being changed to another page.
	 * 
	 * @param currentPage
	 * @param newPage
	 */
	private void makeOnPageChanged(int currentPage, int newPage) {
		// loadNext runs right away on the calling thread. onPageChanged is posted through
		// pageChanger and runs on the thread whose Looper the Handler was bound to when the view
		// was created.
		if (mPageProvider != null) {
			mPageProvider.loadNext();
		}
		Message m = new Message();
		m.arg1 = currentPage;
		m.arg2 = newPage;
		pageChanger.sendMessage(m);
	}

	/**
	 * Handler built with the default constructor, bound to the Looper of the thread constructing
	 * the view; it forwards arg1 and arg2 to onPageChanged.
	 */
	private Handler pageChanger = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPageChanged(msg.arg1, msg.arg2);
		}
	};

	/**
	 * Unchanged sizes are ignored; otherwise the stored bitmap size is replaced and all visible
	 * textures are requested again at the new size.
	 */
	public void onPageSizeChanged(int width, int height) {
		if (mPageBitmapWidth == width && mPageBitmapHeight == height)
			return;
		mPageBitmapWidth = width;
		mPageBitmapHeight = height;
		updatePages();
		requestRender();
	}

	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		requestRender();
		if (mSizeChangedObserver != null) {
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	/**
	 * A new GL surface can come with a new context in which earlier texture names are gone, so all
	 * three meshes have their textures reset.
	 */
	public void onSurfaceCreated() {
		mPageLeft.resetTexture();
		mPageRight.resetTexture();
		mPageCurl.resetTexture();
	}

	/**
	 * Copy of the ACTION_DOWN event from MotionEvent.obtain. Drag, tap and long-press code read
	 * its coordinates, and cancelLongTouch clears it so a pending long press does nothing.
	 */
	private MotionEvent longPressEvent = null;

	/**
	 * One instance is created per ACTION_DOWN and fires 1200 ms later. It acts only if that same
	 * press is still down and unmoved and has not been cancelled. In two-page mode the left half
	 * maps to mCurrentIndex - 1 and the right half to mCurrentIndex, with x made relative to that
	 * half. For example, width 1000, index 5 and x 700 give page 5 at x 200.
	 */
	private class LongPressHandler extends Handler {

		/**
		 * The downID at creation; a later press raises downID, so this message is ignored.
		 */
		private final int myDowmID;

		public LongPressHandler(int downID) {
			super();
			myDowmID = downID;
		}

		@Override
		public void handleMessage(Message msg) {
			if (isDown && !isMoved && myDowmID == downID
					&& longPressEvent != null) {
				int index = 0;
				int fromX = 0;
				int fromY = 0;
				if (isOnePage()) {
					index = getCurrentIndex();
					fromX = (int) longPressEvent.getX();
					fromY = (int) longPressEvent.getY();
				} else {
					int cr = getCurrentIndex() + 2;
					int cl = getCurrentIndex() + 1;
					if ((int) longPressEvent.getX() < getWidth() / 2) {
						index = cl - 2;
						fromX = (int) longPressEvent.getX();
						fromY = (int) longPressEvent.getY();
					} else {
						index = cr - 2;
						fromX = (int) longPressEvent.getX()
								- (getWidth() / 2);
						fromY = (int) longPressEvent.getY();
					}
				}

				onLongPress(index, fromX, fromY);
				// Clearing isDown keeps the coming ACTION_UP from also being handled as a tap or
				// drag.
				isDown = false;
				isMoved = false;
				requestRender();

			}
		}

	}

	public void cancelLongTouch() {
		longPressEvent = null;

	}

	/**
	 * Right edge band: the last sixth of the page width in one-page mode, the last quarter in
	 * two-page mode. For a page from x 0 to 600 in one-page mode, that means x ≥ 500.
	 */
	protected boolean isRightZone(PointF pointerPos, RectF pageRect) {

		return isOnePage() ? pointerPos.x >= pageRect.left
				+ pageRect.width() * 5.0f / 6.0f
				: pointerPos.x >= pageRect.left + pageRect.width() * 3.0f / 4;
	}

	/**
	 * Without tap turning this is just the right zone. With tap turning, it also accepts the
	 * middle two-thirds of the width inside the band of one seventh of the height next to
	 * pageRect.bottom.
	 */
	protected boolean isForwardZone(PointF pointerPos, RectF pageRect) {
		if (!isTapTurnsPage())
			return isRightZone(pointerPos, pageRect);
		return new RectF(pageRect.left + pageRect.width() / 6.0f,
				pageRect.bottom, pageRect.left + pageRect.width() * 5.0f / 6.0f,
				pageRect.top + pageRect.height() * 6.0f / 7.0f).contains(
				pointerPos.x, pointerPos.y)
				|| isRightZone(pointerPos, pageRect);
	}

	/**
	 * Left edge band: the first sixth of the width in one-page mode, the first quarter in two-page
	 * mode.
	 */
	protected boolean isLeftZone(PointF pointerPos, RectF pageRect) {

		return isOnePage() ? pointerPos.x < pageRect.left + pageRect.width()
				/ 6.0f : pointerPos.x < pageRect.left + pageRect.width() / 4;
	}

	/**
	 * With tap turning, it adds the middle two-thirds of the width inside the band of one seventh
	 * of the height next to pageRect.top.
	 */
	protected boolean isBackwardZone(PointF pointerPos, RectF pageRect) {
		if (!isTapTurnsPage())
			return isLeftZone(pointerPos, pageRect);
		return new RectF(pageRect.left + pageRect.width() / 6.0f,
				pageRect.top + pageRect.height() / 7.0f, pageRect.left + pageRect.width()
						* 5.0f / 6.0f, pageRect.top).contains(pointerPos.x,
				pointerPos.y)
				|| isLeftZone(pointerPos, pageRect);
	}
	/**
	 * With tap turning, this is the central area between the two one-seventh bands. Otherwise it
	 * is the middle two-thirds of the width over the whole height.
	 */
	private boolean isMiddleZone(PointF pointerPos, RectF pageRect) {
		if (isTapTurnsPage())
			return new RectF(pageRect.left + pageRect.width() / 6.0f,
					pageRect.top + pageRect.height() * 6.0f / 7.0f,   
					pageRect.left + pageRect.width() * 5.0f / 6.0f,
					pageRect.top + pageRect.height() / 7.0f).contains(pointerPos.x,
					pointerPos.y);
		return new RectF(pageRect.left + pageRect.width() / 6.0f,
				pageRect.bottom, pageRect.left + pageRect.width() * 5.0f / 6.0f,
				pageRect.top).contains(pointerPos.x,
				pointerPos.y);
		

	}

	/**
	 * Animation length in milliseconds. Zero stops edge curls from starting, so every drag is
	 * handled as a middle swipe and turns finish on the next frame.
	 */
	protected abstract int getAnimationDurationTime();

	/**
	 * Receives the page index, page-relative coordinates and a Runnable that performs the default
	 * tap handling; the subclass decides whether to run it.
	 */
	protected abstract boolean onSingleTapUp(int id, int x, int y, Runnable Action);

	protected abstract void onLongPress(int id, int x, int y);

	protected abstract boolean isTapTurnsPage();

	/**
	 * Called through pageChanger with the previous index first and the new index second.
	 */
	protected abstract void onPageChanged(int id, int direction);

	/**
	 * Called when a tap lands outside every turning zone, or when taps do not turn pages.
	 */
	protected abstract void OnEmptyTouch();

	boolean buzy = false;
	/**
	 * True from ACTION_DOWN until release. A long press, a tap action or a backward curl at the
	 * first spread clears it earlier.
	 */
	private boolean isDown = false;
	/**
	 * Raised on every press so that long-press messages from older presses are ignored.
	 */
	private int downID = 0;
	private boolean isMoved = false;
	/**
	 * Placeholder until init replaces it with twice the scaled touch slop.
	 */
	private int MINIMAL_MOVE=7;
	
	

	/**
	 * Starts a full forward turn without dragging. The pointer goes from the first rect's right
	 * edge to the second rect's left edge, with SET_CURL_TO_LEFT so finishAnimate advances the
	 * index. The caller sets the start time and the y values.
	 */
	private void TurnForward(RectF pageLeft, RectF pageRight) {
		mAnimationSource.x = pageLeft.right;
		mDragStartPos.x = pageLeft.right;

		mAnimationTarget.x = pageRight.left;

		mAnimationTargetEvent = SET_CURL_TO_LEFT;
		startCurl(CURL_RIGHT);
		mAnimationIsUpFinger = true;
		if (!mAnimate) {
			mAnimate = true;
			requestRender();
		}
	}

	/**
	 * Backward counterpart: from the first rect's left edge to the second rect's right edge, with
	 * SET_CURL_TO_RIGHT so finishAnimate lowers the index.
	 */
	private void TurnBackward(RectF pageLeft, RectF pageRight) {
		mAnimationSource.x = pageLeft.left;
		mDragStartPos.x = pageLeft.left;

		mAnimationTarget.x = pageRight.right;

		mAnimationTargetEvent = SET_CURL_TO_RIGHT;
		startCurl(CURL_LEFT);
		mAnimationIsUpFinger = true;
		if (!mAnimate) {
			mAnimate = true;
			requestRender();
		}
	}

	/**
	 * The touch point is converted to renderer coordinates first, so every zone test compares
	 * against the renderer's page rects. Returning false without a provider lets other listeners
	 * get the event; otherwise every event is consumed.
	 */
	public boolean onTouch(View view, MotionEvent me) {
		if (mPageProvider == null)
			return false;

		final RectF pageLeft = mRenderer.getPageRect(1);
		final RectF pageRight = mRenderer.getPageRect(2);
		PointF pointerPos = mPointerPos.mPos;
		pointerPos.set(me.getX(), me.getY());
		mRenderer.translate(pointerPos);

		if (mEnableTouchPressure)
			mPointerPos.mPressure = me.getPressure();
		else
			mPointerPos.mPressure = 0.8f;
		mFingerPos.mPos.set(pointerPos);

		switch (me.getAction()) {
		// A running animation is finished at once, so a new gesture starts from settled meshes and
		// a settled index.
		case MotionEvent.ACTION_DOWN: {
			synchronized (mRenderer) {
				if(mAnimate){
					finishAnimate();
				}
			}
			
			
			isDown = true;
			downID++;
			isMoved = false;
			longPressEvent = MotionEvent.obtain(me); //before long press done ACTION_DOWN can be re-done
			new LongPressHandler(downID)
					.sendEmptyMessageDelayed(1, 1200);
				
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Moves are ignored unless a press is active, no animation runs and no middle swipe is
			// in progress.
			if (isDown && !mAnimate && downMiddlePoint==null) {
				// Moves within the touch slop are ignored
				if (!isMoved && Math.abs(longPressEvent.getX()-me.getX())<=MINIMAL_MOVE) {
					break;
				}
				// On the first real move the drag start becomes the down point, clamped into the
				// page's vertical range. In these coordinates top is numerically above bottom.
				if (!isMoved) {
					mDragStartPos.x = longPressEvent.getX();
					mDragStartPos.y = longPressEvent.getY();
					mRenderer.translate(mDragStartPos);
					if (mDragStartPos.y > pageRight.top) {
						mDragStartPos.y = pageRight.top;
					} else if (mDragStartPos.y < pageRight.bottom) {
						mDragStartPos.y = pageRight.bottom;
					}
					mDownPos.set(mDragStartPos);
					if (getAnimationDurationTime() != 0) {
						if (mViewMode == SHOW_TWO_PAGES) {
							// Curl left or right. Curl position will be
							// updated in the next frame.
							if (isLeftZone(mDragStartPos, pageLeft)) {
								// A backward curl in two-page mode is allowed only past the first
								// spread.
								if (mCurrentIndex > 1) {
									mDragStartPos.x = pageLeft.left;
									startCurl(CURL_LEFT);
								}
							} else if (isRightZone(mDragStartPos, pageRight)) {
								mDragStartPos.x = pageRight.right;
								// No forward curl from the last page. Returning before isMoved is
								// set means later moves check again.
								if (mCurrentIndex >= mPageProvider
										.getPageCount() - 1)
									return false;
								startCurl(CURL_RIGHT);
							}
						} else if (mViewMode == SHOW_ONE_PAGE) { // one page mode uses the right page rect only
							// One-page mode tests both zones against the right rect, the only page
							// shown.
							if (isLeftZone(mDragStartPos, pageRight)) {
								if (mCurrentIndex <= 0)
									return false;
								mDragStartPos.x = pageRight.left;
								startCurl(CURL_LEFT);
							} else if (isRightZone(mDragStartPos, pageRight)
									&& mCurrentIndex < mPageProvider
											.getPageCount()) {
								mDragStartPos.x = pageRight.right;
								if (mCurrentIndex >= mPageProvider
										.getPageCount() - 1)
									return false;

								startCurl(CURL_RIGHT);
							}
						}
					}
					
					Log_debug.i("try to downMiddlePoint","mDownPos.x="+mDownPos.x+" from="+(pageRight.left+pageRight.width()/4.0f)+" to="+(pageRight.left+pageRight.width()/4.0f*3.0f));
					Log_debug.i("","rightRect.left="+pageRight.left+" rightRect.width()="+pageRight.width()+" rightRect.right="+pageRight.right);
					// The && binds before ||. A down point in neither edge zone, or a zero
					// duration, starts a middle swipe whose direction is decided on release.
					if (!isLeftZone(mDownPos,isOnePage()?pageRight:pageLeft)&&!isRightZone(mDownPos,pageRight)
							||getAnimationDurationTime() == 0){
						// Drag started in the middle of the page
						downMiddlePoint=new PointF();
						downMiddlePoint.set(mDownPos);
						Log_debug.i("downMiddlePoint","start (mAnimate="+mAnimate+")");
					}else if (getAnimationDurationTime() != 0) {
						
						// For an edge drag, a finger-following animation starts at the page edge.
						// The curl then eases out to the finger instead of jumping to it.
						mAnimationTarget.set(mPointerPos.mPos);
						mAnimationStartTime = System.currentTimeMillis();
						mAnimationSource.set(mPointerPos.mPos);
						mDragStartPos.y = mPointerPos.mPos.y;
						if (mPointerPos.mPos.x > ((pageRight.left+pageRight.right)/2.0f) && isRightZone(mPointerPos.mPos,pageRight)) {
							mAnimationSource.x = pageRight.right;
							mAnimationTargetEvent = SET_CURL_TO_LEFT;
							mAnimationIsUpFinger = false;
							if (!mAnimate) {
								mAnimate = true;
								requestRender();
							}
						} else if (mPointerPos.mPos.x < (pageRight.left+pageRight.right)/2.0f && isLeftZone(mPointerPos.mPos,pageRight)) {
							mAnimationSource.x = isOnePage()?pageRight.left:pageLeft.left;
							mAnimationTargetEvent = SET_CURL_TO_RIGHT;
							mAnimationIsUpFinger = false;
							if (!mAnimate) {
								mAnimate = true;
								requestRender();
							}
						}
					}
					
				}
				isMoved = true;
				// Once no catch-up animation is running, the curl follows the finger directly.
				if (!mAnimate && downMiddlePoint==null && getAnimationDurationTime() != 0) {
					// Curling back from the first spread ends the gesture here instead of
					// moving the curl.
					if (!isOnePage() && mCurrentIndex <= 1 && mCurlState==CURL_LEFT){  // left side (close book?)
						isDown = false;
						break;
					}
					updateCurlPos(mPointerPos);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		// Cancel is handled exactly like lifting the finger.
		case MotionEvent.ACTION_CANCEL: {
			if(isDown){
				int sound=0;

				// A middle swipe that ends left of its start turns forward, otherwise backward.
				// For example, down at x 300 and up at 120 gives 180 > 0, a forward turn unless on
				// the last page.
				if (downMiddlePoint!=null && isMoved){
					mAnimationStartTime = System.currentTimeMillis();
					mAnimationSource.set(downMiddlePoint);
					mAnimationTarget.set(downMiddlePoint);
					
					if (downMiddlePoint.x-mPointerPos.mPos.x>0.0f){ //RIGHT SIDE
						if (mCurrentIndex >= mPageProvider.getPageCount() - 1)
							sound=0;
						else{
							Log_debug.i("downMiddlePoint", "left downMiddlePoint.x-mPointerPos.mPos.x="+downMiddlePoint.x+"-"+mPointerPos.mPos.x);
							TurnForward(pageRight, isOnePage()?pageRight:pageLeft);
						sound=1;}
					}else{														// LEFT SIDE
						// Backward swipes are blocked at page 0 in one-page mode and at index 1 in
						// two-page mode.
						if ((!isOnePage() || mCurrentIndex <= 0) && mCurrentIndex <= 1)
							sound=0;
						else{
							Log_debug.i("downMiddlePoint", "right downMiddlePoint.x-mPointerPos.mPos.x="+downMiddlePoint.x+"-"+mPointerPos.mPos.x);
							TurnBackward(isOnePage()?pageRight:pageLeft,pageRight);
							sound=1;}							
					}	
					downMiddlePoint=null;
				}else if((mCurlState == CURL_LEFT||mCurlState == CURL_RIGHT)&& isMoved){
					mAnimationSource.set(mPointerPos.mPos);
					mAnimationStartTime = System.currentTimeMillis();

					// Set the target position to animate to.
					mAnimationTarget.set(mDragStartPos);

					if(!isOnePage()){
					if (mCurlState == CURL_RIGHT) {
						if (isForwardZone(mPointerPos.mPos, pageRight)) {
							mAnimationTarget.x = pageRight.right;
							mAnimationTargetEvent = SET_CURL_TO_RIGHT;
						} else {
							mAnimationTarget.x = pageLeft.left;
							mAnimationTargetEvent = SET_CURL_TO_LEFT;
						}
					} else if (mCurlState == CURL_LEFT) {
						if (isBackwardZone(mPointerPos.mPos, pageLeft)) {
							mAnimationTarget.x = pageLeft.left;
							mAnimationTargetEvent = SET_CURL_TO_LEFT;
						} else {
							mAnimationTarget.x = pageRight.right;
							mAnimationTargetEvent = SET_CURL_TO_RIGHT;
						}
					}}else{ // if(!isOnePage()){
						if (mCurlState == CURL_RIGHT) {
							if (isForwardZone(mPointerPos.mPos, pageRight)) {
								mAnimationTarget.x = pageRight.right;
								mAnimationTargetEvent = SET_CURL_TO_RIGHT;
							} else {
								mAnimationTarget.x = pageLeft.left;
								mAnimationTargetEvent = SET_CURL_TO_LEFT;
							}
						} else if (mCurlState == CURL_LEFT) {
							if (isBackwardZone(mPointerPos.mPos, pageRight)) {
								mAnimationTarget.x = pageRight.left;
								mAnimationTargetEvent = SET_CURL_TO_LEFT;
							} else {
								mAnimationTarget.x = pageRight.right;
								mAnimationTargetEvent = SET_CURL_TO_RIGHT;
							}
						}						}// if(!isOnePage()){else {
					mAnimationIsUpFinger = true;
					if (!mAnimate) {
						mAnimate = true;
						requestRender();
					}
					sound=1;
					
				}else {
					// A press that never moved is a tap. The default handling is wrapped in a
					// Runnable and passed to onSingleTapUp with the same index and half-relative
					// coordinates as a long press.
					if(!isMoved){
						// Turns the page if the tap hit a page turning zone
						Runnable tapAction = new Runnable() {
							@Override
							public void run() {
								boolean tap = true;
								// Uses rects captured at release and the original down point. The
								// backward zone is tested before the forward zone, and a sound
								// plays only when a turn actually starts.
								if (isTapTurnsPage()) {
									isDown = false;
									mDragStartPos.x = longPressEvent.getX();
									mDragStartPos.y = longPressEvent.getY();
									mRenderer.translate(mDragStartPos);
									if (mDragStartPos.y > pageRight.top) {
										mDragStartPos.y = pageRight.top;
									} else if (mDragStartPos.y < pageRight.bottom) {
										mDragStartPos.y = pageRight.bottom;
									}
									mDownPos.set(mDragStartPos);
									downMiddlePoint = new PointF();
									downMiddlePoint.set(mDownPos);
									mAnimationStartTime = System.currentTimeMillis();
									mAnimationSource.set(downMiddlePoint);
									mAnimationTarget.set(downMiddlePoint);
									if (isBackwardZone(mDragStartPos, isOnePage() ? pageRight : pageLeft)) {
										// Read as (one-page and index > 0) or index > 1, so
										// two-page mode needs index 3 or more.
										if (isOnePage() && mCurrentIndex > 0 || mCurrentIndex > 1) {
											mDragStartPos.x = (isOnePage() ? pageRight : pageLeft).left;
											TurnBackward(isOnePage() ? pageRight : pageLeft, pageRight);
										} else {
											tap = false;
										}
									} else if (isForwardZone(mDragStartPos, pageRight)
											&& mCurrentIndex < mPageProvider.getPageCount()) {
										mDragStartPos.x = pageRight.right;
										if (mCurrentIndex < mPageProvider.getPageCount() - 1) {
											TurnForward(pageRight, isOnePage() ? pageRight : pageLeft);
										} else {
											tap = false;
										}
									} else {
										OnEmptyTouch();
										tap = false;
									}
								} else {
									OnEmptyTouch();
									tap = false;
								}
								if (tap && page_flipper != null && !AudioPlayer.isPlaying())
									PlaySound();
								downMiddlePoint=null;
							}
						};
						int index;
						int fromX;
						int fromY;
						if (isOnePage()) {
							fromX = (int) longPressEvent.getX();
							fromY = (int) longPressEvent.getY();
							index = getCurrentIndex();
						} else {
							fromX = (int) longPressEvent.getX();
							fromY = (int) longPressEvent.getY();
							if (fromX < getWidth() / 2) {
								index = getCurrentIndex() + 1 - 2;
							} else {
								index = getCurrentIndex() + 2 - 2;
								fromX -= getWidth() / 2;
							}
						}
						onSingleTapUp(index, fromX, fromY, tapAction);
					} 
					downMiddlePoint=null;
					sound=0;
				}
				// Plays only if a turn started, the player exists and AudioPlayer reports nothing
				// playing.
				if (sound!=0 && page_flipper != null && !AudioPlayer.isPlaying())
					PlaySound();
			}

			isDown = false;
			isMoved = false;
			break;
		}
		}


		return true;
	}

	

	/**
	 * A flip still playing is restarted from the beginning. Callers check that page_flipper is not
	 * null.
	 */
	private void PlaySound() {
		if (page_flipper.isPlaying())
			page_flipper.seekTo(0);
		page_flipper.start();
	}

	
	
	/**
	 * The color goes to the renderer's clear color rather than the View background.
	 */
	@Override
	public void setBackgroundColor(int c) {
		mRenderer.setBackgroundColor(c);
		requestRender();
	}

	/**
	 * Sets the curl position and direction, keeping the curl within the page
	 * bounds.
	 * 
	 * @param pos
	 *            Curl position.
	 * @param dir
	 *            Curl direction, normalized here.
	 * @param radius
	 *            Curl radius.
	 */
	private void setCurlPos(PointF pos, PointF dir, double radius) {

		// First reposition curl so that page doesn't 'rip off' from book.
		if (mCurlState == CURL_RIGHT
				|| (mCurlState == CURL_LEFT && mViewMode == SHOW_ONE_PAGE)) {
			// Both curl directions in one-page mode work on the right page rect.
			RectF pageBounds = mRenderer.getPageRect(2);
			if (pos.x >= pageBounds.right) {
				// Curl totally off to right, erase right page.
				mPageCurl.reset();
				requestRender();
				return;
			} else if (pos.x < pageBounds.left) {
				// Curl is positioned to left, show curl on right page.
				pos.x = pageBounds.left;
			}
			// leftx is where the line through pos, perpendicular to dir, meets the page's left
			// edge. If that falls outside the page, dir becomes the perpendicular of the vector
			// from the nearest left corner to pos, so the fold line passes exactly through that
			// corner.
			if (dir.y != 0) {
				float leftx = pos.x - pageBounds.left;
				leftx = pos.y + leftx * dir.x / dir.y;

				if (dir.y < 0 && leftx < pageBounds.top) {
					dir.x = pos.y - pageBounds.top;
					dir.y = (pageBounds.left - pos.x) / 1;
				} else if (dir.y > 0 && leftx > pageBounds.bottom) {
					dir.x = pageBounds.bottom - pos.y;
					dir.y = (pos.x - pageBounds.left) / 1;
				}
			}
		} else if (mCurlState == CURL_LEFT) {
			RectF pageBounds = mRenderer.getPageRect(1);
			if (pos.x <= pageBounds.left) {
				// Curl totally off to left, erase left page.
				mPageCurl.reset();
				requestRender();
				return;
			} else if (pos.x > pageBounds.right) {
				// Curl is positioned to right, show curl on left page.
				pos.x = pageBounds.right;
			}
			// Same corner rule on the left page, using its right edge.
			if (dir.y != 0) {
				float rightx = pos.x - pageBounds.right;
				rightx = pos.y + rightx * dir.x / dir.y;
				if (dir.y < 0 && rightx < pageBounds.top) {
					dir.x = pageBounds.top - pos.y;
					dir.y = (pos.x - pageBounds.right) / 1;
				} else if (dir.y > 0 && rightx > pageBounds.bottom) {
					dir.x = pos.y - pageBounds.bottom;
					dir.y = (pageBounds.right - pos.x) / 1;
				}
			}
		}

		// dir is normalized before curling; a zero vector has no direction, so the mesh is laid
		// flat.
		double dist = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
		if (dist != 0) {
			dir.x /= dist;
			dir.y /= dist;
			mPageCurl.curl(pos, dir, radius);
		} else {
			mPageCurl.reset();
		}

		requestRender();
	}

	/**
	 * Sets the current page index. If index is less than zero or no
	 * PageProvider is set, the first page is used.
	 * 
	 * @param index
	 *            New index of the current page.
	 */
	public void setCurrentIndex(int index) {
		// Indices past the end are clamped to the last page, and negatives go to the start.
		// Two-page mode then forces an odd value, so 4 becomes 5 and 6 becomes 7.
		if (mPageProvider != null) {
			if (index >= 0)
				mCurrentIndex = Math.min(index, mPageProvider.getPageCount() - 1);
			else {
				if (isOnePage())
					mCurrentIndex = 0;
				else
					mCurrentIndex = 1;
			}
		} else {
			if (isOnePage())
				mCurrentIndex = 0;
			else
				mCurrentIndex = 1;
		}
		if (!isOnePage())
			mCurrentIndex = ((int) mCurrentIndex / 2) * 2 + 1;

	}

	public void updateCurrentPage() {
		// Forcing mAnimate makes finishAnimate settle any pending animation toward its target
		// before the textures are reloaded.
		mAnimate = true;
		finishAnimate();

		mAnimationIsUpFinger = false;
		isMoved = false;
		updatePages();
		requestRender();
	}

	public void setEnableTouchPressure(boolean enable) {
		mEnableTouchPressure = enable;
	}

	/**
	 * Sets margins (or padding) for left, top, right and bottom. Value of 0.1f
	 * means 10% of width or height, depending on the margin.
	 * 
	 * @param left
	 *            Left margin.
	 * @param top
	 *            Top margin.
	 * @param right
	 *            Right margin.
	 * @param bottom
	 *            Bottom margin.
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		mRenderer.setMargins(left, top, right, bottom);
	}



	/**
	 * Sets PageProvider to CurlView.
	 * 
	 * @param pageProvider
	 */
	public void setPageProvider(PageProvider pageProvider) {
		mPageProvider = pageProvider;
		// The index is reset to the first page, or the first spread in two-page mode, whenever
		// the provider changes.
		mCurrentIndex = isOnePage() ? 0 : 1;
		updatePages();
		requestRender();
	}

	/**
	 * Renders left side of the curl.
	 * 
	 * @param renderLeftPage
	 *            True to enable left side rendering, otherwise false.
	 */
	public void setRenderLeftPage(boolean renderLeftPage) {
		// Takes effect the next time meshes are added to the renderer.
		mRenderLeftPage = renderLeftPage;
	}

	/**
	 * Set clients SizeChangedObserver.
	 * 
	 * @param observer
	 *            Observer to inform about resize events.
	 */
	public void setSizeChangedObserver(SizeChangedObserver observer) {
		mSizeChangedObserver = observer;
	}

	/**
	 * Values other than the two mode constants are ignored. Switching to two pages rounds the
	 * index to odd, for example 4 to 5. Switching to one page keeps it.
	 */
	public void setViewMode(int viewMode) {
		switch (viewMode) {
		case SHOW_ONE_PAGE:
			mViewMode = viewMode;
			mPageLeft.setFlipTexture(true);
			mRenderer.setViewMode(SHOW_ONE_PAGE);
			break;
		case SHOW_TWO_PAGES:
			mViewMode = viewMode;
			mPageLeft.setFlipTexture(false);
			mRenderer.setViewMode(SHOW_TWO_PAGES);
			mCurrentIndex = ((int) mCurrentIndex / 2) * 2 + 1;
			break;
		default:
			break;
		}
	}

	public void requestRender() {
		boolean obuzy= buzy;
		buzy=true;
		super.requestRender();
		buzy=false;
	}

	/**
	 * All three meshes are detached, their roles reassigned, the uncovered page textured and the
	 * meshes re-added. For CURL_LEFT the left mesh becomes the curl. The new left mesh gets page
	 * index - 2 in one-page mode and index - 4 in two-page mode, so 5 gives 3 or 1.
	 */
	private void startCurl(int page) {
		boolean obuzy= buzy;
		buzy=true;
		switch (page) {

		case CURL_LEFT: {
			// Remove meshes from renderer.
			mRenderer.removeCurlMesh(mPageLeft);
			mRenderer.removeCurlMesh(mPageRight);
			mRenderer.removeCurlMesh(mPageCurl);

			if (isOnePage() || mCurrentIndex > 1) {
				CurlMesh tmp = mPageLeft;
				mPageLeft = mPageCurl;
				mPageCurl = tmp;
			}

			if (mCurrentIndex > 1) {
				int index = isOnePage()?mCurrentIndex:mCurrentIndex - 2;
				updatePage(mPageLeft.getTexturePage(), index - 2);
												
				mPageLeft.setFlipTexture(true);
				mPageLeft.setRect(mRenderer.getPageRect(1));
				mPageLeft.reset();
				if (mRenderLeftPage) {
					mRenderer.addCurlMesh(mPageLeft);
				}
			}

			if (mCurrentIndex <= mPageProvider.getPageCount()) {

				mPageRight.setFlipTexture(false);
				mPageRight.setRect(mRenderer
						.getPageRect(2));
				mPageRight.reset();
				mRenderer.addCurlMesh(mPageRight);
			}
			if (mViewMode == SHOW_ONE_PAGE) {
				mPageCurl.setRect(mRenderer
						.getPageRect(2));
				mPageCurl.setFlipTexture(false);
			} else {
				mPageCurl.setRect(mRenderer.getPageRect(1));
				mPageCurl.setFlipTexture(true);
			}
			mPageCurl.reset();
			mRenderer.addCurlMesh(mPageCurl);
			mCurlState = CURL_LEFT;
			break;
		}
		case CURL_RIGHT: {
			// Remove meshes from renderer.
			mRenderer.removeCurlMesh(mPageLeft);
			mRenderer.removeCurlMesh(mPageRight);
			mRenderer.removeCurlMesh(mPageCurl);

			// For CURL_RIGHT the shown right mesh becomes the curl. The mesh underneath gets the
			// next page, index + 1 or index + 2, so 5 gives 6 or 7. This is skipped on the last
			// page.
			if (isOnePage() || mCurrentIndex < mPageProvider.getPageCount()) {
				CurlMesh tmp = mPageRight;
				mPageRight = mPageCurl;
				mPageCurl = tmp;
			}

			if (mCurrentIndex >= -1) {
				mPageLeft.setFlipTexture(true);
				mPageLeft.setRect(mRenderer.getPageRect(1));
				mPageLeft.reset();
				if (mRenderLeftPage) {
					mRenderer.addCurlMesh(mPageLeft);
				}
			}
			if (mCurrentIndex < mPageProvider.getPageCount() - 1) {
				int index = isOnePage()?mCurrentIndex+1:mCurrentIndex + 4 - 2;
				updatePage(mPageRight.getTexturePage(), index);
				mPageRight.setRect(mRenderer
						.getPageRect(2));
				mPageRight.setFlipTexture(false);
				mPageRight.reset();
				mRenderer.addCurlMesh(mPageRight);
			}

			mPageCurl.setRect(mRenderer.getPageRect(2));
			mPageCurl.setFlipTexture(false);
			mPageCurl.reset();
			mRenderer.addCurlMesh(mPageCurl);

			mCurlState = CURL_RIGHT;
			break;
		}
		}
		buzy=false;
	}
/**
 * Start of a middle swipe, or null. While set, ACTION_MOVE skips curl tracking.
 */
private PointF downMiddlePoint=null;
	/**
	 * The radius is half the shorter side of the right page, scaled by (1 - pressure). A 600 by
	 * 800 page at pressure 0.8 gives 60, and a curl length of π·60 ≈ 188.5. Near the far edge the
	 * curl shrinks to fit. Width 600 and drag 500 give length 100 and radius ≈ 31.8.
	 */
	private void updateCurlPos(PointerPosition pointerPos) {
		double radius = Math.min(
				Math.abs(mRenderer.getPageRect(2)
						.width()),
				Math.abs(mRenderer.getPageRect(2)
						.height())) / 2.0f;
		radius = Math.max(1.0f - pointerPos.mPressure, 0.0f) * radius;
		mCurlPos.set(pointerPos.mPos);
		if (mCurlState == CURL_RIGHT
				|| (mCurlState == CURL_LEFT && mViewMode == SHOW_TWO_PAGES)) {
			mCurlDir.x = mCurlPos.x - mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;

			float dist = (float) Math.sqrt(mCurlDir.x * mCurlDir.x + mCurlDir.y
					* mCurlDir.y);
			float bottomCurlDist = mRenderer.getPageRect(
					2).width() * 1.0f;

			double curlLength = radius * Math.PI;
			if (dist > (bottomCurlDist - curlLength)) {
				curlLength = Math.max(bottomCurlDist - dist, 0.2f);
				radius = curlLength / Math.PI;
			}

			// A drag longer than the curl pulls the position back along the drag by half the
			// excess; x is pulled back only in two-page mode. The radius is then capped by the
			// distance to the page's left edge, or to x 0 for a left curl.
			if (dist >= curlLength) {
				double a = (dist - curlLength) / 2.0;

				if (mViewMode == SHOW_TWO_PAGES)
					mCurlPos.x -= mCurlDir.x * a / dist;

				if (mCurlState == CURL_RIGHT) {
					radius = Math.max(
							Math.min(mCurlPos.x
									- mRenderer.getPageRect(
											2).left,
									radius), 0.0);
				} else {
					radius = Math.max(Math.min(-mCurlPos.x, radius), 0.0);
				}
				mCurlPos.y -= mCurlDir.y * a / dist;
			} else {
				// For short drags the position is pushed forward by
				// sin(√(dist/curlLength)·π)·radius, which is 0 at both ends of that range.
				double a = Math.sin(Math.sqrt(dist / curlLength)
						* Math.PI)
						* radius;
				mCurlPos.x += mCurlDir.x * a / dist;
				mCurlPos.y += mCurlDir.y * a / dist;
			}
		} else if (mCurlState == CURL_LEFT) {
			// One page mode, curling backward.
			float left = mRenderer.getPageRect(2).left;
			radius = Math.max(Math.min(mCurlPos.x - left, radius), 0.0);
			float right = mRenderer.getPageRect(2).right;
			mCurlPos.x -= Math.min(right - mCurlPos.x, radius);
			mCurlDir.x = mCurlPos.x + mDragStartPos.x;
			mCurlDir.y = mCurlPos.y - mDragStartPos.y;
		}

		// Finally set curl position.
		setCurlPos(mCurlPos, mCurlDir, radius);
	}

	/**
	 * The side flag is always 1 in one-page mode. In two-page mode odd indices get 1 and even
	 * indices 2, so 5 gives 1 and 4 gives 2.
	 */
	protected void updatePageByBitmap(CurlPage page, int index, Bitmap bitmap) {
		if(isOnePage() ){
			page.setTexture(bitmap, 1, index);
			return;
		}
		final int SIDE_FLAG = index % 2 == 1 ? 1 : 2;

		page.setTexture(bitmap, SIDE_FLAG, index);
	}

	/**
	 * Requests the bitmap at the size last given to onPageSizeChanged.
	 */
	private void updatePage(CurlPage page, int index) {
		mPageProvider.updatePage(page, mPageBitmapWidth, mPageBitmapHeight,
				index);
	}

	/**
	 * Two-page mode counts both mCurrentIndex - 1 and mCurrentIndex as visible, so index 5 shows 4
	 * and 5.
	 */
	private boolean isOnScreen(int count) {
		if(isOnePage()){
			return mCurrentIndex==count;
		}
		return mCurrentIndex - 1 <= count && count <= mCurrentIndex;
	}

	/**
	 * Reloads the textures of the visible pages and adds their meshes to the
	 * renderer.
	 */
	protected void updatePages() {// it sets contents with data
		// Does nothing until a provider and a positive bitmap size exist. In two-page mode, index
		// 5 textures the right mesh with 5 and the left and curl meshes with 3. In one-page mode
		// curl_id stays -1, which passes the checks below, so the provider can be asked for index
		// -1.
		if (mPageProvider == null || mPageBitmapWidth <= 0
				|| mPageBitmapHeight <= 0) {
			return;
		}

		int left_id = -1;
		int right_id = -1;
		int curl_id = -1;

		mRenderer.removeCurlMesh(mPageLeft);
		mRenderer.removeCurlMesh(mPageRight);
		mRenderer.removeCurlMesh(mPageCurl);

		if (isOnePage()) {
			right_id = mCurrentIndex ;
			left_id = right_id -1;
		} else {
			right_id = mCurrentIndex;
			left_id = right_id - 2;
			curl_id = right_id - 2;
		}

		// Check if right page is within bounds and show page contents.
		if (right_id >= 0 && right_id <= mPageProvider.getPageCount()) {

			updatePage(mPageRight.getTexturePage(), right_id);
			mPageRight.setFlipTexture(false);
			mPageRight.setRect(mRenderer.getPageRect(2));
			mPageRight.reset();
			mRenderer.addCurlMesh(mPageRight);
		}
		if (left_id >= -1 && left_id < mPageProvider.getPageCount()) {
			updatePage(mPageLeft.getTexturePage(), left_id);
			mPageLeft.setFlipTexture(true);
			mPageLeft.setRect(mRenderer.getPageRect(1));
			mPageLeft.reset();
			if (mRenderLeftPage) {
				mRenderer.addCurlMesh(mPageLeft);
			}
		}

		if (curl_id >= -1 && curl_id < mPageProvider.getPageCount()) {
			updatePage(mPageCurl.getTexturePage(), curl_id);

			if (mCurlState == CURL_RIGHT) {
				mPageCurl.setFlipTexture(true);
				mPageCurl.setRect(mRenderer
						.getPageRect(2));
			} else {
				mPageCurl.setFlipTexture(true);
				mPageCurl.setRect(mRenderer
						.getPageRect(1));
			}
			mPageCurl.reset();
			mRenderer.addCurlMesh(mPageCurl);
		}

	}

	
	/**
	 * Update page contents (bitmaps) for CurlPage.
	 * 
	 * @param page
	 *            Page to be updated.
	 * @param pageIndex
	 *            Index to be updated.
	 */
	protected void updateCurrentPage(CurlPage page, int pageIndex) {
		// Refreshes only when the index is on screen and the given page currently holds that same
		// index.
		if (page == null || !isOnScreen(pageIndex)) {
			return;
		}
		int index = page.getPageNum();

		if (index == pageIndex) {
			updatePage(page, index);
			requestRender();
		}
	}
	
	/**
	 * Clean up resources.
	 */
	public void recycle() {
		// Frees resources of all three meshes; call only when the view will not draw again.
		mPageCurl.recycle();
		mPageLeft.recycle();
		mPageRight.recycle();
	}


	/**
	 * PointF extended to contain pressure value.
	 * 
	 */
	private class PointerPosition {
		PointF mPos;
		/**
		 * Set to the touch pressure, or a fixed 0.8; updateCurlPos scales the radius by 1 minus
		 * this value.
		 */
		float mPressure;

		public PointerPosition() {
			mPos = new PointF();
		}
	}
}
