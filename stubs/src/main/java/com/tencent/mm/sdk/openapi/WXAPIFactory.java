package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Stand-in for the WeChat SDK (not served by any registry). sendReq hands the message to the
 * WeChat app (package com.tencent.mm) by intent; getWXAppSupportAPI answers the installed app's
 * version code (0 without it); handleIntent turns a result intent (extras errCode, errStr,
 * transaction) into a BaseResp for onResp.
 */
public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND = "com.tencent.mm.SEND_MESSAGE";

	public static IWXAPI createWXAPI(Context activityContext, final String appId) {
		final Context context = activityContext == null ? null : activityContext.getApplicationContext();
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// The id is ignored and true is always returned in this stub, whereas the WeChat
				// SDK registers the app id with the installed WeChat app.
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", appId);
				intent.putExtra("transaction", req.transaction);
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					intent.putExtra("scene", send.scene);
					intent.putExtra("title", send.message.title);
					intent.putExtra("description", send.message.description);
					intent.putExtra("thumbData", send.message.thumbData);
					if (send.message.mediaObject instanceof WXWebpageObject) {
						intent.putExtra("webpageUrl", ((WXWebpageObject) send.message.mediaObject).webpageUrl);
					}
				}
				if (context.getPackageManager().resolveActivity(intent, 0) == null) {
					return false;
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
				resp.errStr = intent.getStringExtra("errStr");
				resp.transaction = intent.getStringExtra("transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
