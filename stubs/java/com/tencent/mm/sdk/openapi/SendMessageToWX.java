/*
 * Stand-in for the old WeChat open SDK's send-message request, SendMessageToWX.Req: message the
 * message, scene the scene (1 is the friends' timeline).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}
}
