// Stand-in for the GL driver's texture upload behind android.opengl.GLUtils: texSubImage2D hands the
// bitmap to the GL display stand-in (ShadowRenderingGLSurfaceView), which keeps it as the bound texture.
package com.mitabex.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {
	@Implementation
	protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
		ShadowRenderingGLSurfaceView.upload(bitmap);
	}
}
