/*
 * Central entry for sharing: holds a bitmask of platforms that ShareView turns into buttons. share
 * routes one platform flag to the matching QQ, WeChat, SMS or Weibo helper, using the app's
 * current activity.
 */
package com.privetix.happycam.infrastructure.share;

import android.app.Activity;
import android.content.Context;

import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.Work;

/**
 * 分享管理器
 */
public class ShareManager {
	/**
	 * Each flag is a distinct bit, so several can be combined in the mask.
	 */
	public static final int PLATFORM_XINLANG_WEIBO = 1 << 0;
	public static final int PLATFORM_TENGXUN_WEIBO = 1 << 1;
	public static final int PLATFORM_TENGXUN_ZONE = 1 << 2;
	public static final int PLATFORM_QQ = 1 << 3;
	public static final int PLATFORM_WEIXIN_FANS = 1 << 4;
	public static final int PLATFORM_WEIXIN_CIRCLE = 1 << 5;
	public static final int PLATFORM_VIRTUAL = 1 << 6;
	public static final int PLATFORM_MESSAGE = 1 << 7;

	private static ShareManager _instance;

	public static ShareManager getInstance() {
		if (_instance == null) {
			_instance = new ShareManager();
			// init runs once, on first creation, so the singleton starts with the default set.
			_instance.init();
		}
		return _instance;
	}

	Context context = null;

	private int availabelSharePlatform = 0x00;
	private QQ qqshare;
	private WeChatShare weChatShare;
	private MessageShare msgShare;
	private WeiboServer weiboServer;
	App app;

	public ShareManager() {
		qqshare = QQ.getInstance();
		weChatShare = WeChatShare.getInstance();
		msgShare = MessageShare.getInstance();
		weiboServer = WeiboServer.getInstance();
		app = App.getApp();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// Enables every flag except PLATFORM_VIRTUAL: bits 0 to 5 plus bit 7 give a mask of 63 +
		// 128 = 191.
		addSharePlatForm(PLATFORM_XINLANG_WEIBO) // 新浪微博
				.addSharePlatForm(PLATFORM_TENGXUN_WEIBO) // 腾讯微博
				.addSharePlatForm(PLATFORM_TENGXUN_ZONE) // QQ空间
				.addSharePlatForm(PLATFORM_QQ) // QQ分享
				.addSharePlatForm(PLATFORM_WEIXIN_FANS) // 微信好友
				.addSharePlatForm(PLATFORM_WEIXIN_CIRCLE) // 微信朋友圈
				.addSharePlatForm(PLATFORM_MESSAGE); // 短信
	}

	public int getAvailableSharePlatform() {
		return availabelSharePlatform;
	}

	public ShareManager addSharePlatForm(int platformFlag) {
		availabelSharePlatform |= platformFlag;
		return this;
	}

	public ShareManager delSharePlatform(int platformFlag) {
		// Clears only the given bits; for example, 191 with PLATFORM_QQ (8) removed leaves 183.
		availabelSharePlatform = (availabelSharePlatform & (~platformFlag));
		return this;
	}

	public ShareManager removeAllSharePlatform() {
		availabelSharePlatform = 0x00;
		return this;
	}

	/**
	 * 分享至指定平台
	 */
	public void share(final int platform, final Work work) {
		// Nothing happens without a current activity. The mask is not checked here, and a combined
		// mask or PLATFORM_VIRTUAL matches no case.
		Activity activity=app.getCurrentActivity();
		if(activity!=null){
			switch (platform) {
				case PLATFORM_XINLANG_WEIBO:
				case PLATFORM_TENGXUN_WEIBO:
					weiboServer.share(platform, activity, work);
					break;
				case PLATFORM_QQ:
				case PLATFORM_TENGXUN_ZONE:
					qqshare.shareWork(app.getCurrentActivity(), platform, work);
					break;
				case PLATFORM_WEIXIN_FANS:
				case PLATFORM_WEIXIN_CIRCLE:
					weChatShare.shareWork(app.getCurrentActivity(), platform, work);
					break;
				case PLATFORM_MESSAGE:
					msgShare.share(app.getCurrentActivity(), work);
					break;
			}
		}
	}
}
