/*
 * Base screen for the app's activities that fixes the setup order and shared back and keyboard
 * handling. onCreate calls initData, picks a layout through getLayoutView or onSetContentView,
 * then calls onInjectView and afterView, so subclasses only fill in these hooks. While resumed,
 * the activity registers itself in App as the current one, delivers any pending WeChat share
 * response and reports to Umeng analytics. The back key first dismisses popupView. onDestroy
 * unregisters the activity and cancels its network requests.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.share.WeChatShare;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.IView;
import com.privetix.happycam.presentation.uicomponent.HappyCamActionBar;
import com.loopj.android.http.RequestHandle;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends FragmentActivity implements IView, OnClickListener {

	private App app = App.getApp();
	protected HappyCamActionBar actionBar;
	protected RequestHandle requestHandler;// 请求句柄，退出时可取消请求
	public View popupView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData runs before the content view is set, so subclasses can set window flags or
		// fields that the layout step relies on.
		initData();
		int layoutId = getLayoutView();
		// A layout id of 0 means the subclass builds its own content in onSetContentView.
		if (layoutId != 0) {
			setContentView(layoutId);
		} else {
			onSetContentView();
		}
		onContentViewSetted();
		// Tapping the root view of the content reaches onClick, which hides the soft keyboard.
		View view = getRootView();
		view.setOnClickListener(this);
		actionBar = (HappyCamActionBar) findViewById(R.id.actionbar_happycam);
		// The action bar is optional and is only wired when the layout contains
		// actionbar_happycam.
		if (actionBar != null) {
			actionBar.findViewById(R.id.backView).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The back view finishes the activity only when the hook allows it.
					if (onActionBarBackHandle())
						finish();
				}
			});
		}
		// Null is passed, so implementations find their views with findViewById on the activity.
		onInjectView(null);
		afterView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
		// A share response stored by WeChatShare is handled by whichever activity resumes next.
		BaseResp resp = WeChatShare.getInstance().getResposne();
		if (resp != null) {
			WeChatShare.getInstance().onResponse(this, resp);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed when a popup was removed, so the first press closes the popup and a
		// second press leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果有弹出窗口， 消除窗口
			if (removePopupInContent()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when a popup was showing; clearing the reference lets the next back press
	 * go to the default handling.
	 */
	protected boolean removePopupInContent() {
		if (popupView != null) {
			UIHelper.removeContentView(this, popupView);
			popupView = null;
			return true;
		}
		return false;
	}

	/**
	 * Subclasses return false to keep the screen open when the action bar back view is tapped.
	 */
	protected boolean onActionBarBackHandle() {
		return true;
	}

	protected void onSetContentView() {
	};

	protected void onContentViewSetted() {

	}

	/**
	 * Cancels the single request kept in requestHandler and drops the handle so a second call does
	 * nothing.
	 */
	protected void cancelNetRequest() {
		if (requestHandler != null) {
			requestHandler.cancel(true);
			requestHandler = null;
		}
	}

	protected View getRootView() {
		return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}

	@Override
	public void onClick(View v) {
		// 如果点击空白窗口，隐藏软键盘
		if (v == getRootView()) {
			SystemUtil.hideSoftInput(this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 如果app.getCurrentActivity()取到本页面，说明本页面销毁，也清除当前页面的缓存
		if (app.getCurrentActivity() != null && app.getCurrentActivity() == this) {
			app.setCurrentActivity(null);
		}
		this.cancelNetRequest();
		// Also cancels every NetClient request tied to this context, beyond the one held in
		// requestHandler.
		NetClient.cancelRequests(this);
	}
}
