/*
 * Binds one feed item to a reused row holder in the online list. update hides the row parts that
 * feed rows do not use, shows the "new" counter, and picks the cover and small source icon by feed
 * type: YouTube and custom feeds load the cover from a URL, while Instagram loads it from a local
 * file. It then fills the title, a short description (omitted for Instagram), and the formatted
 * date, and draws all three in bold while the item is unread. The two text sizes are read once
 * into static fields when the class is first loaded.
 */
package com.mitabex.ebookengine.online;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.online.instagram.InstagramListItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.ui.itemview2.ItemViewFactory;
import com.mitabex.ebookengine.ui.list.ViewHolder;
import com.mitabex.ebookengine.utils.FontManager;

public class FactoryOnline extends ItemViewFactory {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "FactoryFonts";

    /**
     * Both typefaces are fetched once in the constructor and shared by every row this factory
     * fills.
     */
    private Typeface typeface;
    private Typeface typefaceBold;
    /**
     * Because these statics run at class load, TheApp.getContext() must already return a usable
     * context before FactoryOnline is first touched.
     */
    private static final float fileman_description_text_size = TheApp.getContext().getResources().getDimension(TheApp.RM().get_dimen_fileman_description_text_size());
    private static final float fileman_filename_text_size = TheApp.getContext().getResources().getDimension(TheApp.RM().get_dimen_fileman_filename_text_size());

    public FactoryOnline() {
        this.typeface = FontManager.getFont(FontManager.FontFlavour.NORMAL);
        this.typefaceBold = FontManager.getFont(FontManager.FontFlavour.BOLD);
    }

    @Override
    public void update(eFile file, ViewHolder holder, ItemData item) {
        // item must be an OnlineListItemData; any other ItemData fails this cast with a
        // ClassCastException.
        OnlineListItemData data = (OnlineListItemData) item;

        // Optional views may be absent from the row layout, so each is null-checked; counter,
        // icon, filename, description and progress_description are used without checks and must
        // exist.
        if (holder.bookmark_name != null)
            holder.bookmark_name.setVisibility(View.GONE);

        if (holder.btnBuy != null)
            holder.btnBuy.setVisibility(View.GONE);
        if (holder.progress != null)
            holder.progress.setVisibility(View.GONE);
        if (holder.filesize != null)
            holder.filesize.setVisibility(View.GONE);

        if (holder.rating != null)
            holder.rating.setVisibility(View.GONE);

        if (holder.selection_box != null)
            holder.selection_box.setVisibility(View.GONE);

        holder.counter.setVisibility(data.isNew() ? View.VISIBLE : View.GONE);

        // Every branch sets the small icon's visibility, so a recycled row never keeps the badge
        // from a previous item of another type.
        if (data.getFeedType() == FeedType.YOUTUBE) {
            holder.icon.setDefaultImageResId(data.getIconResId());
            holder.icon.setCoverSource(data.getImageSrcUrl(), false);

            ((ImageView) holder.root.findViewById(TheApp.RM().get_id_imgSmallIcon())).setImageResource(TheApp.RM().get_drawable_youtube());
            ((ImageView) holder.root.findViewById(TheApp.RM().get_id_imgSmallIcon())).setVisibility(View.VISIBLE);
        } else if (data.getFeedType() == FeedType.INSTAGRAM) {
            holder.icon.setDefaultImageResId(data.getIconResId());
            // Instagram covers come from a file path built with the app context, not from
            // getImageSrcUrl, and the cast requires Instagram items to be InstagramListItemData.
            holder.icon.setCoverLocalSource(((InstagramListItemData) data).getAbsolutePath(TheApp.getContext()), false);

            ((ImageView) holder.root.findViewById(TheApp.RM().get_id_imgSmallIcon())).setImageResource(TheApp.RM().get_drawable_instagram());
            ((ImageView) holder.root.findViewById(TheApp.RM().get_id_imgSmallIcon())).setVisibility(View.VISIBLE);
        } else {
            holder.icon.setDefaultImageResId(data.getIconResId());
            holder.icon.setCoverSource(data.getImageSrcUrl(), false);

            ((ImageView) holder.root.findViewById(TheApp.RM().get_id_imgSmallIcon())).setVisibility(View.GONE);
        }

        holder.filename.setVisibility(View.VISIBLE);
        holder.filename.setText(Html.fromHtml(data.getTitle()));
        holder.filename.setTextSize(COMPLEX_UNIT_PX, fileman_filename_text_size);

        // Instagram rows show no description text, so the view is hidden and the rest of this
        // block is skipped.
        if (data.getFeedType() == FeedType.INSTAGRAM) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            // getContentShort is cast to String, so a non-String value throws here.
            holder.description.setText(Html.fromHtml((String) data.getContentShort()));
            holder.description.setTextSize(COMPLEX_UNIT_PX, fileman_description_text_size);
        }

        holder.progress_description.setVisibility(View.VISIBLE);
        holder.progress_description.setText(data.getPublishedDateFormated());

        // The typeface is applied to the description even when it is hidden, so the row is fully
        // styled if a later bind shows it again.
        Typeface tf = data.isUnread() ? typefaceBold : typeface;
        holder.filename.setTypeface(tf);
        holder.description.setTypeface(tf);
        holder.progress_description.setTypeface(tf);
    }
}
