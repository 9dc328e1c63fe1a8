// Stand-in for the display and GL driver behind android.opengl.GLSurfaceView. Under Robolectric the GL
// thread never calls the Renderer; this shadow does the display's part: when a render is requested or
// the view's surface changes it calls the Renderer on the main looper (onSurfaceCreated once,
// onSurfaceChanged with the view's laid-out size, onDrawFrame) with a GL10 that draws nothing. Like a
// display it shows at most one frame per refresh of real time, as renderers animate on the wall clock.
package com.mitabex.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowSurfaceView {
	/** A frame follows a render request after one display refresh. */
	private static final long FRAME_MILLIS = 16;

	@RealObject
	private GLSurfaceView realView;

	private GLSurfaceView.Renderer renderer;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GL10 gl = (GL10) Proxy.newProxyInstance(
			ShadowRenderingGLSurfaceView.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, new NoDrawing());
	private boolean framePending;
	private boolean surfaceCreated;
	private int surfaceWidth;
	private int surfaceHeight;
	private long lastFrameTime;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		requestRender();
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		if (renderer == null || framePending) {
			return;
		}
		framePending = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		}, FRAME_MILLIS);
	}

	private void drawFrame() {
		framePending = false;
		int width = realView.getWidth();
		int height = realView.getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		long wait = lastFrameTime + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		lastFrameTime = System.currentTimeMillis();
		if (!surfaceCreated) {
			surfaceCreated = true;
			renderer.onSurfaceCreated(gl, null);
		}
		if (width != surfaceWidth || height != surfaceHeight) {
			surfaceWidth = width;
			surfaceHeight = height;
			renderer.onSurfaceChanged(gl, width, height);
		}
		renderer.onDrawFrame(gl);
	}

	/** GL calls do nothing and answer 0, false or null. */
	private static class NoDrawing implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Class<?> type = method.getReturnType();
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				if (method.getName().equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				return "GL10 stand-in";
			}
			if (type == boolean.class) {
				return false;
			}
			if (type == int.class) {
				return 0;
			}
			return null;
		}
	}
}
