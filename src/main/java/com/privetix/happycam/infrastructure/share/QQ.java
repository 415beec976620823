/*
 * Shares a work to QQ chat or Qzone through the Tencent SDK, acting itself as the SDK result
 * listener. shareWork checks that the QQ app is installed, stores the calling activity and
 * dispatches on the platform flag. The callbacks later show success or failure on that stored
 * activity. The Tencent instance is created lazily once and then reused.
 */
package com.privetix.happycam.infrastructure.share;

import android.app.Activity;
import android.os.Bundle;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * QQ 分享
 */
public class QQ implements IUiListener {
	private static QQ _instance;
	private App app = App.getApp();
	private Tencent mTencent;
	/**
	 * Set by shareWork and read by onComplete and onError, so the callbacks reach the activity of
	 * the latest share.
	 */
	private Activity mActivity;

	public static QQ getInstance() {
		if (_instance == null) {
			_instance = new QQ();
		}
		return _instance;
	}

	public Tencent getTencent() {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", app.getApplicationContext());
		}
		return mTencent;
	}

	/**
	 * 分享作品到QQ
	 * 
	 * @param activity
	 * @param platform
	 *            QQ好友或QQ空间
	 * @param work
	 *            要分享的作品
	 */
	public void shareWork(final Activity activity, final int platform, Work work) {
		// Without QQ installed only a warning shows and nothing is shared; a platform flag other
		// than QQ or Qzone also does nothing.
		if (!SystemUtil.isPackageInstalled(activity, "com.tencent.mobileqq")) {
			UIHelper.showTopWornMessage(activity, activity.getString(R.string.tips_installQQ));
		} else {
			mActivity = activity;
			if (ShareManager.PLATFORM_QQ == platform) {
				share2chat(activity, work, this);
			} else if (ShareManager.PLATFORM_TENGXUN_ZONE == platform) {
				share2zone(activity, work, this);
			}
		}
	}

	/**
	 * 分享至聊天
	 * 
	 * @param activity
	 * @param work
	 *            要分享的作品
	 * @param listener
	 *            回调
	 * @return
	 */
	public boolean share2chat(Activity activity, Work work, IUiListener listener) {
		Tencent tencent = getTencent();
		// Returns false only if the SDK handed back no instance; true means the request was passed
		// on, not that sharing succeeded.
		if (tencent == null) {
			return false;
		}
		// Both requests send title, summary, target link and thumbnail; chat takes one imageUrl
		// string, Qzone a list.
		Bundle params = new Bundle();
		params.putInt("req_type", 1); // 分享类型
		String title = work.getTitle() + " " + "- 爱拍·视频拜年";
		params.putString("title", title);
		String summary = "新年到，我拍了段视频给您拜年啦，快来看看吧！";
		params.putString("summary", summary);
		String webUrl = work.getShareUrl();
		params.putString("targetUrl", webUrl);
		params.putString("imageUrl", work.getThumbPath());
		params.putString("appName", activity.getString(R.string.app_name));// 应用名称
		params.putInt("cflag", 2);
		tencent.shareToQQ(activity, params, listener);
		return true;
	}

	/**
	 * 分享至空间
	 * 
	 * @param activity
	 * @param work
	 *            要分享的作品
	 * @param listener
	 *            回调
	 * @return
	 */
	public boolean share2zone(Activity activity, Work work, IUiListener listener) {
		Tencent tencent = getTencent();
		if (tencent == null) {
			return false;
		}

		final Bundle params = new Bundle();

		String title = work.getTitle() + " " + "- 爱拍·视频拜年";
		params.putString("title", title);
		String summary = "新年到，我拍了段视频给您拜年啦，快来看看吧！";
		params.putString("summary", summary);
		params.putString("targetUrl", work.getShareUrl());
		params.putInt("req_type", 1);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(work.getThumbPath());
		// Qzone expects imageUrl as a string list, here holding just the one thumbnail path.
		params.putStringArrayList("imageUrl", imageUrls);
		tencent.shareToQzone(activity, params, listener);
		return true;
	}

	@Override
	public void onCancel() {
		//分享取消时回调
	}

	@Override
	public void onComplete(Object response) {
		// When this object is the listener, shareWork must have run first so that mActivity is
		// set.
		UIHelper.showTopTipMessage(mActivity, mActivity.getString(R.string.shareSuccess));
	}

	@Override
	public void onError(UiError errMsg) {
		UIHelper.showTopWornMessage(mActivity, mActivity.getString(R.string.shareFailed));
	}
}
