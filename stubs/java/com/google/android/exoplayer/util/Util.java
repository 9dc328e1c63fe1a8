// Stand-in for ExoPlayer v1's Util (com.google.android.exoplayer.util): the user-agent helper.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

public final class Util {
	private Util() {
	}

	public static String getUserAgent(Context context, String applicationName) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			versionName = "?";
		}
		// Ends here, unlike ExoPlayer, which appends an ExoPlayerLib version tag.
		return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}
}
