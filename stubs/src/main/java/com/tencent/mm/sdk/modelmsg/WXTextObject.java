package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's text object (the SDK is not served by any registry).
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
