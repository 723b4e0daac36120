/*
 * Stand-in for the old WeChat open SDK's send-message request: a_3 the transaction, b the message,
 * c the scene (1 is the friends' timeline).
 */
package com.tencent.mm.sdk.openapi;

public class e extends a {
	public String a_3;
	public WXMediaMessage b;
	public int c;
}
