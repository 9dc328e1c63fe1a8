/*
 * A category list whose rows show a title, an icon chosen by position, an optional comment button
 * and an unread counter. The comment button opens a message dialog with the category's HTML
 * comment. A single tap hides the row's counter and passes the row's position to the inherited
 * item-click listener. Rows carry their position as a tag, and that tag is what links a view back
 * to the keeper's data.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfo;

public class Top10x10CategoryListView extends BookCategoryListView
{ 
	@SuppressWarnings("unused")
	private static final String LOG_TAG = Top10x10CategoryListView.class.getSimpleName();
	/**
	 * Initialised when the class loads, so TheApp.RM() must already be usable by then.
	 */
	private static final int[] iconRes = new int[]{
		TheApp.RM().get_drawable_top10x10_cat0(),TheApp.RM().get_drawable_top10x10_cat1(),TheApp.RM().get_drawable_top10x10_cat2(),
		TheApp.RM().get_drawable_top10x10_cat3(),TheApp.RM().get_drawable_top10x10_cat4(),TheApp.RM().get_drawable_top10x10_cat5(),
		TheApp.RM().get_drawable_top10x10_cat6(),TheApp.RM().get_drawable_top10x10_cat7(),TheApp.RM().get_drawable_top10x10_cat8(),
		TheApp.RM().get_drawable_top10x10_cat9()};
		private static int iconDef=TheApp.RM().get_drawable_top10x10_category_icon();

		public Top10x10CategoryListView(Context context) 
		{
			super(context);
		}
		
		public Top10x10CategoryListView(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
		}

		/**
		 * One listener is shared by all comment buttons; each button's tag holds its row position,
		 * set in getViewFor.
		 */
		View.OnClickListener comentListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int position=(Integer)v.getTag();
				// The comment is decoded twice. The first pass turns entities into markup text, so
				// "&lt;b&gt;x&lt;/b&gt;" becomes "<b>x</b>", and the second pass renders that as
				// bold x.
				Message.ShowMessage(getContext(), keeper.getCategory(position).getTitle(), Html.fromHtml(Html.fromHtml(keeper.getCategory(position).getComment()).toString()), null);
			}
		};

		@Override
		protected View getViewFor(int position, View convertView, ViewGroup parent)
		{
			BookInfo category = (BookInfo) keeper.getCategoryIDByIndex(position);
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// если этой строки для массива не было, будут проблемы
			// с неправильным взаимодействием полей в одной строке и соответствующих данных в другой
			convertView	= li.inflate(TheApp.RM().get_layout_top10x10_category_listrow_layout(), null);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// A fixed height from the dimension resource replaces the WRAP_CONTENT height.
			param.height = (int)this.getResources().getDimension(R.dimen.livejournal_row_height);
			convertView.setLayoutParams(param);
			
			TextView text1 = (TextView) convertView.findViewById(TheApp.RM().get_id_top10x10CategoryTitle());
			text1.setTypeface(typeface);
			text1.setText(category.getTitle());
			
			ImageView icon= (ImageView) convertView.findViewById(TheApp.RM().get_id_imgCategory());
			// Positions 0 to 9 each have their own icon; position 3 gets the cat3 drawable, and
			// position 10 onward all get the default icon.
			if(position<10)
				icon.setImageResource(iconRes[position]);
			else
				icon.setImageResource(iconDef);
			ImageView imgComment=(ImageView)convertView.findViewById(TheApp.RM().get_id_imgComment());
			String comment=keeper.getCategory(position).getComment();
			// A null or empty comment hides the button, so no listener is attached for it.
			if(comment==null||comment.length()==0)
			{
				imgComment.setVisibility(View.GONE);
			}
			else
			{
				imgComment.setTag(position);
				imgComment.setOnClickListener(comentListener);
				imgComment.setVisibility(View.VISIBLE);
			}
			int nUnread=category.getCategoryCounter();
			// The counter is filled in only when positive; since every row is inflated fresh, a
			// zero count leaves the layout's own visibility.
			if(nUnread>0)
			{
				TextView text2 = (TextView) convertView.findViewById(TheApp.RM().get_id_CategoryCounter());
				text2.setVisibility(View.VISIBLE);
				text2.setTypeface(typeface);
				text2.setText(""+nUnread);
			}
			// onSingleTapUp reads this tag; a touched view without a tag is ignored there.
			convertView.setTag(position);
			return convertView;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if(getTouchedView()!=null&&getTouchedView().getTag()!=null)
			{
				// The counter is hidden at once on tap, before the listener runs. The position is
				// passed as both position and id, with a null parent.
				View v=(View)getTouchedView().findViewById(TheApp.RM().get_id_CategoryCounter());
				if(v!=null)
					v.setVisibility(View.GONE);
				if (mOnItemClickListener != null) 
				{
					int position=(Integer)getTouchedView().getTag();
					mOnItemClickListener.onItemClick(null,getTouchedView(), position, position);
				}
			}
			// The tap is reported as handled even when no row or listener was found.
			return true;
		}
}
