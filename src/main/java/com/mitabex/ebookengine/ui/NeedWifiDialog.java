/*
 * Network gate that checks connectivity through MiscNetwork. When there is none, it shows a Wi-Fi
 * warning message whose button opens the system Settings screen.
 */
package com.mitabex.ebookengine.ui;

import android.content.Context;
import android.content.Intent;

import com.mitabex.ebookengine.Message;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.MiscNetwork;

public class NeedWifiDialog {
    private NeedWifiDialog() {
        // class is for statics only
    }

    public static void show(final Context context) {
        Message.ShowMessage(context, TheApp.RM().get_string_warningMsgWifiDisabled(),
                TheApp.RM().get_string_warningMsgWifiDisabledGotoSetting(),
                TheApp.RM().get_string_startNeedWifiBtn(), true, new Runnable() {
                    @Override
                    public void run() {
                        // Opens the general Settings screen, started from the context that was
                        // passed to show.
                        Intent intentCredentialsError = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        context.startActivity(intentCredentialsError);
                    }
                });
    }

    /**
     * Returns true when connected. Otherwise it shows the warning and returns false, so callers
     * can stop the action that needs the network.
     */
    public static boolean chechInternetAndShowDialog(Context context) {
        boolean isNetworkConnected = MiscNetwork.isNetworkConnected(context);

        if(!isNetworkConnected) {
            show(context);
            return false;
        }
        else return true;
    }

}
