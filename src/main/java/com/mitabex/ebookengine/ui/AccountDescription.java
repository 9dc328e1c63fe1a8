/*
 * Abstract table layout that shows a Litres account's label, money amount and email, and routes
 * taps on them to a login screen, a refill prompt or a balance refresh. onFinishInflate looks up
 * the child views by resource-manager ids, applies fonts and listeners, and sets whether the
 * refill and refresh controls are shown. The update methods later rewrite the text fields and that
 * same visibility. Subclasses supply startActivityLogins. The update methods use mLitresRefill, so
 * inflation must finish before they are called.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresRefiller;
import com.mitabex.ebookengine.utils.FontManager;

abstract public class AccountDescription extends TableLayout {

    private static final String LOG_TAG = "AccountDescription";

    private TextView mLitresRefill;

    /**
     * Shared by the label view and the email view.
     */
    private View.OnClickListener mLitresClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivityLogins();
        }
    };

    private View.OnClickListener mLitresRefillListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LitresRefiller.showPrompt(getContext());
        }
    };

    /**
     * Used by both the money text and the refresh icon: it starts the spin, and the callback
     * passed to SettingsView.updateAccountMoney stops it.
     */
    private View.OnClickListener mLitresUpdateAmountListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAnimation();
                    SettingsView.updateAccountMoney(new Runnable() {
                        @Override
                        public void run() {
                            stopAnimation();
                        }
                    });
                }
            };

    public AccountDescription(Context context) {
        super(context);
    }

    public AccountDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Here the demo flag, not the stored session id, decides whether the refill and refresh
     * controls are shown.
     */
    public void updateLitresEmail(String account, boolean isDemo) {

        updateField(TheApp.RM().get_id_litres_email(), account);
        if (isDemo) {
            mLitresRefill.setVisibility(GONE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(GONE);
        } else {
            mLitresRefill.setVisibility(VISIBLE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(VISIBLE);
        }
    }

    /**
     * Visibility is set from the stored session id before the amount is written.
     */
    public void updateLitresMoney(String account) {
        // Buttons are available only for authorized Litres account
        if(LitresAccount.getLitresSID().length() == 0) {
            mLitresRefill.setVisibility(GONE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(GONE);
        } else {
            mLitresRefill.setVisibility(VISIBLE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(VISIBLE);
        }
        updateField(TheApp.RM().get_id_litres_money(), account);
    }

    /**
     * A view that can't be found is skipped, so an id missing from the layout is ignored.
     */
    protected void updateField(int id, String value)
    {
        TextView textView = (TextView)findViewById(id);
        if(textView!=null)
            textView.setText(value);
    }

    /**
     * Built on first use and set back to null by stopAnimation, so each refresh starts with a
     * fresh animation.
     */
    Animation mAnim = null;

    private void startAnimation() {

        if (mAnim == null) {
            // A full turn around the view's center, one second per turn; with 10 repeats it can
            // run up to 11 seconds if nothing stops it sooner.
            mAnim = new RotateAnimation(0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mAnim.setDuration(1000);
            mAnim.setRepeatCount(10);
        }

        findViewById(TheApp.RM().get_id_litres_money_refresh()).startAnimation(mAnim);
    }

    private void stopAnimation() {
        findViewById(TheApp.RM().get_id_litres_money_refresh()).clearAnimation();
        mAnim = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView litresLabel = (TextView)findViewById(TheApp.RM().get_id_litres_label());
        TextView litresMoney = (TextView)findViewById(TheApp.RM().get_id_litres_money());
        TextView litresAccount = (TextView)findViewById(TheApp.RM().get_id_litres_email());
        mLitresRefill = (TextView)findViewById(TheApp.RM().get_id_litres_refill());

        Typeface fontBold = FontManager.getFont(FontManager.FontFlavour.BOLD);
        Typeface fontItalic = FontManager.getFont(FontManager.FontFlavour.ITALIC);

        // The label, amount and refill use the bold font; the email uses italic.
        litresLabel.setTypeface(fontBold);
        litresMoney.setTypeface(fontBold);
        litresAccount.setTypeface(fontItalic);
        mLitresRefill.setTypeface(fontBold);

        // Tapping the label or the email opens the subclass's login screen.
        litresLabel.setOnClickListener(mLitresClickListener);
        litresMoney.setOnClickListener(mLitresUpdateAmountListener);
        findViewById(TheApp.RM().get_id_litres_money_refresh()).setOnClickListener(mLitresUpdateAmountListener);
        litresAccount.setOnClickListener(mLitresClickListener);
        mLitresRefill.setOnClickListener(mLitresRefillListener);

        // NOTE: Buttons are available only for authorized Litres account
        if(LitresAccount.getLitresSID().length() == 0) {
            mLitresRefill.setVisibility(GONE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(GONE);
        } else {
            mLitresRefill.setVisibility(VISIBLE);
            findViewById(TheApp.RM().get_id_litres_money_refresh()).setVisibility(VISIBLE);
        }
    }

    protected abstract void startActivityLogins();
}
