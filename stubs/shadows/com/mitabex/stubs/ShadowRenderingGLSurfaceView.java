// Stand-in for the display and GL driver behind android.opengl.GLSurfaceView. Under Robolectric the GL
// thread never calls the Renderer; this shadow does the display's part: when a render is requested or
// the view's surface changes it calls the Renderer on the main looper (onSurfaceCreated once,
// onSurfaceChanged with the view's laid-out size, onDrawFrame). Like a display it shows at most one
// frame per refresh of real time, as renderers animate on the wall clock. Its GL10 draws the calls the
// page curl makes (an orthographic projection, textured and coloured triangles, face culling, the
// texture matrix's scale and translation; textures come through ShadowGLUtils) into the view's
// surface, so the view shows the frame; other GL calls do nothing and answer 0, false or null.
package com.mitabex.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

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
	private final Display display = new Display();
	private final GL10 gl = (GL10) Proxy.newProxyInstance(
			ShadowRenderingGLSurfaceView.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, display);
	/** The display whose frame is being drawn, for textures uploaded through GLUtils. */
	private static Display current;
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
		SurfaceHolder holder = realView.getHolder();
		current = display;
		try {
			if (!surfaceCreated) {
				surfaceCreated = true;
				renderer.onSurfaceCreated(gl, null);
			}
			if (width != surfaceWidth || height != surfaceHeight) {
				surfaceWidth = width;
				surfaceHeight = height;
				renderer.onSurfaceChanged(gl, width, height);
			}
			display.canvas = holder.lockCanvas();
			renderer.onDrawFrame(gl);
		} finally {
			current = null;
			if (display.canvas != null) {
				holder.unlockCanvasAndPost(display.canvas);
				display.canvas = null;
			}
		}
	}

	/** GLUtils.texSubImage2D: the bitmap goes into the bound texture of the display drawing a frame. */
	static void upload(Bitmap bitmap) {
		Display d = current;
		if (d != null && bitmap != null && !bitmap.isRecycled()) {
			d.images.put(d.bound, bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	/** The GL state the page curl uses, drawn onto the surface's canvas. */
	private static class Display implements InvocationHandler {
		Canvas canvas;
		final Map<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
		final Map<Integer, int[]> sizes = new HashMap<Integer, int[]>();
		int bound;
		int nextTexture = 1;
		int matrixMode = GL10.GL_MODELVIEW;
		int cullFace = GL10.GL_BACK;
		int frontFace = GL10.GL_CCW;
		boolean texturing;
		boolean culling;
		/** The orthographic projection's view volume. */
		float left = -1, right = 1, bottom = -1, top = 1;
		/** Texture matrix: s' = sScale * s + sMove, t' = tScale * t + tMove. */
		float sScale = 1, sMove, tScale = 1, tMove;
		final float[] clear = new float[4];
		FloatBuffer vertices;
		FloatBuffer texCoords;
		FloatBuffer colors;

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
			draw(method.getName(), args);
			if (type == boolean.class) {
				return false;
			}
			if (type == int.class) {
				return 0;
			}
			return null;
		}

		private void draw(String name, Object[] args) {
			if (name.equals("glGenTextures")) {
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					ids[(Integer) args[2] + i] = nextTexture++;
				}
			} else if (name.equals("glBindTexture")) {
				bound = (Integer) args[1];
			} else if (name.equals("glTexImage2D")) {
				sizes.put(bound, new int[] { (Integer) args[3], (Integer) args[4] });
			} else if (name.equals("glEnable") || name.equals("glDisable")) {
				boolean on = name.equals("glEnable");
				if ((Integer) args[0] == GL10.GL_TEXTURE_2D) {
					texturing = on;
				} else if ((Integer) args[0] == GL10.GL_CULL_FACE) {
					culling = on;
				}
			} else if (name.equals("glCullFace")) {
				cullFace = (Integer) args[0];
			} else if (name.equals("glFrontFace")) {
				frontFace = (Integer) args[0];
			} else if (name.equals("glMatrixMode")) {
				matrixMode = (Integer) args[0];
			} else if (name.equals("glLoadIdentity")) {
				if (matrixMode == GL10.GL_PROJECTION) {
					left = bottom = -1;
					right = top = 1;
				} else if (matrixMode == GL10.GL_TEXTURE) {
					sScale = tScale = 1;
					sMove = tMove = 0;
				}
			} else if (name.equals("glOrthof") && matrixMode == GL10.GL_PROJECTION) {
				left = (Float) args[0];
				right = (Float) args[1];
				bottom = (Float) args[2];
				top = (Float) args[3];
			} else if (name.equals("glScalef") && matrixMode == GL10.GL_TEXTURE) {
				sScale *= (Float) args[0];
				tScale *= (Float) args[1];
			} else if (name.equals("glTranslatef") && matrixMode == GL10.GL_TEXTURE) {
				sMove += sScale * (Float) args[0];
				tMove += tScale * (Float) args[1];
			} else if (name.equals("glVertexPointer")) {
				vertices = (FloatBuffer) args[3];
			} else if (name.equals("glTexCoordPointer")) {
				texCoords = (FloatBuffer) args[3];
			} else if (name.equals("glColorPointer")) {
				colors = (FloatBuffer) args[3];
			} else if (name.equals("glClearColor")) {
				for (int i = 0; i < 4; i++) {
					clear[i] = (Float) args[i];
				}
			} else if (name.equals("glClear") && canvas != null) {
				canvas.drawColor(color(clear));
			} else if (name.equals("glDrawArrays") && canvas != null && (Integer) args[0] == GL10.GL_TRIANGLES) {
				drawTriangles((Integer) args[1], (Integer) args[2]);
			}
		}

		/** Draws the triangles that face culling keeps, in window pixels, textured or in their vertex colours. */
		private void drawTriangles(int first, int count) {
			Bitmap image = texturing ? images.get(bound) : null;
			int[] size = sizes.get(bound);
			boolean textured = image != null && size != null;
			float[] pos = new float[count * 2];
			float[] tex = new float[count * 2];
			int[] col = new int[count];
			float[] rgba = new float[4];
			int n = 0;
			boolean tinted = false;
			for (int i = first; i + 2 < first + count; i += 3) {
				float ax = vertices.get(i * 3), ay = vertices.get(i * 3 + 1);
				float area = (vertices.get(i * 3 + 3) - ax) * (vertices.get(i * 3 + 7) - ay)
						- (vertices.get(i * 3 + 6) - ax) * (vertices.get(i * 3 + 4) - ay);
				boolean front = frontFace == GL10.GL_CCW ? area > 0 : area < 0;
				if (culling && front == (cullFace == GL10.GL_FRONT)) {
					continue;
				}
				for (int k = i; k < i + 3; k++, n++) {
					pos[n * 2] = (vertices.get(k * 3) - left) / (right - left) * canvas.getWidth();
					pos[n * 2 + 1] = (top - vertices.get(k * 3 + 1)) / (top - bottom) * canvas.getHeight();
					if (textured) {
						tex[n * 2] = (sScale * texCoords.get(k * 2) + sMove) * size[0];
						tex[n * 2 + 1] = (tScale * texCoords.get(k * 2 + 1) + tMove) * size[1];
					}
					for (int c = 0; c < 4; c++) {
						rgba[c] = colors.get(k * 4 + c);
					}
					col[n] = color(rgba);
					tinted |= col[n] != Color.WHITE;
				}
			}
			if (n == 0) {
				return;
			}
			Paint paint = new Paint();
			if (textured) {
				paint.setShader(new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			}
			// A white vertex colour leaves the texture as it is, so it is not blended in.
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, n * 2, pos, 0, textured ? tex : null, 0,
					tinted || !textured ? col : null, 0, null, 0, 0, paint);
		}

		private static int color(float[] rgba) {
			return Color.argb(Math.round(rgba[3] * 255), Math.round(rgba[0] * 255), Math.round(rgba[1] * 255),
					Math.round(rgba[2] * 255));
		}
	}
}
