/*
 * Stand-in for the old WeChat open SDK's response base type, which onResp receives.
 */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
}
