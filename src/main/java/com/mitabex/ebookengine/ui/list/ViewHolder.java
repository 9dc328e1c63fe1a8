/*
 * Caches the child views of one list row so adapters can bind data without repeated lookups. The
 * holder is stored as a tag on the row so that it can be reused when the row is recycled.
 */
package com.mitabex.ebookengine.ui.list;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.CoverImageView;
import com.mitabex.ebookengine.ui.ProgressWidget;
import com.mitabex.ebookengine.ui.eBookCheckBox;

public class ViewHolder
{
	public View root;
	public eBookCheckBox selection_box;
	public CoverImageView icon;
	public TextView filename;
	public TextView filesize;
	public TextView description;
	public TextView bookmark_name;
	public ProgressWidget progress;
	public TextView progress_description;
	public TextView btnBuy;
	public View counter;
	public RatingBar rating;
	
	
	public ViewHolder(View theRow) 
	{
		root = theRow;

		// fontToAllTextView
		EbrActivity.fontToAllTextView(root);
		
		// eBookListAdapter.getView checks this tag under R.id.VIEW_HOLDER to reuse a recycled row
		// instead of inflating a new one.
		root.setTag(R.id.VIEW_HOLDER, this);

		// Each lookup yields null when the row layout has no view with that id, so code using a
		// field must check for null unless its layout is known to contain that view.
		selection_box = (eBookCheckBox)root.findViewById(TheApp.RM().get_id_selection_box());
		icon = (CoverImageView)root.findViewById(TheApp.RM().get_id_icon());
		filename = (TextView)root.findViewById(TheApp.RM().get_id_filename());
		filesize = (TextView)root.findViewById(TheApp.RM().get_id_filesize());
		description = (TextView)root.findViewById(TheApp.RM().get_id_description());
		bookmark_name = (TextView)root.findViewById(TheApp.RM().get_id_bookmark_name());
		
		progress = (ProgressWidget)root.findViewById(TheApp.RM().get_id_progress());
		progress_description = (TextView)root.findViewById(TheApp.RM().get_id_progress_description());
		btnBuy = (TextView)root.findViewById(TheApp.RM().get_id_btnBuy());
	
		counter = root.findViewById(TheApp.RM().get_id_imgBookCounter());
		
		rating = (RatingBar)root.findViewById(TheApp.RM().get_id_rating());
	}
	
	/**
	 * Leaves every field null.
	 */
	public ViewHolder() {
		
	}
}
