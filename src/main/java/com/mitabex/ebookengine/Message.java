/*
 * Shows a modal message screen, configured through static fields that a ShowMessage overload fills
 * in before starting the activity class given by TheApp.RM().getMessageClass(). onCreate reads
 * those fields to pick one of three layouts: a tap-anywhere message, a message with positive and
 * optional negative buttons, or a caller-supplied layout. The click handlers run the stored
 * Runnable for the pressed control and then finish the activity. Because the state is static, only
 * one message is described at a time. Calling ShowMessage again before the previous screen is
 * created overwrites what that screen will show.
 */
package com.mitabex.ebookengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitabex.ebookengine.utils.FontManager;

public class Message extends Activity implements android.view.View.OnClickListener {

	/**
	 * Static so the values survive from the ShowMessage call to the new activity instance's
	 * onCreate and click handlers; each entry point rewrites them before calling startActivity.
	 */
	private static String header;
	private static Spanned msg;
	private static int mCustomLayout;
	private static Runnable runnable_ok;
	private static Runnable runnable_cancel;
	private static Runnable runnable3;
	
	/**
	 * Set by each public ShowMessage before it calls MakeMessage, because MakeMessage itself never
	 * sets it.
	 */
	private static MessageType messageType;
	private static String btnPositiveText;
	private static String btnNegativeText;
	private static boolean mIsBackVisible;
	
	private enum MessageType {
		NOBUTTONS,
		YESNOBUTTONS,
		CUSTOM_LAYOUT,
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Typeface reader_font = FontManager.getFont(FontManager.FontFlavour.BOLD);
		
		if (messageType == MessageType.NOBUTTONS) {
			// Plain message sized to the full message width and height from the resource manager;
			// the whole root is clickable, so a tap anywhere goes to onClick and runs runnable_ok.
			setContentView(((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(TheApp.RM().get_layout_activity_message(), null), 
					new LinearLayout.LayoutParams(TheApp.RM().getMessageWidth(), TheApp.RM().getMessageHeight()));
			LinearLayout root = (LinearLayout) findViewById(TheApp.RM().get_id_msgRoot());
			root.setBackgroundResource(TheApp.RM().get_drawable_roll_empty());
			root.setOnClickListener(this);
		}
		else if (messageType == MessageType.CUSTOM_LAYOUT) {
			setContentView(mCustomLayout);
			View root = (View) findViewById(TheApp.RM().get_id_root());
			// A custom layout gets no header or message text from this class; only the fonts of
			// its text views are set here.
			EbrActivity.fontToAllTextView(root);
		}
		else {
			// The button variant is a square whose side is the smaller dimension, e.g. 600 wide by
			// 400 high gives 400x400.
			int msgWidth = Math.min(TheApp.RM().getMessageWidth(), TheApp.RM().getMessageHeight());
			setContentView(((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(TheApp.RM().get_layout_activity_message_yesnobuttons(), null), 
					new LinearLayout.LayoutParams(msgWidth, msgWidth));
			LinearLayout root = (LinearLayout) findViewById(TheApp.RM().get_id_msgRoot());
			TextView tv = (TextView) findViewById(TheApp.RM().get_id_btnPositive());
			tv.setText(btnPositiveText);
			tv.setTypeface(reader_font);
			tv = (TextView) findViewById(TheApp.RM().get_id_btnNegative());
			// The int-id overload with no negative id and the string overload given a null
			// strNegative both leave this null, so only the positive button shows.
			if (btnNegativeText == null) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setText(btnNegativeText);
				tv.setTypeface(reader_font);
			}
			if (mIsBackVisible) {
				findViewById(TheApp.RM().get_id_btnBack()).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(TheApp.RM().get_id_btnBack()).setVisibility(View.GONE);
			}
			root.setBackgroundResource(TheApp.RM().get_drawable_roll_small());
		}

		if (messageType != MessageType.CUSTOM_LAYOUT) {
			TextView tv = (TextView) findViewById(TheApp.RM().get_id_txtHeader());
			// The leading tab indents the text; TextUtils.concat keeps any spans in msg, which a
			// plain string join would drop.
			tv.setText("\t" + header);
			tv.setTypeface(reader_font);
			tv = (TextView) findViewById(TheApp.RM().get_id_txtMsg());
			tv.setText(TextUtils.concat("\t", msg));
			tv.setTypeface(reader_font);
		}
	}

	/**
	 * Positive-button message with no back button; delegates with isBackVisible false.
	 */
	public static void ShowMessage(final Context context, int idHeader, int idMsg, int idPositive, Runnable runnable_ok) {
		ShowMessage(context, idHeader, idMsg, idPositive, false, runnable_ok);
	}
	
	public static void ShowMessage(final Context context, int idHeader, int idMsg, int idPositive, boolean isBackVisible, Runnable runnable_ok) {
		messageType = MessageType.YESNOBUTTONS;
		MakeMessage(context, 
				TheApp.getContext().getString(idHeader),
				TheApp.getContext().getString(idMsg), 
				TheApp.getContext().getString(idPositive),
				null, 
				isBackVisible, 
				runnable_ok);
	}

	public static void ShowMessage(final Context context, int idHeader, int idMsg, int idPositive, int idNegative, Runnable runnable_ok) {
		ShowMessage(context, idHeader, idMsg, idPositive, idNegative, false, runnable_ok);		
	}
	
	public static void ShowMessage(final Context context, int idHeader, int idMsg, int idPositive, int idNegative, boolean isBackVisible, Runnable runnable_ok) {
		messageType = MessageType.YESNOBUTTONS;
		MakeMessage(context, 
				TheApp.getContext().getString(idHeader),
				TheApp.getContext().getString(idMsg), 
				TheApp.getContext().getString(idPositive),
				TheApp.getContext().getString(idNegative), 
				isBackVisible, 
				runnable_ok);
	}

	/**
	 * Tap-anywhere message: the header and body come from string resources, and runnable_ok runs
	 * on the tap or on back.
	 */
	public static void ShowMessage(final Context context, int idHeader, int idMsg, Runnable runnable_ok) {
		ShowMessage(context, idHeader, idMsg, false, runnable_ok);		
	}

	public static void ShowMessage(final Context context, int idHeader, int idMsg, boolean isBackVisible, Runnable runnable_ok) {
		messageType = MessageType.NOBUTTONS;
		MakeMessage(context, 
				TheApp.getContext().getString(idHeader),
				TheApp.getContext().getString(idMsg),
				null, 
				null, 
				isBackVisible, 
				runnable_ok);
	}
	
	public static void ShowMessage(final Context context, String header, String msg, Runnable runnable_ok) {
		ShowMessage(context, header, msg, false, runnable_ok);
	}

	/**
	 * Keeps the caller's spans; always hides the back button whatever the other overloads allow.
	 */
	public static void ShowMessage(final Context context, String header, Spanned msg, Runnable runnable_ok) {
		messageType = MessageType.NOBUTTONS;
		MakeMessage(context,
				header,
				msg,
				null,
				null,
				false,
				runnable_ok);
	}

	public static void ShowMessage(final Context context, String header, String msg, boolean isBackVisible, Runnable runnable_ok) {
		messageType = MessageType.NOBUTTONS;
		MakeMessage(context, 
				header,
				msg,
				null, 
				null, 
				isBackVisible, 
				runnable_ok);
	}

	public static void ShowMessage(final Context context, String header, String msg, String strPositive, String strNegative, Runnable runnable_ok) {
		ShowMessage(context, header, msg, strPositive, strNegative, false, runnable_ok);		
	}

	public static void ShowMessage(final Context context, String header, String msg, String strPositive, String strNegative, boolean isBackVisible, Runnable runnable_ok) {
		messageType = MessageType.YESNOBUTTONS;
		MakeMessage(context, 
				header,
				msg, 
				strPositive, 
				strNegative, 
				isBackVisible, 
				runnable_ok);
	}
	
	/**
	 * Wraps the plain string so both paths store a Spanned in msg.
	 */
	private static void MakeMessage(final Context context, String header, String msg, String strPositive, String strNegative, boolean isBackVisible, Runnable runnable_ok) {
		MakeMessage(context, header, new SpannedString(msg), strPositive, strNegative, isBackVisible, runnable_ok);
	}
	
	/**
	 * Clears runnable_cancel and runnable3, so in the two non-custom modes only runnable_ok can
	 * ever run.
	 */
	private static void MakeMessage(Context context, String header, Spanned msg, String strPositive, String strNegative, boolean isBackVisible, Runnable runnable_ok) {
		Message.header = header;
		Message.msg = msg;
		btnPositiveText = strPositive;
		btnNegativeText = strNegative;
		mCustomLayout = 0;
		Message.runnable_ok = runnable_ok;
		Message.runnable_cancel = null;
		Message.runnable3 = null;
		mIsBackVisible = isBackVisible;

		Intent i = new Intent(context == null ? 
				TheApp.getContext() : context, 
				TheApp.RM().getMessageClass());
		// Without a caller context the application context is used, and Android requires
		// FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity context.
		if (context == null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context = TheApp.getContext();
		}
		context.startActivity(i);
	}

	/**
	 * Custom-layout entry point: it sets its own state and starts the activity directly instead of
	 * going through MakeMessage, and it leaves header and msg as they were.
	 */
	public static void ShowMessage(Context context, int customLayout, Runnable runnable_ok, Runnable runnable_cancel, Runnable runnable3) {
		messageType = MessageType.CUSTOM_LAYOUT;
		mCustomLayout = customLayout;
		btnPositiveText = null;
		btnNegativeText = null;
		Message.runnable_ok = runnable_ok;
		Message.runnable_cancel = runnable_cancel;
		Message.runnable3 = runnable3;
		mIsBackVisible = false;
		
		Intent i = new Intent(context == null ? 
				TheApp.getContext() : context, 
				TheApp.RM().getMessageClass());
		if (context == null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context = TheApp.getContext();
		}
		context.startActivity(i);
	}
	@Override
	public void onClick(View v) {
		if (runnable_ok != null) {
			runnable_ok.run();
		}
		finish();
	}

	/**
	 * The public one-argument View signature is the form Android accepts for android:onClick
	 * handlers in layout XML.
	 */
	public void onClickPositive(View v) {
		if (runnable_ok != null) {
			runnable_ok.run();
		}
		finish();
	}

	public void onClickNegative(View v) {
		// On a plain message, cancelling acts like the tap and runs runnable_ok; in button mode
		// runnable_cancel is always null, so there it only closes.
		if (messageType == MessageType.NOBUTTONS) {
			if (runnable_ok != null) {
				runnable_ok.run();
			}
		}
		else {
			if (runnable_cancel != null) {
				runnable_cancel.run();
			}
		}
		finish();
	}

	public void onClick3(View v) {
		if (runnable3 != null) {
			runnable3.run();
		}
		finish();
	}
	
	/**
	 * Back routes through the negative path, so its outcome depends on the message type as
	 * described above.
	 */
	public void onBackPressed() {
		onClickNegative(null);
	}

	public void onClickBack(View v) {
		onClickNegative(null);
	}

	public void onBack(View v) {
		onClickNegative(null);
	}

}
