/*
 * Builds a table of button cells described by a flat int array with four entries per button:
 * layout id, thumbnail drawable, title string and description visibility. init stores that array
 * in the constructor, and onFinishInflate uses it to wire each cell once the children are
 * inflated. Every cell reports clicks to this panel, which passes the clicked view to the
 * IOnPanelButtonClicked listener. The panel draws dashed dividers over its rows and columns, can
 * paint a centered background, and can widen itself to a share of the display width.
 */
package com.mitabex.ebookengine.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.MiscText;

public abstract class ButtonPanel extends TableLayout implements android.view.View.OnClickListener
{
	/**
	 * 	Shortages of line on left and right sides.
	 */
	private static final int DIVIDER_SHORTAGE = 10;
	
	/**
	 * onFinishInflate reads entries i to i+3 on each step, so the array length must be a multiple
	 * of this value.
	 */
	private static final int BUTTON_INFO_ITEMS_COUNT = 4;

	/**
	 * One dashed stroke paint, built in init, shared by every divider line that dispatchDraw
	 * draws.
	 */
	private Paint m_dividerPaint;
	/**
	 * Background drawable returned by the BackgroundLinearLayout helpers and handed back to them
	 * on each frame.
	 */
	private Drawable mMyBackground=null;
    /**
     * When true, onMeasure raises the measured width to at least 80% of the display width.
     */
    protected boolean isAutoSize=true; 
	/**
	 * 	<p>
	 * 	BUTTON_INFO[i][0]:	resource id of button<br>
	 * 	BUTTON_INFO[i][1]:	thumbnail of button<br>
	 * 	BUTTON_INFO[i][2]: 	title of button<br>
	 * 	BUTTON_INFO[i][3]:	button description visibility
	 * 	</p>
	 */
	private int[] m_buttonInfo;

	/**
	 * Stays null until setOnPanelButtonClickedListener is called; while null, onClick drops
	 * clicks.
	 */
	private IOnPanelButtonClicked m_clickedListener;

	public ButtonPanel(Context context, int[] buttonInfo, boolean isAutoSizeFlag)
	{
		super(context);
		init(context, buttonInfo,isAutoSizeFlag);
	}

	public ButtonPanel(Context context, AttributeSet attrs, int[] buttonInfo, boolean isAutoSizeFlag)
	{
		super(context, attrs);
		init(context, buttonInfo, isAutoSizeFlag);
	}

	/**
	 * Divider colour, stroke width and dash on/off lengths all come from resources; the dash phase
	 * is 0.
	 */
	private void init(Context context, int[] buttonInfo, boolean isAutoSizeFlag)
	{
		Resources resources = context.getResources();

		m_buttonInfo = buttonInfo;

		m_dividerPaint = new Paint();
		m_dividerPaint.setColor(getContext().getResources().getColor(TheApp.RM().get_color_main_color()));
		m_dividerPaint.setAntiAlias(true);
		m_dividerPaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.list_divline_width));
		m_dividerPaint.setStyle(Paint.Style.STROKE);
		m_dividerPaint.setPathEffect(new DashPathEffect(new float[] { resources.getDimensionPixelSize(R.dimen.list_divline_dash_on_size),
				resources.getDimensionPixelSize(R.dimen.list_divline_dash_off_size) }, 0));
		isAutoSize=isAutoSizeFlag;
	}

	@SuppressLint("WrongCall")
	public void onDraw (Canvas canvas){
		// With a centered background the helper paints it and super.onDraw is skipped.
		if (TheApp.RM().isCenteredBackground()){
	          mMyBackground = BackgroundLinearLayout.onDraw(this,canvas,mMyBackground,TheApp.RM().get_drawable_home_background());
		}
		else
		{
		    super.onDraw(canvas);
		}
	}
	public void draw (Canvas canvas){
		if (TheApp.RM().isCenteredBackground()){
	          // The background is painted before super.draw, so children and the dividers from
	          // dispatchDraw land on top of it.
	          mMyBackground = BackgroundLinearLayout.draw(this,canvas,mMyBackground,
	        		  TheApp.RM().get_drawable_home_background());
		}
		super.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isAutoSize){
			// Example: on a display 1080 px wide the minimum is 1080*80/100 = 864, so a measured
			// width of 700 becomes 864. Multiplying before dividing keeps the integer result from
			// truncating.
			int parentWidth=getMeasuredWidth();
			int parentHeight=getMeasuredHeight();
			// keep the panel at least 80% of the display width
			if (parentWidth<TheApp.getDisplayWidth()*80/100){
				int newWidth=TheApp.getDisplayWidth()*80/100;
				setMeasuredDimension(newWidth,parentHeight);
				// The width is also written into the layout params, so the parent's later measure
				// passes keep the wider size.
				ViewGroup.LayoutParams mLP = getLayoutParams();
				mLP.width=newWidth;
				setLayoutParams(mLP);
			}
		}
	}	
	public void setOnPanelButtonClickedListener(IOnPanelButtonClicked listener)
	{
		m_clickedListener = listener;
	}

	public void setTitle(int buttonId, String text)
	{
		View buttonLayout = findViewById(buttonId);
		TextView title = (TextView) buttonLayout.findViewById(TheApp.RM().get_id_title());
		title.setText(text);
	}

	/**
	 * 	Set description for button
	 * 
	 * 	@param buttonId
	 * 	@param description
	 */
	public void setDescription(int buttonId, String description)
	{
		// A non-empty text shows the text and hides the on/off image. A null or empty text hides
		// the whole description area. Unknown button ids are ignored.
		View buttonLayout = findViewById(buttonId);
		
		if (buttonLayout != null)
		{
			View descriptionView = buttonLayout.findViewById(TheApp.RM().get_id_description());
			TextView descriptionText = (TextView) buttonLayout.findViewById(TheApp.RM().get_id_description_text());
			ImageView onOffImage = (ImageView) buttonLayout.findViewById(TheApp.RM().get_id_description_onoff());
			
			if (MiscText.notNullOrEmpty(description))
			{
				descriptionView.setVisibility(View.VISIBLE);
				descriptionText.setVisibility(View.VISIBLE);
				onOffImage.setVisibility(View.GONE);
				descriptionText.setText(description);
			}
			else
			{
				descriptionView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 	Set description for button
	 * 
	 * 	@param buttonId
	 * 	@param isEnabled
	 */
	public void setDescription(int buttonId, boolean isEnabled)
	{
		// Shows only the on/off image and hides the description text.
		View buttonLayout = findViewById(buttonId);
		
		if (buttonLayout != null)
		{
			View descriptionView = buttonLayout.findViewById(TheApp.RM().get_id_description());
			TextView descriptionText = (TextView) buttonLayout.findViewById(TheApp.RM().get_id_description_text());
			ImageView onOffImage = (ImageView) buttonLayout.findViewById(TheApp.RM().get_id_description_onoff());

			descriptionView.setVisibility(View.VISIBLE);
			descriptionText.setVisibility(View.GONE);
			onOffImage.setVisibility(View.VISIBLE);
			if (isEnabled)
			{
				onOffImage.setImageDrawable(getResources().getDrawable(TheApp.RM().get_drawable_on()));
			}
			else
			{
				onOffImage.setImageDrawable(getResources().getDrawable(TheApp.RM().get_drawable_off()));
			}
		}
	}

	/**
	 * 	Set description for button
	 * 
	 * 	@param buttonId
	 * 	@param description
	 * 	@param isEnabled
	 */
	public void setDescription(int buttonId, String description, boolean isEnabled)
	{
		// Shows the text and the on/off image together.
		View buttonLayout = findViewById(buttonId);
		
		if (buttonLayout != null)
		{
			View descriptionView = buttonLayout.findViewById(TheApp.RM().get_id_description());
			TextView descriptionText = (TextView) buttonLayout.findViewById(TheApp.RM().get_id_description_text());
			ImageView onOffImage = (ImageView) buttonLayout.findViewById(TheApp.RM().get_id_description_onoff());

			descriptionView.setVisibility(View.VISIBLE);
			descriptionText.setVisibility(View.VISIBLE);
			onOffImage.setVisibility(View.VISIBLE);
			descriptionText.setText(description);
			if (isEnabled)
			{
				onOffImage.setImageDrawable(getResources().getDrawable(TheApp.RM().get_drawable_on()));
			}
			else
			{
				onOffImage.setImageDrawable(getResources().getDrawable(TheApp.RM().get_drawable_off()));
			}
		}
	}

	public void enableButton(int buttonId, boolean enable)
	{
		// Unknown ids are ignored.
		View buttonLayout = findViewById(buttonId);
		
		if (buttonLayout != null)
		{
			buttonLayout.setEnabled(enable);
		}
	}
	
	public void onClick(View view)
	{
		// view is the button layout that was registered in onFinishInflate, so its id tells which
		// button was pressed; the listener's boolean result is not used.
		if (m_clickedListener != null)
		{
			m_clickedListener.onPanelButtonClicked(view);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Example: an array of 8 ints describes two buttons, read at i = 0 and i = 4.
		for(int i=0; i<m_buttonInfo.length; i+=BUTTON_INFO_ITEMS_COUNT)
		{
			int buttonId = m_buttonInfo[i + 0];
			int thumbId = m_buttonInfo[i + 1];
			int titleId = m_buttonInfo[i + 2];
			// The fourth entry goes straight to setVisibility, so it must be one of the View
			// visibility constants.
			int description = m_buttonInfo[i + 3];

			// Passes the whole panel to FontManager on each pass of the loop.
			FontManager.fontToAllTextView(this);

			View buttonLayout = findViewById(buttonId);
			ImageView thumb = (ImageView) buttonLayout.findViewById(TheApp.RM().get_id_thumbnail());
			TextView title = (TextView) buttonLayout.findViewById(TheApp.RM().get_id_title());
			View descriptionView = buttonLayout.findViewById(TheApp.RM().get_id_description());

			buttonLayout.setOnClickListener(this);

			thumb.setImageResource(thumbId);
			title.setText(titleId);
			// A button layout may have no description view.
			if (descriptionView != null)
			{
				descriptionView.setVisibility(description);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are drawn first so the divider lines overlay them.
		super.dispatchDraw(canvas);

		int childCount = getChildCount();
		// columnCount grows as rows are visited, so for each row it is the largest cell count
		// among that row and the rows before it.
		int columnCount = 1;

		for (int id = 0; id < childCount; id++)
		{
			// Every direct child is cast to TableRow and every cell's params to
			// LinearLayout.LayoutParams.
			TableRow row = (TableRow) getChildAt(id);
			int cellCount = row.getChildCount();

			if (columnCount < cellCount)
			{
				columnCount = cellCount;
			}

			for (int index = 0; index < cellCount; index++)
			{
				View cell = row.getChildAt(index);
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) cell.getLayoutParams();
				int startX, startY;

				// Each row except the last gets a line along its bottom edge.
				if (id + 1 < childCount)
				{
					// Cell coordinates are relative to the row, so adding row.getLeft() moves them
					// into panel coordinates.
					startX = cell.getLeft() - lParams.leftMargin;
					startX += row.getLeft();
					startX += DIVIDER_SHORTAGE;
					startY = row.getBottom();
					canvas.drawLine(startX, startY, startX + cell.getWidth() + lParams.rightMargin + lParams.leftMargin - DIVIDER_SHORTAGE * 2, startY,
							m_dividerPaint);
				}

				// A vertical line runs the row's full height at the right edge of each cell,
				// except in the last column.
				if (index + 1 < columnCount)
				{
					startX = cell.getRight();
					startX += row.getLeft();
					startY = row.getTop();
					canvas.drawLine(startX, startY, startX, startY + row.getHeight(), m_dividerPaint);
				}
			}
		}
	}

	public interface IOnPanelButtonClicked
	{
		/**
		 * 	Invokes when user click button panel
		 * 
		 * 	@param view
		 */
		public boolean onPanelButtonClicked(View view);
	}
}
