package com.mitabex.ebookengine.eventbus;

import android.graphics.Bitmap;
import android.view.Gravity;

/**
 * Carries a bitmap and an android.view.Gravity flag set for the status area.
 */
public class UpdateStatusImageEvent {
	private Bitmap m_bitmap;
	private int m_gravity; 

	/**
	 * 
	 * @param bmp	bitmap to paint
	 * @param gravity see {@link Gravity}.
	 */
	public UpdateStatusImageEvent(Bitmap bmp, int gravity) {
		m_bitmap = bmp;
		m_gravity = gravity;
	}
	
	/**
	 * default gravity is left, centered vertically
	 * @param bmp	bitmap to paint
	 */
	public UpdateStatusImageEvent(Bitmap bmp) {
		// CENTER_VERTICAL | LEFT is the default placement.
		this(bmp, Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}
		
	public Bitmap getImageBitmap() {
		return m_bitmap;
	}
	
	public int getGravity() {
		return m_gravity;
	}
}
