package com.mitabex.ebookengine.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A CurlView laid out in an activity asks its page provider for the page at its size; a drag
 * from the right edge across the page turns to the next page, whose texture lies on the right.
 */
@RunWith(RobolectricTestRunner.class)
public class CurlViewTest {

	@Test
	public void dragAcrossPageTurnsToNextPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> requests = new ArrayList<String>();
		final List<String> changes = new ArrayList<String>();
		final CurlView view = new CurlView(activity) {
			protected int getAnimationDurationTime() { return 300; }
			protected boolean onSingleTapUp(int id, int x, int y, Runnable action) { return false; }
			protected void onLongPress(int id, int x, int y) { }
			protected boolean isTapTurnsPage() { return false; }
			protected void onPageChanged(int id, int direction) { changes.add(id + "->" + direction); }
			protected void OnEmptyTouch() { }
		};
		view.setPageProvider(new CurlView.PageProvider() {
			public int getPageCount() { return 3; }
			public void updatePage(CurlPage page, int width, int height, int index) {
				requests.add(index + ":" + width + "x" + height);
				view.updatePageByBitmap(page, index, Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
			}
			public void loadNext() { }
			public boolean getCurlSoundOn() { return false; }
		});
		activity.setContentView(view);
		idle(100);

		int w = view.getWidth();
		int h = view.getHeight();
		assertTrue(w > 0 && h > 0);
		assertTrue(requests.toString(), requests.contains("0:" + w + "x" + h));
		CurlMesh right = ReflectionHelpers.getField(view, "mPageRight");
		assertEquals(0, right.getTexturePage().getPageNum());

		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w / 2, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w / 10, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w / 10, h / 2, 0));
		idle(1000);

		assertEquals(1, view.getCurrentIndex());
		assertEquals("[0->1]", changes.toString());
		right = ReflectionHelpers.getField(view, "mPageRight");
		assertEquals(1, right.getTexturePage().getPageNum());
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
