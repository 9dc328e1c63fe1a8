/*
 * Compound button that inflates an image and a label into itself and fills them from optional text
 * and image resource attributes in a custom namespace. It sets a bold font and shows the label
 * gray while disabled, in the button color otherwise.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.utils.FontManager;

public class AkuninImageButton extends LinearLayout {
	private TextView mText = null;
	private ImageView mImage = null;
	private int mNormalTextColor;

	public AkuninImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AkuninImageButton(Context context) {
		super(context, null);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		// Inflating with this as root attaches the children to this layout, so the findViewById
		// calls below find them.
		this.inflate(getContext(), TheApp.RM().get_layout_akunin_image_button_view(), this);
		
		this.setBackgroundResource(TheApp.RM().get_drawable_akuninbutton_background());
		String label = null;
		Drawable image = null;
		if (attrs != null) {
			String namespace = "http://com.mitabex.ebookengine/schema";
			// -1 marks an absent attribute; without attrs or these attributes the label and image
			// stay null and both views are set empty.
			int textId = attrs.getAttributeResourceValue(namespace,"button_text", -1);
			if (textId != -1) {
				label = context.getString(textId);
			}
			int imageId = attrs.getAttributeResourceValue(namespace, "image",-1);
			if (imageId != -1) {
			
				image = getResources().getDrawable(imageId);
			}
		}
		this.mImage = (ImageView) findViewById(TheApp.RM().get_id_image());
		this.mText = (TextView) findViewById(TheApp.RM().get_id_text());
		
		Typeface font = FontManager.getFont(FontManager.FontFlavour.BOLD);
		mText.setTypeface(font);
		
		this.mImage.setImageDrawable(image);
		this.mText.setText(label);
		mNormalTextColor = getContext().getResources().getColor(TheApp.RM().get_color_button_color());
		// setEnabled only recolors on later changes, so the starting color is picked here from the
		// current state.
		if(!isEnabled()) mText.setTextColor(Color.GRAY);
		else mText.setTextColor(mNormalTextColor);
	}

	public void setIcon(int iconResource) {
		mImage.setImageResource(iconResource);
	}

	public void setText(String text) {
		if (mText != null) {
			mText.setText(text);
			// Setting text also makes the label visible, whatever its visibility was before.
			mText.setVisibility(View.VISIBLE);
		}
	}

	public void setVisibilityIcon(int visibility) {
		mImage.setVisibility(visibility);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(!enabled) mText.setTextColor(Color.GRAY);
		else mText.setTextColor(mNormalTextColor);
	}
}
