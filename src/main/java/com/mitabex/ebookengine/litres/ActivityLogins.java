/*
 * Shows the Litres account screen. Each onResume rebuilds it from the login and balance kept by
 * LitresAccount, showing either the account block or a register button. Edit and register both
 * open ActivityLitresLogin when a network connection exists, and a network dialog otherwise.
 * Logout clears the account and closes the screen. An UpdateAccountSetting event is posted after
 * logout and on every stop so listeners can refresh.
 */
package com.mitabex.ebookengine.litres;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.HeaderView;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateAccountSetting;
import com.mitabex.ebookengine.litres.ui.ActivityLitresLogin;
import com.mitabex.ebookengine.ui.AkuninButton;
import com.mitabex.ebookengine.ui.NeedWifiDialog;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.MiscNetwork;

public class ActivityLogins extends Activity {
	
	private LinearLayout layoutLitres;
	private AkuninButton btnLitresRegister;
	private TextView txtLitresLogin, txtLitresMoney, txtLitresEdit;
	protected HeaderView headerLogins;
	private TextView txtLitresLogout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(TheApp.RM().get_layout_activity_logins());
		
		
		// Every view id comes from a TheApp.RM() getter, so each must exist in the layout set just
		// above for these fields to be usable.
		layoutLitres = (LinearLayout) findViewById(TheApp.RM().get_id_layoutLitres());
		btnLitresRegister = (AkuninButton) findViewById(TheApp.RM().get_id_btnLitresRegister());
		txtLitresLogin = (TextView) findViewById(TheApp.RM().get_id_txtLitresLogin());
		txtLitresMoney = (TextView) findViewById(TheApp.RM().get_id_txtLitresMoney());
		txtLitresEdit = (TextView) findViewById(TheApp.RM().get_id_txtLitresEdit());
        headerLogins = (HeaderView) findViewById(TheApp.RM().get_id_headerLogins());
        txtLitresLogout = (TextView) findViewById(TheApp.RM().get_id_txtLitresLogout());

				
		// Runs after setContentView so the font reaches every TextView under the main layout,
		// including the ones bound above.
		EbrActivity.fontToAllTextView(findViewById(TheApp.RM().get_id_mainLayout()));
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate means the screen shows a login made in
		// ActivityLitresLogin once the user comes back.
		updateAccount();
    }

	@Override
	public void onStop() {
	    super.onStop();
		// Posted on every stop, so listeners learn of changes however the screen was left.
		BusProvider.post(new UpdateAccountSetting());
	}

	public void onClickBack(View v) {
    	finish();
    }
	
	public void onClickLitresLogout(View v) {
		LitresAccount.Logout();
		BusProvider.post(new UpdateAccountSetting());
		finish();
	}
	
	public void onClickLitresEdit(View v) {
		// Edit and register lead to the same login screen; with no connection only the dialog is
		// shown and nothing is started.
		if(!MiscNetwork.isNetworkConnected(this)) 
			NeedWifiDialog.show(this);
		else{
			Intent i = new Intent(this, ActivityLitresLogin.class);
			startActivity(i);
		}
	}

	public void onClickLitresRegister(View v) {
		
		if(!MiscNetwork.isNetworkConnected(this)) 
			NeedWifiDialog.show(this);
		else{
			Intent i = new Intent(this, ActivityLitresLogin.class);
			startActivity(i);
		}
	}

	protected void updateAccount() {
		headerLogins.setTitle(getString(TheApp.RM().get_string_title_activity_logins()));
		
    	String login = LitresAccount.getLitresLogin();
    	// An empty stored login counts as logged out, which hides the account block and leaves
    	// only the register button. After Logout the login is the empty string, so this branch is
    	// taken.
    	if ( API8.isEmpty(login)) {
    		layoutLitres.setVisibility(View.GONE);
    		btnLitresRegister.setVisibility(View.VISIBLE);
    	} else {
    		layoutLitres.setVisibility(View.VISIBLE);
    		btnLitresRegister.setVisibility(View.GONE);
    		txtLitresLogin.setText(login);
    		txtLitresMoney.setText(LitresAccount.getLitresMoney(getString(TheApp.RM().get_string_strCurrency())));
        }

        // The edit and logout captions are underlined over their whole length, from 0 to the
        // string length, and are rebuilt on each refresh.
        SpannableString ss = new SpannableString(getString(TheApp.RM().get_string_txtLitresEdit()));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
    	txtLitresEdit.setText(ss);

        ss = new SpannableString(getString(TheApp.RM().get_string_txtLitresLogout()));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        txtLitresLogout.setText(ss);

	}
}
