/*
 * Stand-in for the carrier billing SDK's NetworkType: the connection type from ConnectivityManager.
 * 0 none, 1 mobile through a WAP APN, 2 other mobile, 3 any other connection.
 */
package com.gmogame.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkType {

	public static int getConnectionType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 3;
		}
		String apn = info.getExtraInfo();
		return apn != null && apn.toLowerCase().contains("wap") ? 1 : 2;
	}
}
