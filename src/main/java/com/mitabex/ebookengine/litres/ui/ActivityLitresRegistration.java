/*
 * Shows a registration form with a login field and two password fields. On confirmation it sends a
 * registration request through LitresQuery, and if that succeeds it sends an authorization request
 * with the same credentials. The OK button stays disabled while a request is pending and is
 * enabled again in each callback or on a local password mismatch. A successful registration stores
 * the login, password and returned data in LitresAccount. A successful authorization stores the
 * data again, starts BookInfoStore.startUpdateSync and finishes with RESULT_OK, while onClickBack
 * finishes with RESULT_CANCELED.
 */
package com.mitabex.ebookengine.litres.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.bookinfo.BookInfoStore;
import com.mitabex.ebookengine.litres.LitresAccount;
import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.utils.FontManager;
import com.mitabex.ebookengine.utils.Log_debug;

public class ActivityLitresRegistration extends Activity
{
	private static final String LOG_TAG = "ActivityLitresRegistration";

	/**
	 * Disabled while a request is in flight so a second tap cannot start another registration;
	 * each path that ends a request enables it again.
	 */
	private AkuninButton btnOk;
	private EditText editSetLogin;
	private EditText editSetPwd;
	private EditText editSetPwd2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(TheApp.RM().get_layout_activity_litres_registration());

		Typeface tf;

		// One bold typeface is shared by the three edit fields and their three labels.
		tf = FontManager.getFont(FontManager.FontFlavour.BOLD);

		editSetLogin = (EditText) findViewById(TheApp.RM().get_id_editSetLogin());
		editSetLogin.setTypeface(tf);
		editSetPwd = (EditText) findViewById(TheApp.RM().get_id_editSetPwd());
		editSetPwd.setTypeface(tf);
		editSetPwd2 = (EditText) findViewById(TheApp.RM().get_id_editSetPwd2());
		editSetPwd2.setTypeface(tf);
		btnOk = (AkuninButton) findViewById(TheApp.RM().get_id_btnOk());
		
		((TextView) findViewById(TheApp.RM().get_id_tvSetLogin())).setTypeface(tf);
		((TextView) findViewById(TheApp.RM().get_id_tvSetPwd())).setTypeface(tf);
		((TextView) findViewById(TheApp.RM().get_id_tvSetPwd2())).setTypeface(tf);

		// Posted rather than run inline so it executes after onCreate returns, once the content
		// view is in place and the main layout's params can be read and changed.
		new Handler().post(new Runnable()
		{
			public void run()
			{
				View mainlayout = (View) findViewById(TheApp.RM().get_id_main_layout());
				ViewGroup.LayoutParams params = mainlayout.getLayoutParams();

				Configuration config = getResources().getConfiguration();
				// Landscape uses 80% of the display height and portrait uses 90% of the display
				// width, with integer division truncating; for example, a 1080-pixel-wide display
				// in portrait gives 1080*9/10 = 972.
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					params.width = TheApp.getDisplayHeight() * 8 / 10;
				} else {
					params.width = TheApp.getDisplayWidth() * 9 / 10;
				}

				mainlayout.setLayoutParams(params);
			}
		});

	}

	public void onClickOk(View view)
	{
		btnOk.setEnabled(false);

		// The two password fields are compared as plain strings before any network call; on a
		// mismatch the button is enabled again and only a toast is shown.
		if(editSetPwd.getText().toString().equals(editSetPwd2.getText().toString())){

			new LitresQuery(new LitresQuery.OnGetDataFinishListener()
			{
				@Override
				public void onGetDataFinish(LitresAnswer answer)
				{
					btnOk.setEnabled(true);

					// Every error answer is logged and reported with the same warning string,
					// whatever its error type.
					if(answer.isError()){
						Log_debug.e(LOG_TAG,     "ErrorType="+answer.getErrorType());
						Log_debug.e(LOG_TAG,     answer.getErrorMessage());
						Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
						return;
					}

					// A non-empty authorization-ok tag in the registration reply means the account
					// was created; its data is saved together with the typed credentials.
					if(!answer.tag("catalit-authorization-ok").isEmpty()){

						// The credentials are read from the fields when the reply arrives, not
						// when the request was sent.
						LitresAccount.setLitresLogin(editSetLogin.getText().toString());
						LitresAccount.setLitresPwd(editSetPwd.getText().toString());
						LitresAccount.collectData(answer.tag("catalit-authorization-ok"));
						
						Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgRegistrationOk()), Toast.LENGTH_LONG).show();
						Log_debug.i(LOG_TAG,     "SID received");
						
						// Сделаем авторизацию чтобы получить SID
						new LitresQuery(new LitresQuery.OnGetDataFinishListener()
						{
							@Override
							public void onGetDataFinish(LitresAnswer answer)
							{
								btnOk.setEnabled(true);

								if(answer.isError()){
									Log_debug.e(LOG_TAG,     "ErrorType="+answer.getErrorType());
									Log_debug.e(LOG_TAG,     answer.getErrorMessage());
									Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgWifiDisabled()), Toast.LENGTH_LONG).show();
									return;
								}

								// Only an authorization-ok reply closes the screen: collectData
								// runs again with this reply's data, then the sync starts and the
								// activity finishes with RESULT_OK. A reply with neither tag only
								// re-enables the button.
								if(!answer.tag("catalit-authorization-ok").isEmpty()){
									LitresAccount.collectData(answer.tag("catalit-authorization-ok"));

									Log_debug.i(LOG_TAG,     "auth SID received");
									Log_debug.i(LOG_TAG,     "auth email="+answer.tag("catalit-authorization-ok").getAttr("mail"));
									
									BookInfoStore.startUpdateSync(ActivityLitresRegistration.this);
									
									setResult(RESULT_OK);
									finish();
									
								} else if(!answer.tag("catalit-authorization-failed").isEmpty()){
									// Reached when authorization after a successful registration
									// is rejected; the activity stays open and shows the
									// incorrect-login warning.
									Log_debug.i(LOG_TAG,     "Need registrate!!!");
									Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgIncorrectLogin()), Toast.LENGTH_LONG).show();
								}
							}
						}).Authorization(editSetLogin.getText().toString(), editSetPwd.getText().toString()).doConnectionSync();
						
					} else if(!answer.tag("catalit-registration-failed").isEmpty()){
						Log_debug.i(LOG_TAG,     "Registrate error!!!");
						Log_debug.i(LOG_TAG,     answer.tag("catalit-registration-failed").getAttr("error")+" "+answer.tag("catalit-registration-failed").getAttr("coment"));
						
						// The error attribute of the registration-failed tag selects the toast.
						// Codes 1 to 9 and 100 each map to their own string resource, and any
						// other value shows no toast.
						String error = answer.tag("catalit-registration-failed").getAttr("error");
						if(error.equalsIgnoreCase("1")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgLoginBusy()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("2")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgNoLogin()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("3")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgNoPwd()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("4")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgEmailIncorrect()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("5")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgTooManyRegistrations()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("6")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgEmailBuzy()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("7")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgDifferentPasswords()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("8")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgInvalidPhone()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("9")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgPhoneBuzy()), Toast.LENGTH_LONG).show();
						} else if(error.equalsIgnoreCase("100")){
							Toast.makeText(ActivityLitresRegistration.this, getString(TheApp.RM().get_string_warningMsgUnknownError()), Toast.LENGTH_LONG).show();
						}
					}
				}
			}).Registration(editSetLogin.getText().toString(), editSetPwd.getText().toString()).doConnectionSync();

		} else {
			btnOk.setEnabled(true);
			Toast.makeText(this, getString(TheApp.RM().get_string_warningMsgDifferentPasswords()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Leaves without registering; the caller receives RESULT_CANCELED.
	 */
	public void onClickBack(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
}
