/*
 * Lets a vertical drag on the left quarter of a view change brightness on a 0.2 to 2 scale.
 * onTouchBrightness turns touch events into that value, and setBrightness applies it to the window
 * brightness when above 1, or to a black overlay view when at or below 1, while
 * BrightnessIndicator shows it during the drag. The constructor records the system auto-brightness
 * mode and the window brightness so resetBrightness can restore them. Subclasses supply
 * cancelLongTouch, which is called once a drag becomes a brightness gesture.
 */
package com.mitabex.ebookengine.ui.brightness;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public abstract class BrightnessCoordinator {

  /**
   * Called once a drag is recognised as vertical, so the subclass can stop its own long-press
   * handling.
   */
  public abstract void cancelLongTouch();
  //MINIMAL MOVE FOR START CHANGE BRIGHTNESS
  private int MINIMAL_MOVE = 7;
  //BRIGHNTESS STATE
  private boolean mIsBrightnessAvtoBefore = false;
  private float mBrightnessValueBefore;
  /**
   * Current level on the 0.2 to 2 scale; null until the first brightness drag, and while null
   * setBrightness does nothing.
   */
  private Float mBrightnessValue = null;


  private View mAdditionalBrightnessView;
  private long mTime = 0;
  private BrightnessIndicator indicator;
  //TOUCH BRIGHTNESS STATE
  private PointF mStartTouchBrightness = null;
  private boolean mIsTouchBrightness = false;
  private Float mStartTouchBrightnessValue = null;

  public BrightnessCoordinator(Activity activity, View parent, View additionalBrightnessView) {
    ViewConfiguration vc = ViewConfiguration.get(activity);
    // Replaces the default of 7 with twice the platform touch slop, so small finger jitter does
    // not start a gesture.
    MINIMAL_MOVE = vc.getScaledTouchSlop()*2;

    try {
      if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        mIsBrightnessAvtoBefore = true;
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
    }

    mAdditionalBrightnessView = additionalBrightnessView;
    indicator = BrightnessIndicator.create(parent);
    // Window brightness before any change; a negative value means the window follows the system
    // setting.
    mBrightnessValueBefore = activity.getWindow().getAttributes().screenBrightness;
  }

  public void setBrightness(Activity activity) { setBrightness(activity, false); }

  // Values above 1 drive the window brightness, values up to 1 darken the overlay view
  private void setBrightness(Activity activity, boolean isShowIndicator) {
    if (mBrightnessValue != null)
      try {
        // Automatic mode is switched to manual and remembered, so resetBrightness can turn it back
        // on.
        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
          mIsBrightnessAvtoBefore = true;
          Settings.System.putInt(activity.getContentResolver(),
              Settings.System.SCREEN_BRIGHTNESS_MODE,
              Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        if (mBrightnessValue > 1) {
          mAdditionalBrightnessView.setVisibility(View.GONE);
          WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
          // Window brightness is the value minus 1, e.g. 1.7 gives 0.7, with a floor of 0.01 for
          // values just above 1.
          layoutParams.screenBrightness = Math.max(mBrightnessValue-1, 0.01F);
          activity.getWindow().setAttributes(layoutParams);
        } else {
          if (mAdditionalBrightnessView.getVisibility() == View.GONE)
            mAdditionalBrightnessView.setVisibility(View.VISIBLE);
          // The overlay darkens as the value falls: alpha is 255 - value*255, so 0.6 gives 102 and
          // the floor of 0.2 gives 204.
          mAdditionalBrightnessView.setBackgroundColor(Color
              .argb((int) (255 - mBrightnessValue * 255), 0, 0, 0));
        }
        // Halving maps the 0.2 to 2 range onto 0.1 to 1 for the indicator.
        if (isShowIndicator)
          indicator.showPercent(mBrightnessValue / 2);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
      }
  }


  private Float getSystemBrightnessValue(Activity activity) {
    try {
      // The system level is read on a 0 to 255 scale and divided by 256, giving a value below 1,
      // e.g. 128 gives 0.5.
      return (float) Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 256;
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      float current = activity.getWindow().getAttributes().screenBrightness;
      // A negative window brightness means none is set, so it is treated as full, 1.
      if (current < 0)
        current = 1;
      return current;
    }
  }

  public void resetBrightness(Activity activity) {
    // Restores settings only when automatic mode was on before; otherwise nothing changes.
    if (mIsBrightnessAvtoBefore) {
      Settings.System.putInt(activity.getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE,
          Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
      WindowManager.LayoutParams p = activity.getWindow().getAttributes();
      p.screenBrightness = mBrightnessValueBefore;
      activity.getWindow().setAttributes(p);
    }
  }

  public boolean onTouchBrightness(Activity activity, float x, float y, int action, int width, int height) {
    switch (action) {
    case MotionEvent.ACTION_DOWN:

      if (mIsTouchBrightness)
        indicator.hide();
      mStartTouchBrightness = null;
      mIsTouchBrightness = false;
      // Only touches that start in the left quarter of the width can become brightness drags, e.g.
      // x < 200 on an 800-wide view.
      if (x < width / 4) {
        mStartTouchBrightness = new PointF(x, y);
        mIsTouchBrightness = false;
      }
      break;
    case MotionEvent.ACTION_MOVE:
      if (!mIsTouchBrightness && mStartTouchBrightness != null) {
        float dx = Math.abs(mStartTouchBrightness.x - x);
        float dy = Math.abs(mStartTouchBrightness.y - y);
        // Once the move reaches MINIMAL_MOVE on either axis, the gesture is decided: a mainly
        // horizontal move drops it for this touch, and a mainly vertical one starts brightness
        // from the current value.
        if (dx >= MINIMAL_MOVE || dy >= MINIMAL_MOVE) {
          if (dx >= dy) {
            mStartTouchBrightness = null;
            mIsTouchBrightness = false;
            break;
          } else {
            mStartTouchBrightnessValue = mBrightnessValue;
            mIsTouchBrightness = true;
            cancelLongTouch();
          }
        }
      }

      if (mIsTouchBrightness && mStartTouchBrightness != null) {
        // On the first drag the level is seeded from the system brightness shifted into the upper
        // half, e.g. 0.5 becomes 1.5.
        if (mBrightnessValue == null)
          mStartTouchBrightnessValue = mBrightnessValue = 1 + getSystemBrightnessValue(activity);
        float newY = (y - mStartTouchBrightness.y) / height;
        // Moving up lowers y and raises the level: from a start of 1.5, a drag up by a quarter of
        // the height gives newY -0.25 and a level of 1.75, clamped to 0.2 to 2.
        mBrightnessValue = Math.max(Math.min(mStartTouchBrightnessValue - newY, 2F), 0.2F);
        // Applying is throttled to at most once per 100 ms; ACTION_UP applies the final value.
        if (System.currentTimeMillis() - mTime > 100) {
          setBrightness(activity, true);
          mTime = System.currentTimeMillis();
        }
        // Returning true tells the caller that this move was consumed as a brightness drag.
        return true;
      }
      break;
    case MotionEvent.ACTION_UP:
      mStartTouchBrightness = null;
      if (mIsTouchBrightness)
        setBrightness(activity, true);
      boolean mIsTouchBrightnessReturn = mIsTouchBrightness;
      mIsTouchBrightness = false;
      indicator.hide();
      // Reports whether the finished touch was a brightness gesture, after its state has been
      // cleared.
      return mIsTouchBrightnessReturn;
    }
    return false;
  }
}
