/*
 * Stand-in for the old WeChat open SDK's API factory (the SDK is not served by any registry):
 * a(context, appId, check) returns the API object, c.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class f {

	public static c a(Context context, String appId, boolean check) {
		return new c(context);
	}
}
