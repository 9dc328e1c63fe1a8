/*
 * Extends the base e-book view for chapters of a branching book and for its closing verdict file.
 * For these files it adds one extra last page that holds only buttons: two answers leading to the
 * next chapters, a link to the verdict, or share and buy buttons on the verdict. load resolves the
 * tree node and prepares cached images. The page provider then renders the verdict pages and the
 * button page, and drawButtons records the button hit areas in mAnswerRect1/mAnswerRect2 for
 * onSingleTapUp to test. A rightward fling on the first page reopens the parent chapter.
 */
package com.mitabex.ebookengine.treebook.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.mitabex.ebookengine.BookViewSettings;
import com.mitabex.ebookengine.EBReader;
import com.mitabex.ebookengine.EBookView;
import com.mitabex.ebookengine.HistoryItem;
import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.curl.CurlPage;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.MoveProgressEvent;
import com.mitabex.ebookengine.eventbus.ShowOptionsMenuEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusFixedProgressEvent;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.treebook.TreeReader;
import com.mitabex.ebookengine.treebook.analytics.YandexAppMetrica;
import com.mitabex.ebookengine.treebook.iab.IABManager;
import com.mitabex.ebookengine.treebook.tree.Tree;
import com.mitabex.ebookengine.treebook.tree.TreeNode;
import com.mitabex.ebookengine.treebook.utils.StoreUtils;
import com.mitabex.ebookengine.treebook.utils.TextRect;
import com.mitabex.ebookengine.utils.AsyncEbrTask;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MemoryUtils;
import com.mitabex.ebookengine.utils.MiscText;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeBookView extends EBookView {
	private static final String LOG_TAG = "TreeBookView";

	/**
	 * Cached image files for the verdict background and stamp. initBitmaps and
	 * getVerdictBackground create them only when they are missing, so later runs reuse them.
	 */
	static private File sVerdictFile = new File(StoreUtils.getTreeImagesDir(), "verdict_bg.png");
	static private File sStampFile = new File(StoreUtils.getTreeImagesDir(), "verdict_stamp.png");

	/**
	 * Tree node whose file name matches the open book, or null for a book outside the tree; most
	 * overrides branch on this and on isVerdictFile.
	 */
	private TreeNode mNode;
	private File mBookFile;
	/**
	 * Hit areas of the buttons on the extra last page. drawButtons writes them each time that page
	 * is rendered or measured, and onSingleTapUp reads them.
	 */
	private Rect mAnswerRect1;
	private Rect mAnswerRect2;
	private GestureDetector mGestureDetector;
	/**
	 * Shared frame for every button; drawButton uses its left padding as the side margin.
	 */
	private Drawable mBookButton;

	public TreeBookView(Context context) {
		super(context);
		init();
	}

	public TreeBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TreeBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mBookButton = getContext().getResources().getDrawable(
				TheApp.RM().treebook_get_drawable_book_button());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector sees each event first. Its listener's handlers return false here, so events
		// normally still reach the base handler.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouch(v, event);
	}

	public TreeNode getTreeNode() {
		return mNode;
	}

	public File getBookFile() {
		return mBookFile;
	}

	@Override
	public void load(HistoryItem item, long paragraph, boolean startPage,
			String anchor) {
		this.mBookFile = new File(item.getFilename());

		m_pageAgent.setNightMode(getNightMode());
		// The lookup uses only the file name, so the directory part of the path does not matter.
		mNode = Tree.getInstance().findNodeByFilename(mBookFile.getName());

		// Must run before any page is rendered, because loadBitmap decodes the verdict background
		// and stamp from these files.
		initBitmaps(isVerdictFile());

		JSONObject properties = new JSONObject();
		try {
			if (mNode != null) {
				properties.put("file", mNode.getFilename());
			} else {
				// Books outside the tree are logged with the literal string "null".
				properties.put("file", "null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		YandexAppMetrica.event(YandexAppMetrica.Event.open_reader, properties);

		if (mNode != null && mNode.getParentNode() != null
				|| isVerdictFile()) {
			// Swiping right on the first page goes back to the parent chapter
			mGestureDetector = new GestureDetector(getContext(),
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
											   float velocityX, float velocityY) {
							int dx = (int) (e2.getX() - e1.getX());
							int dy = (int) (e2.getY() - e1.getY());
							// Example with a minimum display width of 1080: the fling must drift
							// under 108 px vertically and move over 216 px to the right. Leftward
							// flings have a negative dx and never qualify.
							if (getCurrentPage() == 0 && Math.abs(dy) < TheApp.getDisplayMinWidth() / 10
									&& dx > TheApp.getDisplayMinWidth() / 5) {
								TreeNode parent = null;
								if (mNode != null) {
									parent = mNode.getParentNode();
								} else if (isVerdictFile()) {
									parent = Tree.getInstance()
											.getParentOfVerdictFile(mBookFile);
								}
								if (parent != null) {
									if (m_reader != null) {
										EBReader reader = (EBReader) m_reader.get();
										if (reader != null) {
											EntityMan.launchTreeBook(
													reader,
													parent.getFile()
															.getAbsolutePath(),
													false, true);
											// Finishing this reader after launching the parent
											// leaves only the parent's reader open.
											reader.finish();
										}
									}
								}
							}
							// Returning false lets the touch continue to the base handler.
							return false;
						}
					});
		}
		TreeNode from = Tree.getInstance().getCurrentNode();
		super.load(item, paragraph, startPage, anchor);
		// The current tree node is set only after the superclass has loaded the book, which
		// clears it; the chapter read before stays the previous node.
		Tree.getInstance().setCurrentNode(from);
		Tree.getInstance().setCurrentNode(mNode);
	}

	@Override
	public long getParagraphToOpen() {
		// For tree chapters and the verdict the last page holds only buttons, so the position is
		// taken from the page before it, the last text page, plus one paragraph.
		if ((isVerdictFile() || mNode != null)
				&& getCurrentPage() == getPagesCount() - 1) {
			// The last page is the extra buttons page: open after the last text page
			long paragraph = m_book.getParagraphByPage(getPagesCount() - 2);
			// Example: with 5 text pages getPagesCount is 6, so on page 5 this returns the
			// paragraph of page 4 plus one.
			return paragraph + 1;
		} else {

			return super.getParagraphToOpen();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected PageProvider createPageProvider() {
		return new TreePageProvider();
	}

	/**
	 * Renders a placeholder for a zero-sized request, composited pages for the verdict and the
	 * button page for tree chapters; every other page comes from the base provider.
	 */
	protected class TreePageProvider extends PageProvider {
		@Override
		public void clear() {
			super.clear();
		}

		protected TreePageProvider() {
			super();
		}

		@Override
		public Bitmap loadBitmap(final CurlPage fromPage, int width, int height,
								 int index) {
			// A zero-sized request gets a 1x1 placeholder in the parchment colour. An
			// OutOfMemoryError from the canvas is caught, so a bitmap is still returned.
			if (width == 0 || height == 0) {
				Bitmap bitmap = Bitmap.createBitmap(1, 1,
						TheApp.getSafeBitmapConfig());
				try {
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(Color.rgb(233, 222, 198));
				} catch (OutOfMemoryError e) {
					//Print stack trace to logcat
					e.printStackTrace();
				}

				return bitmap;
			}

			if (isVerdictFile()) {
				Bitmap bitmap = Bitmap.createBitmap(width, height,
						TheApp.getSafeBitmapConfig());
				Canvas canvas = new Canvas(bitmap);

				// This matrix maps y to (y - 0.13h) / 0.87, the inverse of matrix2 below. After
				// compression the background drawn here lands exactly on bitmap2's own background.
				// With h = 1000, y = 500 maps to 425, and 0.87 * 425 + 130 gives 500 again.
				Matrix matrix1 = new Matrix();
				matrix1.preTranslate(0, -height * 0.13F);
				matrix1.postScale(1F, 1 / 0.87F);
				canvas.setMatrix(matrix1);

				DrawVerdictBackground(canvas, width, height);

				drawPage(bitmap, index);

				Bitmap bitmap2 = Bitmap.createBitmap(width, height,
						TheApp.getSafeBitmapConfig());
				Canvas canvas2 = new Canvas(bitmap2);
				DrawVerdictBackground(canvas2, width, height);

				// Squeezes the rendered page into the lower 87% of bitmap2, leaving a band of
				// 0.13h of plain background at the top. With h = 1000, row 0 lands at 130 and row
				// 1000 stays at 1000.
				Matrix matrix2 = new Matrix();
				matrix2.preScale(1F, 0.87F);
				matrix2.postTranslate(0, height * 0.13F);
				canvas2.save();
				canvas2.setMatrix(matrix2);
				canvas2.drawBitmap(bitmap, 0, 0, null);
				// The intermediate page bitmap is no longer needed once it has been drawn into
				// bitmap2.
				bitmap.recycle();
				canvas2.restore();

				// Decoded once and kept in a static field, so all views share it.
				if (mStamp == null) {
					mStamp = new BitmapDrawable(TheApp.getStaticApplicationContext()
							.getResources(), BitmapFactory
							.decodeFile(sStampFile.getAbsolutePath()));
				}
				// The stamp is a square of side width/2 inset width/10 from the bottom-right
				// corner. For 1000x1600 its bounds are 400,1000 to 900,1500.
				int leftOffset = width / 10;
				mStamp.setBounds(
						width / 2 - leftOffset,
						height - width / 2 - leftOffset,
						width - leftOffset,
						height - leftOffset
				);
				mStamp.draw(canvas2);

				if (index == getPageCount() - 1) {
					// Use the largest text size at which the buttons still fit
					for (int i = 2; i >= 0; --i) {
						int textSize = TreeBookStatusPanel.getFontSize(i);
						if (i == 0 || drawButtons(canvas2, textSize, width,
								height, false)) {
							drawButtons(canvas2, textSize, width, height, true);
							break;
						}
					}
				}

				return bitmap2;
			} else if (mNode == null) {
				// Ordinary books outside the tree use the base rendering.
				return super.loadBitmap(fromPage, width, height, index);
			}

			// The extra page that holds only buttons. Its background follows the same night-mode
			// and background rules as getBackgroundColor.
			if (index == getPageCount() - 1) {
				Bitmap bitmap = null;
				try {
					bitmap = Bitmap.createBitmap(width, height,
							TheApp.getSafeBitmapConfig());
					Canvas canvas = new Canvas(bitmap);
					if (getNightMode()) {
						canvas.drawColor(Color.BLACK);
					} else if (getBackgroundInReader()) {
						TheApp.DrawBackground(canvas, width, height);
					} else {
						canvas.drawColor(Color.WHITE);
					}

					// Same fitting loop as for the verdict, starting one index higher, at 3.
					for (int i = 3; i >= 0; --i) {
						int textSize = TreeBookStatusPanel.getFontSize(i);
						if (i == 0 || drawButtons(canvas, textSize, width,
								height, false)) {
							drawButtons(canvas, textSize, width, height, true);
							break;
						}
					}
				} catch (java.lang.OutOfMemoryError e) {
					// On OutOfMemoryError the page falls back to the 1x1 parchment placeholder
					// after a garbage-collection attempt.
					Log_debug.e(LOG_TAG, "loadBitmap OutOfMemoryError " + e.toString());
					MemoryUtils.gcAfterOOM();
					e.printStackTrace();
					bitmap = Bitmap.createBitmap(1, 1,
							TheApp.getSafeBitmapConfig());
					try {
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.rgb(233, 222, 198));
					} catch (OutOfMemoryError innerException) {
						innerException.printStackTrace();
					}
				}
				return bitmap;
			}

			return super.loadBitmap(fromPage, width, height, index);
		}
	}

	private static Drawable mStamp;

	public boolean isVerdictFile() {
		return Tree.getInstance().isVerdictFile(mBookFile);
	}

	@Override
	protected String getForceFontFilename() {
		// The verdict is set in a fixed font; null means the base view chooses the font.
		if (isVerdictFile()) {
			return "LetteraTrentadue";
		}
		return null;
	}

	/**
	 * Does nothing for non-verdict books. Example stamp size: with display widths 1080 and 1920 it
	 * is max(1080, 960) / 2 = 540 px square. It is fixed once the file exists.
	 */
	public static void initBitmaps(boolean isVerdictFile) {
		if (isVerdictFile) {
			if (!sVerdictFile.exists()) {
				TreeCanvas.createBgImage(TheApp.RM()
						.treebook_get_drawable_verdict_background(), sVerdictFile, false);
			}
			if (!sStampFile.exists()) {
				int size = Math.max(TheApp.getDisplayMinWidth(), TheApp.getDisplayMaxWidth() / 2) / 2;
				TreeCanvas.createImage(TheApp.RM()
						.treebook_get_drawable_stamp(), size, size, sStampFile, true);
			}
		}
	}

	static Drawable verdict_background = null;

	static public Drawable getVerdictBackground() {
		// Locking on the static file makes concurrent callers create the file and decode it once.
		// The drawable is shared, so its bounds are reset before each draw in
		// DrawVerdictBackground.
		synchronized (sVerdictFile) {
			if (!sVerdictFile.exists()) {
				TreeCanvas.createBgImage(TheApp.RM()
						.treebook_get_drawable_verdict_background(), sVerdictFile, false);
			}
			if (verdict_background == null) {
				verdict_background = new BitmapDrawable(TheApp.getStaticApplicationContext()
						.getResources(), BitmapFactory
						.decodeFile(sVerdictFile.getAbsolutePath()));
			}
			return verdict_background;
		}
	}

	private void DrawVerdictBackground(Canvas canvas, int width, int height) {
		Drawable d = getVerdictBackground();
		d.setBounds(0, 0, width, height);
		d.draw(canvas);
	}

	/**
	 * Lays out the buttons for the current file and returns whether the lowest one ends above the
	 * page bottom. With doDraw false nothing is painted, but the answer rectangles are still
	 * updated. This branch needs mNode when the file is not the verdict, which loadBitmap
	 * guarantees.
	 */
	private boolean drawButtons(Canvas canvas, int textSize, int width,
								int height, boolean doDraw) {
		Paint paintText = new Paint();
		paintText.setColor(Color.BLACK);
		paintText.setTextSize(textSize);

		Paint paintButtonText = new Paint();
		paintButtonText.setColor(getContext().getResources().getColor(TheApp.RM()
				.treebook_get_color_dialog_button_text_color()));
		paintButtonText.setTextSize(textSize);

		if (isVerdictFile()) {
			if (IABManager.getInstance().getUnboughtChaptersCount() > 0) {
				// The share button starts textSize below the top band left by the verdict
				// compression. For example, with h = 1600 and textSize 40 it starts at y = 248.
				mAnswerRect1 = drawButton(
						canvas,
						width,
						height,
						(int) (height - 0.87F * height + textSize),
						mBookButton,
						getContext().getResources().getDrawable(TheApp.RM()
								.treebook_get_drawable_cover_thumbnail()),
						paintText,
						paintButtonText,
						getContext().getString(
								TheApp.RM().treebook_get_string_share_verdict_msg_text()),
						getContext().getString(
								TheApp.RM()
										.treebook_get_string_share_verdict_button_text()),
						textSize, false, doDraw);

				String price = IABManager.getInstance().getPrice(null);
				String buyPrompt;
				// Without a known price a generic buy prompt is shown; otherwise the price is
				// formatted into the message.
				if (price == null) {
					buyPrompt = getContext().getString(
							TheApp.RM().treebook_get_string_verdict_buy_text()
					);
				} else {
					buyPrompt = getContext().getString(
							TheApp.RM().treebook_get_string_verdict_buy_by_text(),
							price
					);
				}

				mAnswerRect2 = drawButton(
						canvas,
						width,
						height,
						mAnswerRect1.bottom + textSize,
						mBookButton,
						getContext().getResources().getDrawable(TheApp.RM()
								.treebook_get_drawable_cover_thumbnail()),
						paintText,
						paintButtonText,
						buyPrompt,
						getContext().getString(
								TheApp.RM().treebook_get_string_button_text_buy()),
						textSize, true, doDraw);
				return mAnswerRect2.bottom < height;
			} else {
				mAnswerRect1 = drawButton(
						canvas,
						width,
						height,
						-1,
						mBookButton,
						getContext().getResources().getDrawable(TheApp.RM()
								.treebook_get_drawable_cover_thumbnail()),
						paintText,
						paintButtonText,
						getContext()
								.getString(
										TheApp.RM()
												.treebook_get_string_share_verdict_msg_text()),
						getContext()
								.getString(
										TheApp.RM()
												.treebook_get_string_share_verdict_button_text()),
						textSize, true, doDraw);
				// Cleared so that a tap cannot hit a buy area left from an earlier layout.
				mAnswerRect2 = null;
				return mAnswerRect1.bottom < height;
			}

		} else if (mNode.getAnswerCount() == 2) {
			TreeNode.Answer answer1 = mNode.getAnswer(0);
			TreeNode.Answer answer2 = mNode.getAnswer(1);
			// The heading is laid out within the top half. The first answer starts at its bottom
			// and the second starts textSize lower.
			TextRect TextRect1 = new TextRect(
					"Выбор следующей фразы:", new Rect(textSize, textSize, width
					- textSize, height / 2), textSize, paintText);
			if (doDraw) {
				TextRect1.draw(canvas);
			}

			mAnswerRect1 = drawButton(
					canvas,
					width,
					height,
					TextRect1.getRect().bottom,
					mBookButton,
					getContext().getResources().getDrawable(TheApp.RM()
							.treebook_get_drawable_cover_thumbnail()),
					paintText,
					paintButtonText,
					answer1.getText(),
					getContext().getString(
							TheApp.RM().treebook_get_string_button_text_1()),
					textSize, false, doDraw);
			mAnswerRect2 = drawButton(
					canvas,
					width,
					height,
					mAnswerRect1.bottom + textSize,
					mBookButton,
					getContext().getResources().getDrawable(TheApp.RM()
							.treebook_get_drawable_cover_thumbnail()),
					paintText,
					paintButtonText,
					answer2.getText(),
					getContext().getString(
							TheApp.RM().treebook_get_string_button_text_2()),
					textSize, true, doDraw);
			return mAnswerRect2.bottom < height;
		} else if (mNode.getAnswerCount() == 0) {
			mAnswerRect1 = drawButton(
					canvas,
					width,
					height,
					-1,
					mBookButton,
					getContext().getResources().getDrawable(TheApp.RM()
							.treebook_get_drawable_freud_thumbnail()),
					paintText,
					paintButtonText,
					getContext().getString(
							TheApp.RM().treebook_get_string_to_verdict_msg_text()),
					getContext().getString(
							TheApp.RM()
									.treebook_get_string_to_verdict_button_text()), textSize,
					true, doDraw);
			return mAnswerRect1.bottom < height;
		}
		// Other answer counts draw nothing, report a fit and leave the rectangles as they were.
		return true;
	}

	/**
	 * Lays everything out from y = 0, then shifts the results by yOffset, or centres them when
	 * yOffset is -1. Returns the outer button rectangle even when doDraw is false, so callers can
	 * measure.
	 */
	private static Rect drawButton(Canvas canvas, int width, int height,
								   int yOffset, Drawable button, Drawable thumb, Paint paintText,
								   Paint buttonTextPaint, String text, String buttonText, int textSize,
								   boolean buttonOnRight, boolean doDraw) {
		Rect rect = new Rect();
		button.getPadding(rect);

		Paint paintDelim = new Paint();
		paintDelim.setColor(Color.GRAY);

		int marginSide = rect.left;
		Rect drawRect = new Rect(marginSide, 0, width - marginSide, height);

		// Example: width 1080 and margin 20 leave 1000, split into 666 px for text and 333 px for
		// the thumbnail.
		int textSideSize = (width - marginSide * 4) * 2 / 3;
		int imgSideSize = (width - marginSide * 4) * 1 / 3;

		TextRect TextRect1 = new TextRect(text, new Rect(marginSide * 2,
				0, marginSide * 2 + textSideSize, height), textSize,
				paintText, Paint.Align.LEFT);
		// Adds textSize of space above the message and again below it.
		TextRect1.getRect().offset(0, textSize);
		TextRect1.getRect().bottom += textSize;

		drawRect.bottom = Math.max(TextRect1.getRect().bottom, width / 3);

		// The caption sits under the message, aligned to the side away from the thumbnail.
		TextRect buttonTextRect = new TextRect(buttonText, new Rect(
				marginSide * 2, TextRect1.getRect().bottom, marginSide * 2
				+ textSideSize, height), textSize, buttonTextPaint,
				buttonOnRight ? Paint.Align.LEFT : Paint.Align.RIGHT);

		// The button ends one margin below the caption.
		drawRect.bottom = buttonTextRect.getRect().bottom + marginSide;

		if (yOffset == -1) {
			// Center the button vertically
			drawRect.offset(0, -drawRect.height() / 2 + height / 2);
			TextRect1.getRect().offset(0, -drawRect.height() / 2 + height / 2);
			buttonTextRect.getRect().offset(
					0,
					-drawRect.height() / 2 + height / 2);
		} else {
			drawRect.offset(0, yOffset);
			TextRect1.getRect().offset(0, yOffset);
			buttonTextRect.getRect().offset(0, yOffset);
		}

		if (doDraw) {
			button.setBounds(drawRect);
			button.draw(canvas);

			// Grey divider between the message and the caption.
			canvas.drawLine(drawRect.left + marginSide,
					TextRect1.getRect().bottom, drawRect.right - marginSide,
					TextRect1.getRect().bottom, paintDelim);

			Rect thumbRect = null;
			if (buttonOnRight) {
				thumbRect = new Rect(TextRect1.getRect().right, drawRect.top
						+ marginSide, drawRect.right - marginSide,
						drawRect.bottom - marginSide);

				// The width follows the thumbnail's aspect ratio, capped at the image column. For
				// example, at a height of 300 a 200x300 image gets 200, while a 600x300 image
				// would get 600 and is cut to imgSideSize.
				int thumbWidth = thumbRect.height() * thumb.getIntrinsicWidth()
						/ thumb.getIntrinsicHeight();
				if (thumbWidth > imgSideSize) {
					thumbWidth = imgSideSize;
				}
				thumbRect.left = thumbRect.right - thumbWidth;
			} else {
				thumbRect = new Rect(drawRect.left + marginSide, drawRect.top
						+ marginSide, drawRect.left + marginSide + imgSideSize,
						drawRect.bottom - marginSide);

				int thumbWidth = thumbRect.height() * thumb.getIntrinsicWidth()
						/ thumb.getIntrinsicHeight();
				if (thumbWidth > imgSideSize) {
					thumbWidth = imgSideSize;
				}
				thumbRect.right = thumbRect.left + thumbWidth;
			}

			// With the thumbnail on the left, the message moves right past it, centred in the
			// leftover column space, and the caption moves by the whole column width.
			if (!buttonOnRight) {
				TextRect1.getRect().offset(
						thumbRect.width() + (imgSideSize - thumbRect.width())
								/ 2, 0);
				buttonTextRect.getRect().offset(imgSideSize, 0);
			}

			TextRect1.draw(canvas);
			buttonTextRect.draw(canvas);

			thumb.setBounds(thumbRect);
			thumb.draw(canvas);
		}
		return drawRect;
	}

	@Override
	public void setFont(int dir) {
		// Instead of repaginating in place, the book is reopened at the current reading position
		// in a new reader and this one is finished.
		HistoryItem startingHistoryItem = m_book.cloneStartingHistoryItem();
		BookViewSettings ebrSettings = new BookViewSettings();
		ebrSettings.setFontSize(dir);
		EntityMan.launchTreeBook(m_reader.get(),
				startingHistoryItem, getParagraphToOpen());
		m_reader.get().finish();
	}

	@Override
	protected int getPagesCount() {
		if (isVerdictFile() || mNode != null) {
			// The extra button page is counted after the text pages for tree chapters and the
			// verdict.
			return super.getPagesCount() + 1;
		}
		return super.getPagesCount();
	}

	@Override
	public boolean onSingleTapUp(int page, int x, int y, Runnable beforeCommand) {
		// Only taps on the extra last page get special handling here.
		if (page == getPagesCount() - 1) {
			if (isVerdictFile()) {
				if (mAnswerRect1 != null && mAnswerRect1.contains(x, y)) {
					AsyncEbrTask<String, Void, String> task = new AsyncEbrTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							String filepath = params[0];
							File in = new File(filepath);
							// For a path ending in .fb2 its parent is used as the input to unpack.
							if (filepath.endsWith(".fb2")) {
								in = in.getParentFile();
							}

							File tmpDir = new File(TheApp.getInstance()
									.getCacheDir(), "tmp_fb2");
							// The temporary folder is emptied first, so files left from an earlier
							// share are not picked up.
							tmpDir.mkdirs();
							File[] oldFiles = tmpDir.listFiles();
							if (oldFiles != null) {
								for (File old : oldFiles) {
									old.delete();
								}
							}

							try {
								DirectoryCoordinator.unpackZip(in,
										tmpDir.getAbsolutePath(), null);
							} catch (IOException e) {
								e.printStackTrace();
								return null;
							}

							String tmpFiles[] = tmpDir.list();
							if (tmpFiles == null || tmpFiles.length == 0) {
								return null;
							}

							// Only the first listed entry is read and turned into plain text.
							File tmp = new File(tmpDir, tmpFiles[0]);
							if (tmp.exists()) {
								try {
									String fb2 = MiscText.FileToString(tmp);
									return fb2ToString(fb2);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return null;
								} catch (IOException e) {
									e.printStackTrace();
									return null;
								}
							} else {
								return null;
							}
						}

						@Override
						protected void onPostExecute(String result) {
							// The reader may have closed while the task ran; then nothing is
							// shared.
							if (result == null || m_reader == null || m_reader.get() == null) {
								return;
							}

							Intent email = new Intent(Intent.ACTION_SEND);
							email.setType("text/plain");
							email.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));

							// When the tree has a web link for this verdict, a titled link line is
							// appended to the shared text.
							String URL = Tree.getInstance().getVerdictUrl(mBookFile.getName());
							if (URL != null) {
								result = result
										+ "\n"
										+ getContext()
										.getString(TheApp.RM().treebook_get_string_share_http_title())
										+ "\n" + URL;
							}

							email.putExtra(Intent.EXTRA_TEXT, result);
							// A new-task flag is added to the share intent before the chooser is
							// started.
							email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								m_reader.get().startActivity(
										Intent.createChooser(
												email,
												getContext()
														.getString(
																TheApp.RM()
																		.treebook_get_string_share_title())));

								// The share event is recorded only after the chooser has started.
								YandexAppMetrica
										.event(YandexAppMetrica.Event.share_verdict);

							} catch (ActivityNotFoundException ex) {
								Toast.makeText(
										getContext(),
										"There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					// The book path becomes params[0] of doInBackground.
					task.FileworkLongExecute(mBookFile.getAbsolutePath());

				} else if (mAnswerRect2 != null
						&& mAnswerRect2.contains(x, y)) {
					// A successful purchase leaves the book; a failure shows a message and the
					// verdict stays open.
					IABManager
							.getInstance(new IABManager.AnswerListener() {
								@Override
								public void onPurchase(IABManager manager, String sku,
													   boolean success) {
									YandexAppMetrica.eventBuy(success, manager, sku);
									if (success) {
										exitBook();
									} else {
										Toast.makeText(getContext(), TheApp.RM().treebook_get_string_purchase_failed(), Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onUpdate(IABManager manager) {
								}
							})
							.buy(getContext(), IABManager.getSku(null));
				}
				// The verdict page takes every tap, misses included, so the base tap handling
				// never runs there.
				return true;

			} else if (mNode != null && mNode.getAnswerCount() == 2) {
				if (mAnswerRect1 != null && mAnswerRect1.contains(x, y)) {
					TreeNode.Answer answer = mNode.getAnswer(0);
					// The current book is left before the chosen chapter is launched.
					exitBook();
					YandexAppMetrica
							.event(YandexAppMetrica.Event.goto_next_chapter);
					EntityMan.launchTreeBook(
							(Activity) getContext(),
							Tree.getBooksDir(answer.getFile()).getAbsolutePath(),
							true, false);
					return true;

				} else if (mAnswerRect2 != null
						&& mAnswerRect2.contains(x, y)) {
					TreeNode.Answer answer = mNode.getAnswer(1);
					exitBook();
					YandexAppMetrica
							.event(YandexAppMetrica.Event.goto_next_chapter);
					EntityMan.launchTreeBook(
							(Activity) getContext(),
							Tree.getBooksDir(answer.getFile()).getAbsolutePath(),
							true, false);
					return true;
				}
			} else if (mNode != null && mNode.getAnswerCount() == 0
					&& mNode.getVerdictFile() != null) {
				if (mAnswerRect1 != null && mAnswerRect1.contains(x, y)) {
					exitBook();
					YandexAppMetrica
							.event(YandexAppMetrica.Event.goto_verdict);
					VerdictCoverActivity.launchTreeBook((Activity) getContext(),
							mNode.getVerdictFile().getAbsolutePath());
					return true;
				}
			}
		}
		// Misses on chapter button pages and taps on any other page go to the base handler.
		return super.onSingleTapUp(page, x, y, beforeCommand);
	}

	private String fb2ToString(String fb2) {
		// Keeps the text from <body> up to just before </body>, when these are present, then
		// strips the markup. For example, "<a/><body><p>Hi</p></body>" is cut to
		// "<body><p>Hi</p>", which becomes text containing Hi.
		int start = fb2.indexOf("<body>");
		if (start != -1) {
			fb2 = fb2.substring(start);
		}
		int end = fb2.indexOf("</body>");
		if (end != -1) {
			fb2 = fb2.substring(0, end);
		}
		return Html.fromHtml(fb2).toString();
	}

	@Override
	public void onLongPress(int x, int y, int x2) {
		// do nothing
	}

	private boolean isBigBukvica() {
		// True from 57 px upward, since 56 * 3 = 168 and 57 * 3 = 171. For example, a setting of
		// 20 at density 3 gives 60 px, so the big variant is used.
		return getFontSize() * 3 > 170;
	}

	private int getFontSize() {
		// Converts the setting into pixels with the screen density and truncates the result.
		int fontSize = (int) (new BookViewSettings().getFontSize() * TheApp.getContext().getResources().getDisplayMetrics().density);
		return fontSize;
	}

	@Override
	protected void statusPanelBackgroundUpdate() {
		if (statusPanel == null) {
			return;
		}
		// Restarts the status bar timer before the panel is refreshed.
		if (mOnTouchListener != null) {
			mOnTouchListener.OnStartStatusBarTimer();
		}
		updateStatusPanel();
	}

	@Override
	protected void updateStatusPanel() {
		if (m_book != null) {
			try {
				UpdateStatusProgressEvent txStatus = new UpdateStatusProgressEvent(m_book.getBookFilename());
				BusProvider.post(txStatus);
				// The title is read back from the event after posting it. A node name, when
				// present, replaces it.
				String authorAndTitle = txStatus.getTitle();
				String title = (mNode != null && mNode.getName() != null) ? mNode
						.getName() : authorAndTitle;
				BusProvider.post(new UpdateStatusFixedProgressEvent(title, getCurrentPage(), getPagesCount()));

			} catch (java.lang.NullPointerException e) {
				// On a NullPointerException nothing more is done if the reader is gone; otherwise
				// the book is closed.
				if (m_reader.get() == null) {
					return;
				} else {
					exitBook();
				}
			}
		}
	}

	@Override
	public boolean getBackgroundInReader() {
		// The verdict and books outside the tree always use the background image.
		if (isVerdictFile() || mNode == null) {
			return true;
		}
		return super.getBackgroundInReader();
	}

	@Override
	public boolean getNightMode() {
		// The verdict is always shown in day mode.
		if (isVerdictFile()) {
			return false;
		}
		return super.getNightMode();
	}

	@Override
	protected String getBukvicaAssetName() {
		// Picks the drop-cap image by node type and size. For example, type "a" at a big font
		// gives "bukvica_treebook_a_big.png".
		if (mNode == null) {
			if (isBigBukvica()) {
				return "bukvica_big.png";
			}
			return "bukvica.png";
		}
		String type = mNode.getType();
		// The literal string "null" counts as no type.
		if (type == null || type.equals("null")) {
			if (isBigBukvica()) {
				return "bukvica_treebook_big.png";
			}
			return "bukvica_treebook.png";
		}
		if (isBigBukvica()) {
			return "bukvica_treebook_" + type + "_big.png";
		}
		return "bukvica_treebook_" + type + ".png";
	}

	@Override
	protected String getBukvicaNightAssetName() {
		// Same naming scheme with a night part added.
		if (mNode == null) {
			if (isBigBukvica()) {
				return "bukvica_night_big.png";
			}
			return "bukvica_night.png";
		}
		String type = mNode.getType();
		if (type == null || type.equals("null")) {
			if (isBigBukvica()) {
				return "bukvica_treebook_night_big.png";
			}
			return "bukvica_treebook_night.png";
		}
		if (isBigBukvica()) {
			return "bukvica_treebook_" + type + "_night_big.png";
		}
		return "bukvica_treebook_" + type + "_night.png";
	}

	@Override
	protected void onParsingFinished() {
		super.onParsingFinished();
		// The owning reader is cast to TreeReader and notified after the base handling.
		if (m_reader != null && m_reader.get() != null) {
			((TreeReader) m_reader.get()).onParsingFinished();
		}
	}

	@Override
	protected int getBackgroundColor() {
		// The checks run in order: verdict, night mode, background switched off, node colour, then
		// white.
		if (isVerdictFile()) {
			return super.getBackgroundColor();
		}
		if (getNightMode()) {
			return Color.BLACK;
		}
		if (!getBackgroundInReader()) {
			return Color.WHITE;
		}
		if (mNode != null) {
			return mNode.getColor();
		}
		return Color.WHITE;
	}

	/**
	 * The look reported after a toggle or query.
	 */
	public enum BackgroundType {
		PINK, BLUE, WHITE, BLACK
	}

	public BackgroundType toggleBackground(boolean doToggle) {
		boolean backgoundInSettings = getBackgroundInReader();
		boolean nightMode = getNightMode();
		if (doToggle) {
			// For a coloured node the cycle runs PINK (background on, day), then WHITE (background
			// off), then BLACK (night), and from night both settings flip.
			if (mNode != null
					&& mNode.getColorType() != TreeNode.ColorType.NONE) {
				if (backgoundInSettings && !nightMode) {
					m_book.setBackgroundInReader(!backgoundInSettings);
					statusPanelBackgroundUpdate();
					updatePages();
					requestRender();
					return BackgroundType.WHITE;
				} else if (!nightMode) {
					m_book.setNightMode(!nightMode);
					updateNightMode();
					updatePages();
					requestRender();
					return BackgroundType.BLACK;
				} else {
					m_book.setBackgroundInReader(!backgoundInSettings);
					m_book.setNightMode(!nightMode);
					statusPanelBackgroundUpdate();
					updateNightMode();
					updatePages();
					requestRender();
					return BackgroundType.PINK;
				}
			} else {
				// Without a node colour the background stays on and only night mode toggles: day
				// gives BLACK and night gives PINK.
				m_book.setBackgroundInReader(true);
				if (!nightMode) {
					m_book.setNightMode(!nightMode);
					statusPanelBackgroundUpdate();
					updateNightMode();
					updatePages();
					requestRender();
					return BackgroundType.BLACK;
				} else {
					m_book.setNightMode(!nightMode);
					statusPanelBackgroundUpdate();
					updateNightMode();
					updatePages();
					requestRender();
					return BackgroundType.PINK;
				}
			}
		} else {
			// With doToggle false nothing changes and the current look is only reported. PINK
			// needs a node, the background on and day mode.
			if (backgoundInSettings && !nightMode && mNode != null) {
				return BackgroundType.PINK;
			} else if (nightMode) {
				return BackgroundType.BLACK;
			}
			return BackgroundType.WHITE;
		}
	}

	@Override
	@Produce
	public UpdateStatusProgressEvent produceUpdateStatusProgressEvent() {
		return super.produceUpdateStatusProgressEvent();
	}

	@Override
	@Subscribe
	public void onMetaInfoQueueState(MetaInfoQueueStateEvent o) {
		super.onMetaInfoQueueState(o);
	}

	@Override
	@Subscribe
	public void onMoveProgressEvent(MoveProgressEvent event) {
		super.onMoveProgressEvent(event);
	}

	@Override
	@Subscribe
	public void onShowOptionsMenu(ShowOptionsMenuEvent event) {
		// Dummy.
	}

	@Override
	protected boolean isForwardZone(PointF point, RectF rectface) {
		// Taps in the right zone turn forward and taps in the left zone turn back.
		return isRightZone(point, rectface);
	}

	@Override
	protected boolean isBackwardZone(PointF point, RectF rectface) {
		return isLeftZone(point, rectface);
	}

}
