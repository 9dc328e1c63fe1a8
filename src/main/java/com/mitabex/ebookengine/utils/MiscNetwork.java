/*
 * Connectivity helpers that respect the user's Wi-Fi-only setting. They can show a dialog asking
 * for a connection and fetch a URL as a stream on the calling thread.
 */
package com.mitabex.ebookengine.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitabex.ebookengine.GeneralSettings;
import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.ui.NeedWifiDialog;

import java.io.IOException;
import java.io.InputStream;

public class MiscNetwork {
  /**
   * A null ctx falls back to the application context. A network type the manager doesn't report
   * counts as DISCONNECTED.
   */
  public static boolean isNetworkConnected(Context ctx) {
    if (null == ctx)
      ctx = TheApp.getContext();
    try {
      ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo.State mobileNetwork = NetworkInfo.State.DISCONNECTED;
      if (null != mobile)
        mobileNetwork = mobile.getState();

      final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo.State wifiNetwork = NetworkInfo.State.DISCONNECTED;
      if (null != wifi)
        wifiNetwork = wifi.getState();

      // The setting is read on every call. When it is on, only a connected Wi-Fi counts; otherwise
      // either mobile or Wi-Fi being connected is enough.
      boolean updateOnlyWifi = new GeneralSettings().getUpdateOnlyWifi();
      if (!updateOnlyWifi && (mobileNetwork.equals(NetworkInfo.State.CONNECTED) || wifiNetwork.equals(NetworkInfo.State.CONNECTED)))
        return true;
      else if (updateOnlyWifi && wifiNetwork.equals(NetworkInfo.State.CONNECTED))
        return true;
      else
        return false;
    }
    catch (SecurityException e) { return false; }  // permission ACCESS_NETWORK_STATE could be missed
  }

  /**
   * Returns false after showing NeedWifiDialog, so callers can simply abort when this is false.
   */
  public static boolean checkInternetAndShowMessage(Context ctx) {
    if (isNetworkConnected(ctx))
      return true;
    NeedWifiDialog.show(ctx);
    return false;
  }

  /**
   * Blocks the calling thread and checks no connectivity first. IOException is swallowed and null
   * is returned, so callers must test for null.
   */
  public static InputStream getFromNetworkInThisThread(String url) {
    try {
      return LitresQuery.getInputStreamFromNetwork(new LitresQuery.LitresQueryData(url), LitresQuery.ConnectType.GET, TheApp.getInstance().getUserAgent());
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
