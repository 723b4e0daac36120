/*
 * Stand-in for the carrier billing SDK's ServerConfig: deviceParams holds the device values that
 * the SDK reads once per application: versionCode, imei, deviceId ("0" when unknown), imsi, lcdw,
 * lcdh and pkm.
 */
package com.gmogame.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class ServerConfig {
	private static ServerConfig sInstance;
	private final Context mAppContext;
	public final Map<String, String> deviceParams = new HashMap<String, String>();

	private ServerConfig(Context context) {
		mAppContext = context.getApplicationContext();
		try {
			deviceParams.put("versionCode", String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			deviceParams.put("versionCode", "0");
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		String imsi = null;
		try {
			deviceId = tm.getDeviceId();
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			// not permitted: fall back below
		}
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (deviceId == null) {
			deviceId = "0";
		}
		deviceParams.put("imei", deviceId);
		deviceParams.put("deviceId", deviceId);
		deviceParams.put("imsi", imsi == null ? "" : imsi);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		deviceParams.put("lcdw", String.valueOf(dm.widthPixels));
		deviceParams.put("lcdh", String.valueOf(dm.heightPixels));
		deviceParams.put("pkm", Build.MODEL);
	}

	public static synchronized ServerConfig getInstance(Context context) {
		if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
			sInstance = new ServerConfig(context);
		}
		return sInstance;
	}
}
