/*
 * Builds and shows a styled modal dialog from settings stored by chained setters that all return
 * this, so they must all be called before show(). show() inflates the common layout and wraps it
 * in a bordered frame. It fills in the icon, the title and the optional buttons, then creates an
 * AlertDialog whose onCreate adds the body view from createContent. A busy dialog animates dots
 * after its title through a Handler until the dialog is dismissed. setPositiveButtonEnabled,
 * dismiss and getSecondaryButton work on views and the dialog that exist only once show() has run.
 */
package com.mitabex.ebookengine.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.ebookengine.R;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.ui.AkuninButton;

public class CommonDialog {
    private final FragmentActivity m_context;

    private Dialog m_dlgFrag;

    /**
     * Resource ids where 0 means unset; show() checks each against 0 before using it.
     */
    private int m_headerIconId = 0;
    private int m_titleId = 0;
    private int m_positiveButtonId = 0;
    private int m_secondaryButtonId = 0;
    private int m_messageId = 0;
    /**
     * A non-null string here takes precedence over m_messageId in createContent.
     */
    private String m_message;

    /**
     * Assigned only when show() runs with a secondary callback set, so it is null until then.
     */
    private AkuninButton m_SecondaryButton;

    private boolean m_cancellable = true;

    private Runnable m_onPositive;
    private Runnable m_onSecondary;
    private Runnable m_onDismiss;

    /**
     * Bound to the Looper of the thread that constructs the dialog; the dots ticker is posted to
     * it.
     */
    private Handler m_handler = new Handler();
    /**
     * Index into s_dots, cycling 0 to 3: a title "Loading" reads "Loading", "Loading.",
     * "Loading..", "Loading..." and then starts again.
     */
    private int m_numdots = 0;
    private static final int DOTS_PERIOD = 1000;
    private static final String[] s_dots = {"", ".", "..", "..."};
    private View m_dialogContent;

    /**
     * Has an effect only when a title is also set, since the ticker is created inside the title
     * branch.
     */
    private boolean m_busy = false;

    public CommonDialog(Context context) {
        // The context is cast, so callers must pass a FragmentActivity or construction fails with
        // ClassCastException.
        m_context = (FragmentActivity) context;
    }

    public CommonDialog setTitle(int resId){
        m_titleId = resId;
        return this;
    }

    public CommonDialog setHeaderIcon(int resId) {
        m_headerIconId = resId;
        return this;
    }

    public CommonDialog setSecondaryButtonText(int resId) {
        m_secondaryButtonId = resId;
        return this;
    }

    public AkuninButton getSecondaryButton() {
        return m_SecondaryButton;
    }

    public CommonDialog setPositiveButtonText(int resId) {
        m_positiveButtonId = resId;
        return this;
    }

    public CommonDialog setOnSecondaryButton(Runnable runnable) {
        m_onSecondary = runnable;
        return this;
    }

    public CommonDialog setOnPositiveButton(Runnable runnable) {
        m_onPositive = runnable;
        return this;
    }

    public CommonDialog setOnDismiss(Runnable runnable) {
        m_onDismiss = runnable;
        return this;
    }

    /**
     * Each call builds a new view tree and dialog from the current field values; setter calls made
     * afterwards do not change a dialog already shown.
     */
    public void show() {
        m_dialogContent = View.inflate(m_context, TheApp.RM().get_layout_common_dialog(), null);
        final FrameLayout contentFrame = new FrameLayout(m_context);
        final FrameLayout customFrame = (FrameLayout) m_dialogContent.findViewById(TheApp.RM().get_id_content_frame());
        contentFrame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentFrame.setBackgroundDrawable(m_context.getResources().getDrawable(TheApp.RM().get_drawable_image_popup_border()));
        // The layout is wrapped in this bordered frame, which becomes the dialog's content view in
        // onCreate.
        contentFrame.addView(m_dialogContent);

        // Only the back button's visibility depends on m_cancellable; its click handler is still
        // attached further down.
        if (!m_cancellable) {
            m_dialogContent.findViewById(TheApp.RM().get_id_button_back()).setVisibility(View.GONE);
        }
        if (0 != m_headerIconId) {
            ((ImageView) m_dialogContent.findViewById(TheApp.RM().get_id_header_icon())).setImageResource(m_headerIconId);
        }
        Runnable dotsTicker = null;
        if (0 != m_titleId) {
            final TextView tv = (TextView) m_dialogContent.findViewById(TheApp.RM().get_id_title());
            tv.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
            tv.setTextColor(m_context.getResources().getColor(TheApp.RM().get_color_main_color()));
            tv.setText(m_titleId);
            final String baseText = m_context.getString(m_titleId);
            if (m_busy) {
                // Reposts itself every DOTS_PERIOD ms; the cycle stops only when the dismiss
                // listener removes it.
                dotsTicker = new Runnable() {
                    @Override
                    public void run() {
                        tv.setText(baseText + s_dots[m_numdots]);
                        m_numdots = ((m_numdots + 1) % s_dots.length);

                        m_handler.postDelayed(this, DOTS_PERIOD);
                    }
                };

                m_handler.post(dotsTicker);
            }
        }

        // The listener runs m_onDismiss only when the dialog is cancelled; the dismiss() calls
        // made by this class's buttons do not invoke it.
        m_dlgFrag = new AlertDialog(m_context, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if( m_onDismiss != null ) {
                    m_onDismiss.run();
                }
            }
        }) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                setContentView(contentFrame);
                setCancelable(false);
                // createContent is called once the dialog exists, so a subclass can override it to
                // supply its own body, which goes into the layout's content frame.
                customFrame.addView(createContent(this));
            }
        };

        // Copied into a final local so the anonymous dismiss listener can capture it.
        final Runnable ticker = dotsTicker;
        if (ticker != null) {
            m_dlgFrag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    m_handler.removeCallbacks(ticker);
                }
            });
        }

        // The positive button appears only when a callback exists; its label falls back to the OK
        // string unless setPositiveButtonText gave an id.
        if (m_onPositive != null) {
            int positiveStringId = TheApp.RM().get_string_btn_ok();
            if (0 != m_positiveButtonId) {
                positiveStringId = m_positiveButtonId;
            }

            AkuninButton btnPositive = (AkuninButton) m_dialogContent.findViewById(TheApp.RM().get_id_button_positive());
            btnPositive.setText(positiveStringId);
            btnPositive.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first means the dialog is already closed when the callback runs.
                    m_dlgFrag.dismiss();
                    m_onPositive.run();
                }
            });
            btnPositive.setVisibility(View.VISIBLE);
        }

        // Unlike the positive button, a secondary click does not dismiss, so the callback must
        // call dismiss() itself if it should close. Its label also falls back to the OK string.
        if (m_onSecondary != null) {
            int secondaryStringId = TheApp.RM().get_string_btn_ok();
            if (0 != m_secondaryButtonId) {
                secondaryStringId = m_secondaryButtonId;
            }

            m_SecondaryButton = (AkuninButton) m_dialogContent.findViewById(TheApp.RM().get_id_button_secondary());
            m_SecondaryButton.setText(secondaryStringId);
            m_SecondaryButton.setTypeface(FontManager.getFont(FontManager.FontFlavour.BOLD));
            m_SecondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_onSecondary.run();
                }
            });
            m_SecondaryButton.setVisibility(View.VISIBLE);
            
            m_dialogContent.findViewById(TheApp.RM().get_id_button_secondary_border()).setVisibility(View.VISIBLE);
        }

        // The back button dismisses without running any callback.
        m_dialogContent.findViewById(TheApp.RM().get_id_button_back()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dlgFrag.dismiss();
            }
        });

        m_dlgFrag.show();
    }

    public CommonDialog setBusy(boolean busy) {
        m_busy = busy;
        return this;
    }

    public CommonDialog setMessage(int messageId) {
        m_messageId = messageId;
        return this;
    }

    public CommonDialog setMessage(String msg) {
        m_message = msg;
        return this;
    }

    /**
     * Requires show() to have run, because m_dialogContent is assigned there.
     */
    public void setPositiveButtonEnabled(boolean bPositiveEnabled){
        m_dialogContent.findViewById(TheApp.RM().get_id_button_positive()).setEnabled(bPositiveEnabled);
    }

    /**
     * Requires show() to have run, because m_dlgFrag is null before that.
     */
    public void dismiss() {
        m_dlgFrag.dismiss();
    }

    public CommonDialog setCancellable(boolean val) {
        m_cancellable = val;
        return this;
    }

    /**
     * Default body is a TextView showing m_message, or else the m_messageId string, or else empty
     * text.
     */
    protected View createContent(Dialog dialogInstance) {
        TextView tv = new TextView(m_context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) m_context.getResources().getDimensionPixelSize(R.dimen.dialog_message_text_size));
        tv.setTypeface(FontManager.getFont(FontManager.FontFlavour.NORMAL));
        String msg = m_message;
        if (null == msg) {
            if (0 != m_messageId) {
                msg = m_context.getString(m_messageId);
            } else {
                msg = "";
            }
        }
        tv.setText(msg);
        return tv;
    }
}
