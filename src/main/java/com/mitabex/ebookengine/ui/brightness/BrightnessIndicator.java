/*
 * Shows the brightness level in a popup whose fixed size comes from dimension resources, centered
 * over a parent view and drawn by an ImageProgress from the inflated layout. BrightnessCoordinator
 * calls showPercent while dragging and hide when the drag ends.
 */
package com.mitabex.ebookengine.ui.brightness;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;

public class BrightnessIndicator extends PopupWindow {

  private ImageProgress mPercent;
  private View mParent;

  public static BrightnessIndicator create(View parent) {
    LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View contentView = inflater.inflate(TheApp.RM().get_layout_brightness_indicator(), null);
    return new BrightnessIndicator(parent, contentView);
  }

  private BrightnessIndicator(View parent, View contentView) {
    super(contentView, (int) parent.getContext().getResources()
        .getDimension(R.dimen.brightness_indicator_width), (int) parent.getContext()
        .getResources()
        .getDimension(R.dimen.brightness_indicator_height));
    mParent = parent;
    mPercent = (ImageProgress) contentView.findViewById(TheApp.RM().get_id_percent());
  }

  public void showPercent(float mBrightnessValue) {
    // The popup is shown on the first call and only updated on later calls; the offsets center it,
    // e.g. a parent 800 wide and a popup 200 wide give x 300.
    if (!this.isShowing())
      showAtLocation(mParent, Gravity.NO_GRAVITY, mParent.getWidth() / 2 - getWidth() / 2, mParent.getHeight() / 2 - getHeight() / 2);
    mPercent.setPercent(mBrightnessValue);
  }

  public void hide() {
    dismiss();
  }

}
