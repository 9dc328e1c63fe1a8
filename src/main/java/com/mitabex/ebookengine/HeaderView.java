/*
 * Compound header view that inflates its layout into itself, then configures a title, a subtitle
 * and three icons from custom XML attributes. Attributes are read by raw namespace URI. The title,
 * subtitle and middle icon are hidden when not given. setTitle and setText make their text view
 * visible when called later, and setIcon replaces the left icon.
 */
package com.mitabex.ebookengine;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.utils.FontManager;

public class HeaderView extends LinearLayout {

    private TextView headerTitle = null;
    private TextView headerText  = null ;

    public HeaderView(Context context) {
        super(context, null);
        init(context, null);
    
    }
    
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are looked up by this URI and plain names, not through a declared styleable,
        // so the XML must use exactly these names.
        final String NAMESPACE = "http://com.mitabex.ebookengine/schema";
        Drawable icLeft = null;
        Drawable icRight = null;
        Drawable icMiddle = null;
        // These defaults apply when attrs is null or the size attributes are missing.
        // TextView.setTextSize(float) treats the values as sp.
        float titleSize = 35;
        float textSize  = 20;
        int resid;
        String titleText = null;
        String text = null;

        // Passing this as the root attaches the inflated children here. It must run before any
        // findViewById below.
        inflate( getContext(), TheApp.RM().get_layout_header_view(),this );

        if (attrs != null) {
            // -1 marks a missing resource, which leaves the string or drawable null.
            resid = attrs.getAttributeResourceValue(NAMESPACE, "title_text", -1);
            if (resid != -1) {
                titleText = context.getString(resid);
            }
            resid = attrs.getAttributeResourceValue(NAMESPACE, "android_text", -1);
            if (resid != -1) {
                text = context.getString(resid);
            }
            resid = attrs.getAttributeResourceValue(NAMESPACE, "icon_left", -1);
            if (resid != -1) {
                icLeft = getResources().getDrawable(resid);
            }
            resid = attrs.getAttributeResourceValue(NAMESPACE, "icon_right", -1);
            if (resid != -1) {
                icRight = getResources().getDrawable(resid);
            }
            resid = attrs.getAttributeResourceValue(NAMESPACE, "icon_middle", -1);
            if (resid != -1) {
                icMiddle = getResources().getDrawable(resid);
            }
            // Read as integers and then stored in float variables.
            titleSize = attrs.getAttributeIntValue(NAMESPACE,"title_size", 35);
            textSize  = attrs.getAttributeIntValue(NAMESPACE,"text_size", 20);
        }

        ImageView iconLeft = (ImageView)findViewById(TheApp.RM().get_id_headerImageLeft());
        ImageView iconRight= (ImageView)findViewById(TheApp.RM().get_id_headerImageRight());
        ImageView iconMiddle= (ImageView)findViewById(TheApp.RM().get_id_headerImageMiddle());
        // Only the middle icon changes visibility. The left and right icons are always set, so a
        // null drawable clears them but leaves them visible.
        if (icMiddle == null) {
            iconMiddle.setVisibility(GONE);
        }
        else {
            iconMiddle.setVisibility(VISIBLE);
            iconMiddle.setImageDrawable(icMiddle);
        }
        headerTitle = (TextView)findViewById(TheApp.RM().get_id_headerTitle());
        headerText = (TextView)findViewById(TheApp.RM().get_id_headerText());
        // The title and the subtitle both use the bold typeface.
        Typeface tf = FontManager.getFont(FontManager.FontFlavour.BOLD);
        headerTitle.setTypeface(tf);
        headerText.setTypeface(tf);
        
        iconLeft.setImageDrawable(icLeft);
        iconRight.setImageDrawable(icRight);
        headerTitle.setTextSize(titleSize);
        headerText.setTextSize(textSize);
        // The title stays hidden unless the attribute supplied it.
        if (titleText != null) {
            headerTitle.setText(titleText);
            headerTitle.setVisibility(VISIBLE);
        }
        else headerTitle.setVisibility(GONE);
        if (text != null) {
            headerText.setText(text);
            headerText.setVisibility(VISIBLE);
        }
        else headerText.setVisibility(GONE);

    }


    /**
     * Looks the left icon up again on each call instead of keeping a reference.
     */
    public void setIcon(int resID) {
        ImageView iconLeft = (ImageView)findViewById(TheApp.RM().get_id_headerImageLeft());
        iconLeft.setImageResource(resID);
    }

    /**
     * Set headerTitle and headerText
     * @param title headerTitle text
     * @param text headerText text
     */
    public void setTitle(String title, String text) {
        setTitle(title);
        setText(text);
    }

    /**
     * Makes the subtitle visible even when the new text is null or empty. The null check only
     * matters if the layout lacks the view.
     */
    public void setText(String text) {
        if (headerText != null) {
            headerText.setText(text);
            headerText.setVisibility(VISIBLE);
        }
    }

    public void setTitle(String title) {
        if (headerTitle != null) {
            headerTitle.setText(title);
            headerTitle.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
