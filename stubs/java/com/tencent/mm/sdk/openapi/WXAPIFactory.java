/*
 * Stand-in for the old WeChat open SDK's API factory (the SDK is not served by any registry):
 * createWXAPI(context, appId, checkSignature) returns the API object, IWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI(context);
	}
}
