/*
 * Stand-in for the old WeChat open SDK's WXWebpageObject.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
