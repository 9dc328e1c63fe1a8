package com.mitabex.ebookengine.curl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

/**
 * One sheet on screen: its rectangle, its geometry (flat, or wound around a
 * cylinder by curl()) and its CurlPage, drawn with OpenGL ES 1.
 * 
 * Geometry: the rectangle is cut by lines perpendicular to the curl direction
 * into a flat part, maxCurlSplits strips that lie on the cylinder, and the part
 * beyond the cylinder that lies flat again on top of the sheet, turned over.
 * Each piece is a convex polygon drawn as a triangle fan. Triangles keep their
 * counter-clockwise winding while they face the viewer and turn clockwise once
 * the cylinder has turned them over, so the viewer-facing side is drawn with
 * back faces culled and the other side with front faces culled.
 * 
 * Texture coordinates are kept in 0..1 of the rectangle; the texture matrix
 * maps them into the part of the power-of-two texture the bitmap fills and
 * mirrors them for the side that faces away.
 */
public class CurlMesh {
	/** Bytes per float. */
	private static final int FLOAT = 4;

	private final int mMaxCurlSplits;
	private final FloatBuffer mVertices;
	private final FloatBuffer mTexCoords;
	private final FloatBuffer mColors;
	/** Brightness of each vertex, 1 where the sheet lies flat. */
	private final float[] mShade;
	private int mVertexCount = 0;

	private final RectF mRect = new RectF();
	private boolean mFlipTexture = false;

	private final CurlPage mPage = new CurlPage();

	/** Texture names of the front and back side; null until created on the GL thread. */
	private int[] mTextureIds = null;
	/** Part of each texture (s, t) the side's bitmap fills; 0 when the side has no bitmap. */
	private final float[][] mTextureFill = new float[2][2];

	// Work polygons for clipping: x, y, s, t per vertex.
	private float[] mPoly = new float[4 * 8];
	private float[] mClip = new float[4 * 8];
	private int mPolyCount;

	/**
	 * @param maxCurlSplits
	 *            number of strips the cylinder part is made of.
	 */
	public CurlMesh(int maxCurlSplits) {
		mMaxCurlSplits = maxCurlSplits;
		// Every piece is a quad cut by at most two lines: six corners, four
		// triangles.
		int maxVertices = (mMaxCurlSplits + 2) * 4 * 3;
		mVertices = allocate(maxVertices * 3);
		mTexCoords = allocate(maxVertices * 2);
		mColors = allocate(maxVertices * 4);
		mShade = new float[maxVertices];
	}

	private static FloatBuffer allocate(int floats) {
		return ByteBuffer.allocateDirect(floats * FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public synchronized void setRect(RectF r) {
		mRect.set(r);
	}

	/**
	 * A flipped sheet lies turned over: the side facing the viewer is its back,
	 * and its spine is at the right edge of the rectangle.
	 */
	public synchronized void setFlipTexture(boolean flipTexture) {
		mFlipTexture = flipTexture;
	}

	public CurlPage getTexturePage() {
		return mPage;
	}

	/**
	 * Lays the sheet flat in its rectangle.
	 */
	public synchronized void reset() {
		mVertexCount = 0;
		addPiece(null, 0, 0);
		rewindBuffers();
	}

	/**
	 * Winds the sheet around a cylinder. The axis of the cylinder runs through
	 * pos, perpendicular to dir, at height radius above the sheet. The part of
	 * the sheet ahead of the axis (in dir) stays flat; the part behind it is
	 * lifted over the cylinder and laid back over the sheet.
	 * 
	 * @param dir
	 *            unit vector.
	 */
	public synchronized void curl(PointF pos, PointF dir, double radius) {
		mVertexCount = 0;
		double halfTurn = Math.PI * radius;
		// Distances (along dir from pos) that bound the pieces, from the
		// flat part down to the part laid back.
		double[] cuts = new double[mMaxCurlSplits + 1];
		for (int i = 0; i <= mMaxCurlSplits; ++i) {
			cuts[i] = -halfTurn * i / mMaxCurlSplits;
		}
		float[] curl = { pos.x, pos.y, dir.x, dir.y, (float) radius };
		addPiece(curl, Double.POSITIVE_INFINITY, cuts[0]);
		if (radius > 0) {
			for (int i = 0; i < mMaxCurlSplits; ++i) {
				addPiece(curl, cuts[i], cuts[i + 1]);
			}
		}
		addPiece(curl, cuts[mMaxCurlSplits], Double.NEGATIVE_INFINITY);
		rewindBuffers();
	}

	/**
	 * Forgets the textures after the GL context is lost; they are made again
	 * from the page's bitmaps on the next frame.
	 */
	public synchronized void resetTexture() {
		mTextureIds = null;
		mPage.setTexturesChanged(true);
	}

	/**
	 * Frees the page's bitmaps.
	 */
	public synchronized void recycle() {
		mPage.recycle();
	}

	private void setRectPolygon() {
		// Counter-clockwise with y up: left bottom, right bottom, right top,
		// left top. s runs from left to right, t from top to bottom.
		float[] p = mPoly;
		set(p, 0, mRect.left, mRect.bottom, 0, 1);
		set(p, 1, mRect.right, mRect.bottom, 1, 1);
		set(p, 2, mRect.right, mRect.top, 1, 0);
		set(p, 3, mRect.left, mRect.top, 0, 0);
		mPolyCount = 4;
	}

	private static void set(float[] p, int i, float x, float y, float s, float t) {
		p[i * 4] = x;
		p[i * 4 + 1] = y;
		p[i * 4 + 2] = s;
		p[i * 4 + 3] = t;
	}

	/**
	 * Adds the part of the rectangle whose distance from the curl axis lies
	 * between from and to (from > to) as a fan of triangles, wound onto the
	 * cylinder. With curl null the whole rectangle is added flat.
	 */
	private void addPiece(float[] curl, double from, double to) {
		setRectPolygon();
		if (curl != null) {
			clip(curl, from, true);
			clip(curl, to, false);
		}
		for (int i = 1; i + 1 < mPolyCount; ++i) {
			addVertex(curl, 0);
			addVertex(curl, i);
			addVertex(curl, i + 1);
		}
	}

	private static double distance(float[] curl, float x, float y) {
		return (x - curl[0]) * curl[2] + (y - curl[1]) * curl[3];
	}

	/**
	 * Cuts mPoly along the line at distance d, keeping the side below d (keepBelow)
	 * or above it.
	 */
	private void clip(float[] curl, double d, boolean keepBelow) {
		if (Double.isInfinite(d) || mPolyCount == 0)
			return;
		int n = 0;
		for (int i = 0; i < mPolyCount; ++i) {
			int j = (i + 1) % mPolyCount;
			double di = distance(curl, mPoly[i * 4], mPoly[i * 4 + 1]) - d;
			double dj = distance(curl, mPoly[j * 4], mPoly[j * 4 + 1]) - d;
			if (!keepBelow) {
				di = -di;
				dj = -dj;
			}
			if (di <= 0) {
				System.arraycopy(mPoly, i * 4, mClip, n * 4, 4);
				n++;
			}
			if ((di < 0 && dj > 0) || (di > 0 && dj < 0)) {
				float f = (float) (di / (di - dj));
				for (int k = 0; k < 4; ++k) {
					mClip[n * 4 + k] = mPoly[i * 4 + k] + f
							* (mPoly[j * 4 + k] - mPoly[i * 4 + k]);
				}
				n++;
			}
		}
		float[] swap = mPoly;
		mPoly = mClip;
		mClip = swap;
		mPolyCount = n;
	}

	private void addVertex(float[] curl, int i) {
		float x = mPoly[i * 4];
		float y = mPoly[i * 4 + 1];
		float z = 0;
		float shade = 1;
		if (curl != null) {
			double d = distance(curl, x, y);
			if (d < 0) {
				// Foot of the point on the axis line.
				float ax = (float) (x - d * curl[2]);
				float ay = (float) (y - d * curl[3]);
				double r = curl[4];
				double arc = -d;
				double back;
				if (r > 0 && arc < Math.PI * r) {
					double angle = arc / r;
					back = r * Math.sin(angle);
					z = (float) (r - r * Math.cos(angle));
					shade = (float) (0.6 + 0.4 * Math.abs(Math.cos(angle)));
				} else {
					// Laid back over the sheet beyond the cylinder.
					back = -(arc - Math.PI * r);
					z = (float) (2 * r);
				}
				x = (float) (ax - back * curl[2]);
				y = (float) (ay - back * curl[3]);
			}
		}
		mVertices.put(mVertexCount * 3, x);
		mVertices.put(mVertexCount * 3 + 1, y);
		mVertices.put(mVertexCount * 3 + 2, z);
		mTexCoords.put(mVertexCount * 2, mPoly[i * 4 + 2]);
		mTexCoords.put(mVertexCount * 2 + 1, mPoly[i * 4 + 3]);
		mShade[mVertexCount] = shade;
		mVertexCount++;
	}

	private void rewindBuffers() {
		mVertices.position(0);
		mTexCoords.position(0);
		mColors.position(0);
	}

	/**
	 * Draws the sheet. Called on the GL thread.
	 */
	public synchronized void onDrawFrame(GL10 gl) {
		if (mTextureIds == null) {
			mTextureIds = new int[2];
			gl.glGenTextures(2, mTextureIds, 0);
			for (int id : mTextureIds) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			}
		}
		if (mPage.getTexturesChanged()) {
			mPage.setTexturesChanged(false);
			loadTexture(gl, 0, mPage.getTexture(CurlPage.SIDE_FRONT));
			loadTexture(gl, 1, mPage.getTexture(CurlPage.SIDE_BACK));
		}
		if (mVertexCount == 0)
			return;

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColors);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);

		// The side facing the viewer where the sheet lies flat.
		int up = mFlipTexture ? 1 : 0;
		gl.glCullFace(GL10.GL_BACK);
		drawSide(gl, up, false);
		// The side turned over by the curl, mirrored.
		gl.glCullFace(GL10.GL_FRONT);
		drawSide(gl, 1 - up, true);

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * @param side
	 *            0 front, 1 back.
	 */
	private void drawSide(GL10 gl, int side, boolean mirror) {
		int color = mPage.getColor(side == 0 ? CurlPage.SIDE_FRONT
				: CurlPage.SIDE_BACK);
		float r = Color.red(color) / 255f;
		float g = Color.green(color) / 255f;
		float b = Color.blue(color) / 255f;
		for (int i = 0; i < mVertexCount; ++i) {
			float shade = mShade[i];
			mColors.put(i * 4, r * shade);
			mColors.put(i * 4 + 1, g * shade);
			mColors.put(i * 4 + 2, b * shade);
			mColors.put(i * 4 + 3, 1f);
		}
		float fillS = mTextureFill[side][0];
		float fillT = mTextureFill[side][1];
		boolean textured = fillS > 0 && fillT > 0;
		if (textured) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[side]);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
					GL10.GL_MODULATE);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			if (mirror) {
				gl.glTranslatef(fillS, 0, 0);
				gl.glScalef(-fillS, fillT, 1);
			} else {
				gl.glScalef(fillS, fillT, 1);
			}
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mVertexCount);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Uploads a bitmap into the texture of one side. The texture is made
	 * power-of-two sized and the bitmap fills its top left part.
	 */
	private void loadTexture(GL10 gl, int side, Bitmap bitmap) {
		if (bitmap == null) {
			mTextureFill[side][0] = mTextureFill[side][1] = 0;
			return;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int texW = powerOfTwo(w);
		int texH = powerOfTwo(h);
		int format = GLUtils.getInternalFormat(bitmap);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[side]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, texW, texH, 0, format,
				GLUtils.getType(bitmap), null);
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		mTextureFill[side][0] = (float) w / texW;
		mTextureFill[side][1] = (float) h / texH;
	}

	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}
}
