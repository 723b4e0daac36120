/*
 * Stand-in for the old WeChat open SDK's API object. WeChat itself is not reached: what it
 * answers comes from whether the PackageManager holds WeChat (package com.tencent.mm) and its
 * versionCode, which stands for the WeChat API level.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class IWXAPI {
	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private final Context mContext;
	private boolean mRegistered = false;

	IWXAPI(Context context) {
		mContext = context;
	}

	/** Whether WeChat is installed. */
	public boolean isWXAppInstalled() {
		try {
			mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether the installed WeChat supports the API. */
	public boolean isWXAppSupportAPI() {
		return getWXAppSupportAPI() > 0;
	}

	/** The WeChat API level: its versionCode, 0 when it is missing. */
	public int getWXAppSupportAPI() {
		try {
			return mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Registers the app with WeChat; answers whether it could. */
	public boolean registerApp(String appId) {
		mRegistered = isWXAppInstalled();
		Log.i("WXApi", "register " + appId + " -> " + mRegistered);
		return mRegistered;
	}

	/** Sends a request; true only when WeChat is installed and the app registered. */
	public boolean sendReq(SendMessageToWX.Req req) {
		boolean sent = mRegistered && isWXAppInstalled();
		Log.i("WXApi", "sendReq " + req.transaction + " scene=" + req.scene + " -> " + sent);
		return sent;
	}

	/** Detaches the app from WeChat. */
	public void detach() {
		mRegistered = false;
		Log.i("WXApi", "detach");
	}
}
