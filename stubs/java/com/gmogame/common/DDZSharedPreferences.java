/*
 * Stand-in for the carrier billing SDK's DDZSharedPreferences: isCtwap tells whether the active
 * APN is ctwap.
 */
package com.gmogame.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DDZSharedPreferences {
	public final boolean isCtwap;

	private DDZSharedPreferences(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		isCtwap = info != null && "ctwap".equalsIgnoreCase(info.getExtraInfo());
	}

	public static DDZSharedPreferences getInstance(Context context) {
		return new DDZSharedPreferences(context);
	}
}
