/*
 * Stand-in for the carrier billing SDK's SdkInit: the SDK is not rebuilt, so initialising it only
 * logs.
 */
package com.gmogame.common;

import android.app.Activity;
import android.util.Log;

public class SdkInit {

	public static void init(Activity activity) {
		Log.i("SdkInit", "init " + activity.getPackageName());
	}
}
