/*
 * Posts a Work to one of two share platforms through one shared instance that keeps a token and
 * expiry for each platform. getInstance builds the instance once and loads both token pairs from
 * the app's shared preferences. share picks the pair for the chosen platform. With no token it
 * calls bind to open an authorization popup, which stores the new pair and then calls doShare.
 * doShare sends one multipart POST and, depending on the response code, shows a result message or
 * runs bind again so the user re-authorizes and the share repeats.
 */
package com.privetix.happycam.infrastructure.share;

import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.privetix.happycam.presentation.uicomponent.ShareAuthView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboServer {
	private static WeiboServer _instance;

	private String qq_custom_token, qq_expires_in;
	private String xinlang_custom_token, xinlang_expires_in;
	private AppData appData;
	private PopupWindow popupwin;
	private Activity activity;
	private Work work;
	/**
	 * These hold the share in progress. share sets them, and bind's callback and doShare's
	 * response handler read them later, so a second share started before the first finishes
	 * changes what those callbacks see.
	 */
	private int currentPlatform;
	private String currentToken;
	private String currentExpires;
	/**
	 * Kept so that closing the progress dialog can cancel the POST in flight.
	 */
	private RequestHandle request; 

	/**
	 * Values for share's platform argument. Any other value selects no token pair, so currentToken
	 * keeps whatever the previous share left in it.
	 */
	public interface PlatForm {
		public final static int xinlang = 1;
		public final static int qq = 2;
	}

	public static WeiboServer getInstance() {
		if (_instance == null) {
			_instance = new WeiboServer();
			_instance.init();
		}
		return _instance;
	}

	/**
	 * A missing preference key yields null, which share treats as not yet bound.
	 */
	private void init() {
		appData = AppData.getInstance();
		qq_custom_token = appData.getSharePrefs().getString("qq_custom_token", null);
		qq_expires_in = appData.getSharePrefs().getString("qq_expires_in", null);
		xinlang_custom_token = appData.getSharePrefs().getString("xinlang_custom_token", null);
		xinlang_expires_in = appData.getSharePrefs().getString("xinlang_expires_in", null);
	}

	public void share(int platform, Activity activity, Work work) {
		this.activity = activity;
		this.work = work;
		currentPlatform = platform;
		if (platform == PlatForm.qq) {
			currentToken = qq_custom_token;
			currentExpires = qq_expires_in;
		} else if (platform == PlatForm.xinlang) {
			currentToken = xinlang_custom_token;
			currentExpires = xinlang_expires_in;
		}
		// Only the token's presence is checked, not the stored expiry, so an expired token is
		// caught only when doShare gets a re-auth code back.
		if (StringUtil.isEmptyOrNull(currentToken)) {
			bind(true);
		} else {
			doShare();
		}
	}

	/**
	 * Shows ShareAuthView full-screen in a focusable popup and starts that platform's
	 * authorization; the result arrives only through the callback registered below.
	 */
	private void bind(final boolean shareAfterBind) {
		if (appData.popupWin != null) {
			appData.popupWin.dismiss();
			appData.popupWin = null;
		}
		final ShareAuthView shareView = new ShareAuthView(activity);
		shareView.setFocusable(true);
		shareView.setFocusableInTouchMode(true);

		popupwin = new PopupWindow(shareView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupwin.setFocusable(true);
		popupwin.setOutsideTouchable(true);
		popupwin.setBackgroundDrawable(new PaintDrawable());
		popupwin.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

		// The view is made focusable above so it receives Back, which closes the popup and
		// consumes the key without sharing.
		shareView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupwin.dismiss();
					popupwin = null;
					return true;
				}
				return false;
			}
		});

		shareView.setOnAuthCallBack(new ShareAuthView.OnAuthCallBack() {
			@Override
			public void onAuthSuccess(String token, String expires) {
				// The new pair becomes current for doShare at once and is also copied into the
				// platform's fields and persisted with apply, which writes asynchronously.
				currentToken = token;
				currentExpires = expires;

				if (currentPlatform == PlatForm.qq) {
					qq_custom_token = token;
					qq_expires_in = expires;
					appData
						.getSharePrefs()
						.edit()
						.putString("qq_custom_token", currentToken)
						.putString("qq_expires_in", currentExpires)
						.apply();
				} else if (currentPlatform == PlatForm.xinlang) {
					xinlang_custom_token = token;
					xinlang_expires_in = expires;
					appData
						.getSharePrefs()
						.edit()
						.putString("xinlang_custom_token", currentToken)
						.putString("xinlang_expires_in", currentExpires)
						.apply();
				}

				popupwin.dismiss();
				popupwin = null;
				if (shareAfterBind)
					WeiboServer.this.doShare();
			}
		});

		if (currentPlatform == PlatForm.qq) {
			shareView.authTencentWeibo();
		} else if (currentPlatform == PlatForm.xinlang) {
			shareView.authXinlangWeibo();
		}
	}

	/**
	 * Fills the three %s slots of the summary with the work's share URL and two download links,
	 * posts it with the work's details to a per-platform endpoint, and shows a progress dialog
	 * that the response handler removes.
	 */
	private void doShare(){
		String defaultShareInfo = "\u65b0\u5e74\u5230\uff0c\u6211\u62cd\u4e86\u6bb5\u89c6\u9891\u7ed9\u5927\u5bb6\u62dc\u5e74\u5566\uff0c\u5feb\u6765\u770b\u770b\u5427\uff01%s \u62cd\u62dc\u5e74\u89c6\u9891\uff0c\u7528\u7231\u62cd\u00b7\u89c6\u9891\u62dc\u5e74APP\uff01\u3010iOS\u4e0b\u8f7d\u3011%s \uff0c\u3010\u5b89\u5353\u4e0b\u8f7d\u3011%s";
		defaultShareInfo = String.format(defaultShareInfo, work.getShareUrl(),"http://itunes.apple.com/cn/app/idAPP_STORE_ID?mt=8", "http://download.example/app");
		
		String url  = null;
		// The two branches differ only in app id and platform segment, and the token travels
		// inside the URL. For any other platform value, url stays null.
		if(currentPlatform == PlatForm.qq){
			url = String.format("http://share.example/oauth2/%s/%s/add_share&token=%s",
					"QQ_APP_ID","txweibo",currentToken);
		}else if(currentPlatform == PlatForm.xinlang){
			url = String.format("http://share.example/oauth2/%s/%s/add_share&token=%s",
					"SINA_APP_ID","sinaweibo",currentToken);
		}
		
		RequestParams params = new RequestParams();
		params.put("title","\u62dc\u5e74\u5566");
		params.put("url", work.getShareUrl());
		params.put("comment","");
		params.put("summary",defaultShareInfo);
		params.put("playurl", work.getShareUrl());
		
		// An "http:" or "https:" thumbnail is sent by reference as "pic". Anything else is treated
		// as a local path and uploaded as "file". A missing file is only logged, and the request
		// is sent without an image.
		if(work.getThumbPath().startsWith("http:") || work.getThumbPath().startsWith("https:")){
			params.put("pic", work.getThumbPath());
		}else {
			try {
				params.put("file", new File(work.getThumbPath()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		request = NetClient.postAbsoluteUrl(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				UIHelper.removePopupDialog();
				String sharePlatform = "\u817e\u8baf\u5fae\u535a";
				if(currentPlatform==PlatForm.xinlang){
					sharePlatform = "\u65b0\u6d6a\u5fae\u535a";
				}
				try {
					// Code 1 is success; -1, -2 and -4 start authorization again and repeat the
					// share; -5 to -7 show a failure warning; any other code toasts the server's
					// msg. A missing code or msg lands in the JSONException branch.
					int code = json.getInt("code");
					switch (code) {
					case 1:
						UIHelper.showTopTipMessage(App.getApp().getCurrentActivity(),String.format("\u6210\u529f\u5206\u4eab\u5230%s\uff01", sharePlatform));
						break;
					// 重新授权后再分享
					case -1:
					case -2:
					case -4:
						// bind(true) reuses this share's activity and work, so a successful
						// re-auth posts the same work again.
						bind(true);
						break;
					// 分享失败
					case -5:
					case -6:
					case -7:
						UIHelper.showTopWornMessage(App.getApp().getCurrentActivity(), String.format("\u5206\u4eab\u5230%s\u5931\u8d25\uff01",sharePlatform));
						break;
					default:
						String msg = json.getString("msg");
						UIHelper.toast(msg);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UIHelper.toast("\u670d\u52a1\u5668\u6570\u636e\u51fa\u9519\uff01");
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				UIHelper.removePopupDialog();
				UIHelper.toast(responseString);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// An error status with a JSON body, or no answer at all, arrives here.
				onFailure(statusCode, headers, errorResponse != null ? errorResponse.optString("msg") : throwable.getMessage(), throwable);
			}
		});
		
		// Closing this dialog cancels the stored request, allowing interruption, and clears the
		// handle.
		UIHelper.popupProgressDialog("\u6b63\u5728\u5206\u4eab...", false, true, new DialogEx.ICloseHandler() {
			@Override
			public boolean onClose(DialogEx.CloseButton pCloseButton) {
				if(request!=null){
					request.cancel(true);
					request = null;
				}
				return false;
			}
		});
	}
}
