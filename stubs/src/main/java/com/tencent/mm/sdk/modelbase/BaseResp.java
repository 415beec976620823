package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's response (the SDK is not served by any registry).
 */
public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;
}
