/*
 * Stand-in for the old WeChat open SDK's request base type, which onReq receives: transaction
 * identifies the request.
 */
package com.tencent.mm.sdk.openapi;

public class BaseReq {
	public String transaction;
}
