/*
 * Reacts to every broadcast it receives by asking the application to post a volume-update event,
 * without inspecting the intent.
 */
package com.mitabex.ebookengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VolumeChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    TheApp.getInstance().postUpdateVolumeEvent();
  }

}
