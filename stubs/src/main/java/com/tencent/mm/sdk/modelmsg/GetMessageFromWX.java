package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's message request (the SDK is not served by any registry).
 */
public class GetMessageFromWX {
	public static class Req extends BaseReq {
	}
}
