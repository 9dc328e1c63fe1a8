/*
 * Shows the sign-in screen for the catalog account and runs its login, registration and
 * password-recovery flows. The fields are prefilled from the saved LitresAccount credentials.
 * Pressing OK sends an authorization query, and on success the typed credentials are saved,
 * RESULT_OK is returned, an UpdateAccountSetting event is posted and a book-info sync starts.
 * Registration is handed to ActivityLitresRegistration, whose success also ends this screen with
 * RESULT_OK. Recovery takes a login from a dialog and sends a recovery query, and failures of
 * either query are reported by toast or message dialog.
 */
package com.mitabex.ebookengine.litres.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateAccountSetting;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.CommonDialog;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;

public class ActivityLitresLogin extends EbrActivity {

    private static final String LOG_TAG = "ActivityLitresLogin";
    /**
     * Request code that ties onActivityResult to the registration screen started in
     * onClickRegister.
     */
    private static final int LITRES_REGISTRATION_ID = 1;
    private EditText getLogin;
    private EditText getPwd;
    private TextView txtReg;
    private TextView txtRecoverPwd;
    private TextView btnOk;
    private CheckBox chkHidePwd;
    /**
     * Bold font kept in a field so the checkbox listener can reapply it after each input-type
     * change.
     */
    private Typeface typefaceBold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_litres_login());

        // Find some views
        typefaceBold = FontManager.getFont(FontManager.FontFlavour.BOLD);
        getLogin = (EditText) findViewById(TheApp.RM().get_id_editGetLogin());
        getLogin.setTypeface(typefaceBold);
        getPwd = (EditText) findViewById(TheApp.RM().get_id_editGetPwd());
        // The password starts out visible, and checking chkHidePwd switches to a masked type.
        getPwd.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_NUMBER_VARIATION_PASSWORD |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        getPwd.setTypeface(typefaceBold);


        txtReg = (TextView) findViewById(TheApp.RM().get_id_txtReg());
        txtReg.setTypeface(typefaceBold);
        txtRecoverPwd = (TextView) findViewById(TheApp.RM().get_id_txtRecoverPwd());
        txtRecoverPwd.setTypeface(typefaceBold);

        btnOk = (TextView) findViewById(TheApp.RM().get_id_btnOk());

        chkHidePwd = (CheckBox) findViewById(TheApp.RM().get_id_chkHidePwd());
        chkHidePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // hide password
                    getPwd.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // The typeface is set again because a password input type can replace the
                    // field's typeface.
                    getPwd.setTypeface(typefaceBold);

                } else {
                    // show password
                    getPwd.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    getPwd.setTypeface(typefaceBold);
                }
                // Puts the cursor back at the end of the text after the type change.
                getPwd.setSelection(getPwd.getText().length());

            }
        });

        TextView tvGetLogin = (TextView) findViewById(TheApp.RM().get_id_tvGetLogin());
        tvGetLogin.setTypeface(typefaceBold);
        TextView tvGetPwd = (TextView) findViewById(TheApp.RM().get_id_tvGetPwd());
        tvGetPwd.setTypeface(typefaceBold);

        // The fields are filled before the watcher below is attached, so loading the saved
        // password does not trigger the clear.
        getLogin.setText(LitresAccount.getLitresLogin());
        getPwd.setText(LitresAccount.getLitresPwd());
        getLogin.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit of the login empties the password, so a saved password does not stay
                // paired with a changed login.
                getPwd.setText("");
            }
        });

        SpannableString content = new SpannableString(getString(TheApp.RM().get_string_txtReg()));
        // Underlines the registration label so it reads like a link, and the recovery label gets
        // the same treatment below.
        content.setSpan(new UnderlineSpan(), 0, txtReg.length(), 0);
        txtReg.setText(content);

        content = new SpannableString(getString(TheApp.RM().get_string_txtRecoverPwd()));
        content.setSpan(new UnderlineSpan(), 0, txtRecoverPwd.length(), 0);
        txtRecoverPwd.setText(content);

        // Posted to a handler so the resize runs after onCreate returns. Integer math truncates: a
        // landscape height of 720 gives 720 * 8 / 10 = 576, and a portrait width of 1080 gives
        // 972.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                View mainLayout = findViewById(TheApp.RM().get_id_main_layout());
                ViewGroup.LayoutParams viewLayoutParam = mainLayout.getLayoutParams();

                // Dialog width: 80% of display height in landscape, 90% of display width in portrait
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    viewLayoutParam.width = TheApp.getDisplayHeight() * 8 / 10;
                } else {
                    viewLayoutParam.width = TheApp.getDisplayWidth() * 9 / 10;
                }
                mainLayout.setLayoutParams(viewLayoutParam);
            }
        });

    }

    public void onClickRegister(View v) {
        Intent i = new Intent(this, ActivityLitresRegistration.class);
        startActivityForResult(i, LITRES_REGISTRATION_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful registration ends this screen, passing RESULT_OK on to this activity's
        // caller. A cancelled registration leaves the login form open.
        if (requestCode == LITRES_REGISTRATION_ID) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void RecoverPwd(String login) {
        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(final LitresAnswer answer) {
                btnOk.setEnabled(true);
                // Any query error shows the Wi-Fi warning toast, whatever the logged error type
                // is.
                if (answer.isError()) { /********** ERROR LOGIN ********/
                    Log_debug.e(LOG_TAG, "ErrorType=" + answer.getErrorType());
                    Log_debug.e(LOG_TAG, answer.getErrorMessage());
                    Toast.makeText(ActivityLitresLogin.this, getString(TheApp.RM().get_string_warningMsgWifiDisabled()),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The answer is judged by its tags: a non-empty pass-recover-ok tag means
                    // success, a non-empty pass-recover-failed tag means refusal, and an answer
                    // with neither changes nothing on screen.
                    if (!answer.tag("catalit-pass-recover-ok").isEmpty()) {    /* OK ANSWER, RESULT OK */
                        Toast.makeText(ActivityLitresLogin.this, getString(TheApp.RM().get_string_msgRecoverPwdSuccess()),
                                Toast.LENGTH_LONG).show();
                        // Popup the dialog
                        new CommonDialog(ActivityLitresLogin.this)
                                .setHeaderIcon(TheApp.RM().get_drawable_info_dlg_icon())
                                .setMessage(TheApp.RM().get_string_msgRecoverPwdSuccess())
                                .setTitle(TheApp.RM().get_string_dlg_tilte_pwd_recovery())
                                .setOnDismiss(new Runnable() {
                                    // Dismissing the confirmation closes the login screen without
                                    // calling setResult, so the caller gets the default cancelled
                                    // result.
                                    public void run() {
                                        finish();
                                    }
                                })
                                .show();

                    } else if (!answer.tag("catalit-pass-recover-failed").isEmpty()) {   /* OK ANSWER, RESULT FAILED */
                        // The refusal text shown is the failed tag's coment attribute, and the
                        // password field is then emptied.
                        Toast.makeText(ActivityLitresLogin.this, answer.tag("catalit-pass-recover-failed").getAttr("coment"),
                                Toast.LENGTH_LONG).show();
                        getPwd.setText("");
                    }
                }
            }
        }).RecoverPwd(login).doConnectionSync();
    }

    public void onClickRecoverPwd(View view) {
        LayoutInflater li = LayoutInflater.from(this);
        final View promptsView = li.inflate(TheApp.RM().get_layout_dialog_recover_litres_pwd(), null);
        final EditText userInput = (EditText) promptsView
                .findViewById(TheApp.RM().get_id_editTextDialogUserInput());
        // The recovery dialog starts with whatever the login field holds.
        userInput.setText(getLogin.getText().toString());

        new CommonDialog(this) {
            @Override
            protected View createContent(Dialog dialog) {
                return promptsView;
            }
        }
                .setHeaderIcon(TheApp.RM().get_drawable_error_dlg_icon())
                .setTitle(TheApp.RM().get_string_dlg_tilte_pwd_recovery())
                .setOnPositiveButton(new Runnable() {
                    @Override
                    public void run() {
                        // The login typed in the dialog is sent, not the text of the main login
                        // field.
                        RecoverPwd(userInput.getText().toString());
                    }
                })
                .setPositiveButtonText(TheApp.RM().get_string_dlg_button_confirm())
                .show();
    }

    public void onClickOk(View v) {
        // Stays disabled until the callback, which re-enables it on every path, so repeated taps
        // do not send parallel authorization requests.
        btnOk.setEnabled(false);
        new LitresQuery(new LitresQuery.OnGetDataFinishListener() {
            @Override
            public void onGetDataFinish(final LitresAnswer answer) {
                btnOk.setEnabled(true);
                if (answer.isError()) { /********** ERROR LOGIN ********/
                    Log_debug.e(LOG_TAG, "ErrorType=" + answer.getErrorType());
                    Log_debug.e(LOG_TAG, answer.getErrorMessage());
                    Toast.makeText(ActivityLitresLogin.this, getString(TheApp.RM().get_string_warningMsgWifiDisabled()),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!answer.tag("catalit-authorization-ok").isEmpty()) {    /* OK ANSWER, RESULT OK */
                        // Login and password are read from the fields again at callback time and
                        // saved only after the server accepts them.
                        LitresAccount.setLitresLogin(getLogin.getText().toString());
                        LitresAccount.setLitresPwd(getPwd.getText().toString());

                        // The whole authorization-ok tag goes to LitresAccount.collectData, and
                        // the log lines below read its mail attribute.
                        LitresAccount.collectData(answer.tag("catalit-authorization-ok"));
                        Log_debug.i(LOG_TAG, "auth SID received");
                        Log_debug.i(LOG_TAG, "auth email=" + answer.tag("catalit-authorization-ok").getAttr("mail"));

                        // The result is set before finish so the caller sees RESULT_OK. The event
                        // post and the sync start then run while the activity is finishing.
                        setResult(RESULT_OK);
                        finish();
                        BusProvider.post(new UpdateAccountSetting());
                        BookInfoStore.startUpdateSync(ActivityLitresLogin.this);
                    } else if (!answer.tag("catalit-authorization-failed").isEmpty()) {   /* OK ANSWER, RESULT FAILED */
                        // A rejected login shows an alert whose OK action does nothing and then
                        // empties the password, while the login text stays. An answer with neither
                        // tag only re-enables the button.
                        Log_debug.i(LOG_TAG, "Need registrate!!!");
                        Message.ShowMessage(ActivityLitresLogin.this,
                                TheApp.RM().get_string_warningMsgAuthorizationFailed(),
                                TheApp.RM().get_string_warningMsgIncorrectLogin(),
                                TheApp.RM().get_string_txtOk(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                        getPwd.setText("");
                    }
                }
            }
        }).Authorization(getLogin.getText().toString(), getPwd.getText().toString()).doConnectionSync();
    }

    public void onClickBack(View view) {
        // Back leaves with an explicit RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
