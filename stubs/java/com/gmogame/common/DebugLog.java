/*
 * Stand-in for the carrier billing SDK's DebugLog: writes to android.util.Log.
 */
package com.gmogame.common;

import android.util.Log;

public class DebugLog {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
