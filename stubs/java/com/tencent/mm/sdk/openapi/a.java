/*
 * Stand-in for the old WeChat open SDK's request base type, which onReq receives.
 */
package com.tencent.mm.sdk.openapi;

public class a {
}
