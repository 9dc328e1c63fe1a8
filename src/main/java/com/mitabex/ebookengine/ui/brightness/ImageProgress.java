/*
 * Draws a round gauge on top of the image. A white disc, with a radius of the percent times half
 * the smaller side, is edged by three gray bands, each 5 px wide, over a black disc of full
 * radius. setPercent stores the value and invalidates the view so onDraw repaints it.
 */
package com.mitabex.ebookengine.ui.brightness;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageProgress extends ImageView {

  private float mPercent;
  private Paint mPaintBlack;
  private Paint mPaintGray2;
  private Paint mPaintGray1;
  private Paint mPaintGray0;
  private Paint mPaintWhite;

  private static final int GRADING_WIDTH = 5;
  public ImageProgress(Context context) {
    super(context, null);
    init(context, null);
  }

  public ImageProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    mPaintBlack = new Paint();
    mPaintBlack.setColor(Color.BLACK);

    mPaintWhite = new Paint();
    mPaintWhite.setColor(Color.WHITE);
    mPaintWhite.setAntiAlias(true);

    mPaintGray2 = new Paint();
    mPaintGray2.setColor(Color.rgb(64, 64, 64));
    mPaintGray2.setAntiAlias(true);

    mPaintGray1 = new Paint();
    mPaintGray1.setColor(Color.rgb(128, 128, 128));
    mPaintGray1.setAntiAlias(true);

    mPaintGray0 = new Paint();
    mPaintGray0.setColor(Color.rgb(192, 192, 192));
    mPaintGray0.setAntiAlias(true);
  }

  public void setPercent(float percent) {
    this.mPercent = percent;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);

    int R = (int) ((Math.min(getWidth(), getHeight())) / 2 * 1);
    // Half the smaller side is taken as an integer before scaling, e.g. a 200x300 view at 0.5
    // gives R 100 and r 50.
    int r = (int) ((Math.min(getWidth(), getHeight())) / 2 * 1 * mPercent);

    // Gray rings around the white circle, each clipped to the outer radius
    int G0 = Math.min(r + GRADING_WIDTH, R);
    int G1 = Math.min(G0 + GRADING_WIDTH, R);
    int G2 = Math.min(G1 + GRADING_WIDTH, R);

    // Circles are drawn largest first so each smaller one paints over the centre; with r 50 the
    // bands end at 55, 60 and 65, and near full, e.g. r 98, they clamp to 100 so the outer two
    // vanish.
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, R, mPaintBlack);
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, G2, mPaintGray2);
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, G1, mPaintGray1);
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, G0, mPaintGray0);
    canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, mPaintWhite);

  }
}
