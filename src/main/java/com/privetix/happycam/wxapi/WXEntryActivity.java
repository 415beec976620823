/*
 * Receives WeChat SDK callbacks: onCreate passes the launching intent to an API object, which
 * calls onReq or onResp. A response is stored on the WeChatShare singleton, and each callback
 * finishes the activity.
 */
package com.privetix.happycam.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.privetix.happycam.infrastructure.share.WeChatShare;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享结果的回调入口：交给WeChatShare，由下一个恢复的页面显示
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When handleIntent returns false, no callback is expected to finish the activity, so it
		// finishes here.
		if (!WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID").handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		WeChatShare.getInstance().setResponse(resp);
		finish();
	}
}
