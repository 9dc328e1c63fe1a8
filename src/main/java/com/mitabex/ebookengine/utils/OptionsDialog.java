/*
 * Shows a ButtonPanel inside a bordered frame through a DialogFragment. The constructor builds the
 * frame and wraps the caller's click handler, and show() runs the optional updater before showing
 * the fragment. A click that returns true dismisses the dialog, while false keeps it open and
 * re-runs the updater on the panel. The context, frame and dismiss action are static and shared
 * with the nested fragment, so each new OptionsDialog replaces what any fragment will show.
 */
package com.mitabex.ebookengine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.ButtonPanel;
import com.mitabex.ebookengine.ui.MinopsWithExitButtonPanel;

public class OptionsDialog {
  private DialogFragment m_dialog = null;
  private ButtonPanel m_panel = null;
  private ButtonPanel.IOnPanelButtonClicked m_onClicked = null;
  private IUpdater m_updater = null;

  private static Context m_context = null;
  private static FrameLayout m_contentFrame = null;
  private static Runnable m_onDismiss = null;

  /**
   * Any button click returns true, so the dialog always closes, and the quit button also finishes
   * the activity. The inflated layout's root must be a MinopsWithExitButtonPanel, or the cast
   * throws.
   */
  public static OptionsDialog createMinimalWithExit(final Activity ctxt) {
    MinopsWithExitButtonPanel panel = (MinopsWithExitButtonPanel) View.inflate(ctxt,
        TheApp.RM().get_layout_minops_with_exit_button_panel(), null);
    ButtonPanel.IOnPanelButtonClicked clicked = new ButtonPanel.IOnPanelButtonClicked() {
      @Override
      public boolean onPanelButtonClicked(View v) {
        if (v.getId() == TheApp.RM().get_id_button_quit())
          ctxt.finish();
        return true;
      }
    };
    return new OptionsDialog(ctxt, panel, panel, clicked, null);
  }

  /**
   * Same behaviour as createMinimalWithExit, but built from the layout with a wait indicator.
   */
  public static OptionsDialog createWaitingMinimalWithExit(final Activity ctxt) {
    MinopsWithExitButtonPanel panel = (MinopsWithExitButtonPanel) View.inflate(ctxt,
        TheApp.RM().get_layout_minops_with_exit_and_wait_button_panel(), null);
    ButtonPanel.IOnPanelButtonClicked clicked = new ButtonPanel.IOnPanelButtonClicked() {
      @Override
      public boolean onPanelButtonClicked(View v) {
        if (v.getId() == TheApp.RM().get_id_button_quit())
          ctxt.finish();
        return true;
      }
    };
    return new OptionsDialog(ctxt, panel, panel, clicked, null);
  }

  /**
   * The panel doubles as the content view placed in the frame.
   */
  public OptionsDialog(Context context, ButtonPanel panel, ButtonPanel.IOnPanelButtonClicked clicked, IUpdater updater) {
    this(context, panel, panel, clicked, updater);
  }

  public OptionsDialog(Context context, View contentView, ButtonPanel panel, ButtonPanel.IOnPanelButtonClicked clicked, IUpdater updater) {
    m_context = context;
    // Clears the shared dismiss action so one left by an earlier dialog doesn't fire for this one.
    m_onDismiss = null;

    m_contentFrame = new FrameLayout(m_context);
    m_contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    m_contentFrame.setBackgroundDrawable(m_context.getResources().getDrawable(TheApp.RM().get_drawable_image_popup_border()));

    m_dialog = new OptionDialogFragment();

    m_panel = panel;
    m_onClicked = clicked;
    // A null user handler counts as true, so the click dismisses the dialog.
    m_panel.setOnPanelButtonClickedListener(new ButtonPanel.IOnPanelButtonClicked() {
      @Override
      public boolean onPanelButtonClicked(View v) {
        boolean result = true;
        if (null != m_onClicked)
          result = m_onClicked.onPanelButtonClicked(v);
        if (result)
          m_dialog.dismiss();
        else if (null != m_updater) {
          m_updater.update(m_panel);
        }
        return result;
      }
    });
    m_contentFrame.addView(contentView);
    // Assigned after the listener is set, which works because the listener reads m_updater only
    // when a click happens.
    m_updater = updater;
  }

  /**
   * The action is stored statically, so it runs for whichever fragment is dismissed next. It
   * returns this so calls can be chained.
   */
  public OptionsDialog setOnDismissAction(Runnable onDismiss) {
    m_onDismiss = onDismiss;
    return this;
  }

  public void show() {
    if (null != m_updater)
      m_updater.update(m_panel);
    // m_context must be a FragmentActivity, or the cast throws ClassCastException.
    m_dialog.show(((FragmentActivity) m_context).getSupportFragmentManager(), "OptionsDialog");
  }

  public static class OptionDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog d = new Dialog(m_context, R.style.Theme_PopupBox);
      // When the fragment is recreated from saved state it dismisses itself instead of showing the
      // shared frame. A Dialog is still returned because onCreateDialog must return one.
      if (null != savedInstanceState) {
        dismiss();
      } else {
        d.setContentView(m_contentFrame);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
      }
      return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // Runs on every dismissal, including cancel and touches outside the dialog.
      if (null != m_onDismiss)
        m_onDismiss.run();
    }
  }

  /**
   * Called with the panel before the dialog is shown and after any click whose handler returns
   * false.
   */
  public interface IUpdater {
    public void update(ButtonPanel panel);
  }
}
