/*
 * Shows one picture, from a local file or a resource id, in a full-screen activity with an
 * optional title and date, and closes on any tap. Callers start it through one of the show
 * methods, which pack the intent extras that onCreate reads back. A file name takes priority over
 * a resource id when both are present. After the image is set, a posted task sizes the image view
 * to fit the display while keeping the picture's aspect ratio.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.TheApp;

public class ImageViewer extends EbrActivity implements View.OnClickListener
{
	/**
	 * Intent extra keys shared by the show helpers, which write them, and onCreate, which reads
	 * them.
	 */
	public static final String TITLE = "title";
	public static final String DATE = "date";
	public static final String FILENAME = "filename";
	public static final String IMAGE_RESID = "image_resid";

	@Override
	protected void onCreate(Bundle av)
	{
		super.onCreate(av);
		setContentView(TheApp.RM().get_layout_image_viewer());
		fontToAllTextView(findViewById(TheApp.RM().get_id_root()));

		// Get title and date
		final TextView tvTitle = (TextView)findViewById(TheApp.RM().get_id_title());
		final TextView tvDate = (TextView)findViewById(TheApp.RM().get_id_date());
		Intent intent = getIntent();
		String title = intent.getStringExtra(TITLE);
		String date = intent.getStringExtra(DATE);
		String filename = intent.getStringExtra(FILENAME);
		// -1 marks "no resource id given", so the resource branch below is skipped when the extra
		// is absent.
		final int imageResId = intent.getIntExtra(IMAGE_RESID, -1);
		final CoverImageView imageView = (CoverImageView)findViewById(TheApp.RM().get_id_image());
		if(filename != null)
		{
			imageView.setCoverLocalSource(filename, false);
		}
		else if(imageResId != -1)
		{
			imageView.setImageResource(imageResId);
		}

		// Missing or empty title and date views are hidden rather than left blank.
		if(title != null && title.length() > 0)
			tvTitle.setText(title);
		else
			tvTitle.setVisibility(View.GONE);

		if(date != null && date.length() > 0)
			tvDate.setText(date);
		else
			tvDate.setVisibility(View.GONE);

		// The divider is hidden only when both title and date are hidden.
		if((title == null || title.length() == 0) && (date == null || date.length() == 0))
			findViewById(TheApp.RM().get_id_divider()).setVisibility(View.GONE);

		// Every visible element closes the viewer on tap, so a tap anywhere dismisses it.
		findViewById(TheApp.RM().get_id_root()).setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		tvDate.setOnClickListener(this);
		imageView.setOnClickListener(this);

		// Adapt layout to image dimensions
		new Handler().post(new Runnable(){
			@Override
			public void run()
			{
				// Now we have image bound
				Drawable d = imageView.getDrawable();
				float imgw = d.getIntrinsicWidth();
				float imgh = d.getIntrinsicHeight();
				float maxw = TheApp.getDisplayWidth() * 0.90f;
				float maxh = TheApp.getDisplayHeight() * 0.75f;
				float imgar = imgw / imgh;
				float bww, bwh;
				// The image is fitted into a box of 90% of the display width by 75% of its height.
				// For example, on a 1000x2000 display the box is 900x1500 with ratio 0.6. An
				// 800x400 image has ratio 2, which is wider, so it becomes 900x450.
				if(imgar > maxw / maxh)
				{ // It is wider, use whole display width
					bww = maxw;
					bwh = bww / imgar;
				}
				else
				{ // It's too high, use display height
					bwh = maxh;
					bww = bwh * imgar;
				}
				LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams((int)bww, (int)bwh);
				imageView.setLayoutParams(lyp);
			}});
	}

	/**
	 * Opens the viewer for a drawable resource with a title; no date is passed, so the date view
	 * is hidden.
	 */
	public static void show(Context ctx, String title, int imageResId)
	{
		Intent i = new Intent(ctx, ImageViewer.class);
		i.putExtra(IMAGE_RESID, imageResId);
		i.putExtra(TITLE, title);
		ctx.startActivity(i);
	}

	public static void show(Context ctx, String title, String date, String filename)
	{
		Intent i = new Intent(ctx, ImageViewer.class);
		i.putExtra(FILENAME, filename);
		i.putExtra(TITLE, title);
		i.putExtra(DATE, date);
		ctx.startActivity(i);
	}

	/**
	 * Opens the viewer for a file with no caption; the title, date and divider are all hidden.
	 */
	public static void show(Context ctx, String filename)
	{
		Intent i = new Intent(ctx, ImageViewer.class);
		i.putExtra(FILENAME, filename);
		ctx.startActivity(i);
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}
}
