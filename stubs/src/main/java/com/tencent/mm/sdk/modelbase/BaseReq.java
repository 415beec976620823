package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (the SDK is not served by any registry).
 */
public class BaseReq {
	public String transaction;
}
