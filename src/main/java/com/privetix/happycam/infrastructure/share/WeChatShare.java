/*
 * Shares a work to WeChat as a web-page message, to a chat or to Moments, through the WeChat SDK
 * handle registered on creation. shareWork checks that WeChat is installed, raises shareFlag and
 * builds the message on a new thread, because a remote thumbnail is downloaded synchronously
 * behind a cancellable progress dialog. Closing that dialog clears shareFlag, so the send is
 * skipped. A result can be kept with setResponse, read once with getResposne, and shown with
 * onResponse.
 */
package com.privetix.happycam.infrastructure.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.BitmapUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享
 * 
 */
public class WeChatShare {
	private static WeChatShare _instance;
	private App app = App.getApp();
	private IWXAPI api;
	/**
	 * Holds the last stored result until getResposne takes and clears it.
	 */
	private BaseResp response;
	/**
	 * Volatile because the dialog's close handler clears it while the worker thread reads it.
	 */
	private volatile boolean shareFlag;
	

	public static WeChatShare getInstance() {
		if (_instance == null) {
			_instance = new WeChatShare();
			_instance.init();
		}
		return _instance;
	}

	private void init() {
		// Uses the activity current at first use as the SDK context.
		api = WXAPIFactory.createWXAPI(app.getCurrentActivity(), "YOUR_WEIXIN_APP_ID");
		api.registerApp("YOUR_WEIXIN_APP_ID");
	}

	/**
	 * 保存回调数据
	 * 
	 * @param response
	 */
	public void setResponse(BaseResp response) {
		this.response = response;
	}

	/**
	 * 获取返回结果，获取后清空
	 * 
	 * @return
	 */
	public BaseResp getResposne() {
		BaseResp re = response;
		response = null;
		return re;
	}

	/**
	 * 分享
	 * 
	 * @param activity
	 * @param platform
	 *            分享至好友(聊天场景)或朋友圈
	 * @param work
	 *            要分享的作品
	 */

	public void shareWork(final Activity activity, final int platform, final Work work) {
		// 检查是否有安装应用程序
		if (!SystemUtil.isPackageInstalled(app.getApplicationContext(), "com.tencent.mm")) {
			UIHelper.showTopWornMessage(activity, activity.getString(R.string.tips_installWeixin));
			return;
		}
		// Raised before the thread starts, so only a dialog close during this share can cancel it.
		shareFlag = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendWebPage(platform, work);
			}
		}).start();
	}

	/**
	 * 发送文本消息
	 * 
	 * @param content
	 */
	private void sendTextMessage(String content) {
		// Registers the app again before each text message.
		init();
		// 初始化一个WXTextObject对象
		WXTextObject textobj = new WXTextObject();
		textobj.text = content;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(textobj);
		msg.description = content;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = new GetMessageFromWX.Req().transaction;
		// 将req的message赋值为msg
		req.message = msg;
		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	private void sendWebPage(final int platform, final Work work) {
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		// 填写网页的url
		String webUrl = work.getShareUrl();
		String title = work.getTitle();
		title += "- 爱拍·视频拜年";
		String desc = "新年到，我拍了段视频给您拜年啦，快来看看吧！";
		webpage.webpageUrl = webUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		Bitmap thumbBmp = null;
		String thumbPath = work.getThumbPath();
		// The thumbnail path must be non-null. http and https paths are downloaded, anything else
		// is decoded as a local file, and either may yield null.
		if (thumbPath.startsWith("http:") || thumbPath.startsWith("https:")) {
			UIHelper.popupProgressDialog("请稍候...", false, true, new DialogEx.ICloseHandler() {
				@Override
				public boolean onClose(DialogEx.CloseButton pCloseButton) {
					shareFlag = false;
					return false;
				}
			});
			// 网络图片，先同步下载
			thumbBmp = ImageLoader.getInstance().loadImageSync(thumbPath);
			UIHelper.removePopupDialog();
		} else {
			thumbBmp = BitmapFactory.decodeFile(work.getThumbPath());
		}
		if(shareFlag){//对用户是否取消操作进行判断
			if (thumbBmp != null) {
				// A null thumbnail leaves the message without thumbData; the byte conversion is
				// passed a 32 * 1024 = 32768 argument.
				msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true, 32 * 1024);
			}
			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = this.buildTransaction("webpage");
			req.message = msg;
			// Only WeChat API levels above this value get Moments for the circle platform; any
			// other platform, or an older level, goes to a chat session.
			if (api.getWXAppSupportAPI() > 0x21020001) {
				req.scene = (ShareManager.PLATFORM_WEIXIN_CIRCLE != platform) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			// 调用api接口发送数据到微信
			api.sendReq(req);
		}
	}

	/**
	 * 回调
	 * 
	 * @param resp
	 */
	public void onResponse(Activity activity, BaseResp resp) {
		// Error codes other than these three show nothing.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				UIHelper.showTopWornMessage(activity, activity.getString(R.string.denySend) + "\n" + resp.errStr);
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				UIHelper.showTopWornMessage(activity, activity.getString(R.string.shareCancel));
				break;
			case BaseResp.ErrCode.ERR_OK:
				UIHelper.showTopTipMessage(activity, activity.getString(R.string.shareSuccess));
				break;
		}
	}

	private String buildTransaction(final String type) {
		// Makes a request tag from the type and the current milliseconds; for example, type
		// webpage at 12345 ms gives webpage12345, and a null type gives just 12345.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
