/*
 * Sign-in prompt shown as a square panel. OK opens the login screen for a result, and a RESULT_OK
 * from it closes this screen. Any other result, the cancel link or back asks for confirmation
 * through Message.ShowMessage and finishes only from its callback.
 */
package com.mitabex.ebookengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.litres.ui.ActivityLitresLogin;
import com.mitabex.ebookengine.utils.FontManager;

public class ActivityStartNeedLitres extends Activity {
	private TextView txtCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int width = TheApp.RM().getMessageWidth();
		int height = TheApp.RM().getMessageHeight();
		// The side is the smaller of the message width and height, so the square fits both.
		int sz = Math.min(width, height);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(TheApp.RM().get_layout_activity_start_need_litres_layout(), null);
		
		this.setContentView(view, new LinearLayout.LayoutParams(sz,sz));
		
		Typeface bold = FontManager.getFont(FontManager.FontFlavour.BOLD);
		
		txtCancel = (TextView)findViewById(TheApp.RM().get_id_txtCancel());
		SpannableString content = new SpannableString(txtCancel.getText().toString());
		// The underline spans the whole cancel text, since the span string is built from that same
		// text.
		content.setSpan(new UnderlineSpan(), 0, txtCancel.length(), 0);
		txtCancel.setText(content);
		
		TextView fabSignin = (TextView)findViewById(TheApp.RM().get_id_txtMsg());
		TextView btnPositive = (TextView)findViewById(TheApp.RM().get_id_btnPositive());
		
		((TextView)findViewById(TheApp.RM().get_id_txtHeader())).setTypeface(bold);
		fabSignin.setTypeface(bold);
		btnPositive.setTypeface(bold);
		txtCancel.setTypeface(bold);
		
		GeneralSettings gs = new GeneralSettings();
		// Each creation sets the turn-on action of a fresh GeneralSettings to HOME_SCREEN.
		gs.setTurnOnAction(GeneralSettings.TurnOnAction.HOME_SCREEN);
	}

	public void onClickOk(View v){
		// The request code is not checked in onActivityResult; only the result code decides.
		startActivityForResult(new Intent(this, ActivityLitresLogin.class), 1);
	}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     super.onActivityResult(requestCode, resultCode, data);
     switch (resultCode) {
     case RESULT_OK:
    	 finish();
         break;
     default:
    	 onBackPressed();
         break;
     }
}

	public void onClickCancel(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; finish() runs only from the message's Runnable.
		Message.ShowMessage(this, TheApp.RM().get_string_title_activity_home(), TheApp.RM().get_string_startNeedWifiCancelMsg(), new Runnable() {
			@Override
			public void run() {
				ActivityStartNeedLitres.this.finish();
			}
		});
	}
}
