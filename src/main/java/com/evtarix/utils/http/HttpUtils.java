/*
 * Classifies the active network from ConnectivityManager. The order of checks decides the code: no
 * connection first, then Wi-Fi, then a WAP APN name, and then the mobile subtype.
 */
package com.evtarix.utils.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class HttpUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
	}

	/** Whether a network is connected. */
	public static boolean isConnNet(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** 0 none, 1 WAP, 2 2G, 3 3G or faster, 4 Wi-Fi. */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A null network and one that exists but is not connected both count as none.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Wi-Fi is tested before the APN, so a Wi-Fi network is never reported as WAP.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 4;
		}
		String apn = info.getExtraInfo();
		// The match ignores case: an APN named "Wap.example" gives 1, whatever its subtype.
		if (apn != null && apn.toLowerCase().contains("wap")) {
			return 1;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return 2;
		// Any subtype not listed above gives 3, including NETWORK_TYPE_UNKNOWN.
		default:
			return 3;
		}
	}
}
