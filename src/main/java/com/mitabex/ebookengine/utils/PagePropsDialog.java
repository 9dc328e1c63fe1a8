/*
 * Builds and shows a page-layout dialog on a CommonDialog with three NumberPickers: horizontal and
 * vertical padding from 0 to 200, and line interval from 5 to 40 shown as tenths. The pickers are
 * configured before the dialog exists and get their starting values when CommonDialog builds the
 * content. The positive button reports the three raw picker values to the listener, and dismissal
 * is wired to listener.onCancel.
 */
package com.mitabex.ebookengine.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.NumberPicker;

import java.util.Locale;

public class PagePropsDialog {
  private PagePropsDialog() {}

  public static void showPagePropsDialog(final Context context,
      final int horPaddingVal, final int vertPaddingVal, final int lineIntervalVal,
      final OnResultListener listener) {

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View content = inflater.inflate(TheApp.RM().get_layout_page_props_selection(), null);

    // All three labels use the bold font from FontManager.
    Typeface msgFont = FontManager.getFont(FontManager.FontFlavour.BOLD);

    TextView tvHorPaddingMsg = (TextView)content.findViewById(TheApp.RM().get_id_hor_padding_msg());
    tvHorPaddingMsg.setTypeface(msgFont);

    TextView tvVertPaddingMsg = (TextView)content.findViewById(TheApp.RM().get_id_vert_padding_msg());
    tvVertPaddingMsg.setTypeface(msgFont);

    TextView tvLineIntervalMsg = (TextView)content.findViewById(TheApp.RM().get_id_line_interval_msg());
    tvLineIntervalMsg.setTypeface(msgFont);

    final NumberPicker horPadding = (NumberPicker)content.findViewById(TheApp.RM().get_id_hor_padding());
    final NumberPicker vertPadding = (NumberPicker)content.findViewById(TheApp.RM().get_id_vert_padding());
    final NumberPicker lineInterval = (NumberPicker)content.findViewById(TheApp.RM().get_id_line_interval());

    // There are 36 labels, one for each line-interval value from 5 to 40 inclusive.
    final String[] displayedValues = new String[36];

    horPadding.setMinValue(0);
    horPadding.setMaxValue(200);

    vertPadding.setMinValue(0);
    vertPadding.setMaxValue(200);

    lineInterval.setMinValue(5);
    lineInterval.setMaxValue(40);

    for (int i = 5; i <= 40; ++i) {
      // Value i goes to slot i - 5, so 5 fills slot 0 and 40 fills slot 35. The float argument for
      // 15 is 1.5, and Locale.US fixes number formatting whatever the device locale.
      displayedValues[i - 5] = String.format(Locale.US, "", ((float)i) / 10f);
    }

    lineInterval.setDisplayedValues(displayedValues);

    final CommonDialog dialog = new CommonDialog(context) {
      @Override
      protected View createContent(final Dialog dlg) {
        horPadding.setValue(horPaddingVal);
        vertPadding.setValue(vertPaddingVal);
        lineInterval.setValue(lineIntervalVal);
        // The Handler binds to the current thread's looper, so the soft-input change runs after
        // the current message, once the dialog window is set up.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
          @Override
          public void run() {
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
          }
        });
        return content;
      }
    };

    dialog.setHeaderIcon(TheApp.RM().get_drawable_page_settings_dlg_icon())
          .setTitle(TheApp.RM().get_string_msg_title_page_props())
          .setOnPositiveButton(new Runnable() {
            @Override
            public void run() {
              horPadding.requestFocus();
              vertPadding.requestFocus();
              // lineInterval's raw value is passed on in tenths, not as the displayed label.
              listener.onPositive(horPadding.getValue(), vertPadding.getValue(), lineInterval.getValue());
            }
          });
    // The listener's onCancel is triggered through CommonDialog's dismiss callback.
    dialog.setOnDismiss(new Runnable() {
      @Override
      public void run() {
        listener.onCancel();
      }
    });
    dialog.show();
  }

  public interface OnResultListener {
    public void onPositive(final int horPaddingVal, final int vertPaddingVal, final int lineIntervalVal);
    public void onCancel();
  }
}
