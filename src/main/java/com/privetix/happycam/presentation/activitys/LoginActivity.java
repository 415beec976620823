/*
 * Login screen offering password login and one-tap quick registration, both of which finish with
 * RESULT_OK on success. The account field is filled from the stored User. A "hideQuickLogin" extra
 * hides the registration box. onLogin sends an MD5 hash of the password and shows a progress
 * dialog only if the request is still pending after 1000 ms.
 */
package com.privetix.happycam.presentation.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.loopj.android.http.RequestHandle;

/**
 * 
 * @Description 登陆
 *
 */
public class LoginActivity extends BaseActivity {
	
	/**
	 * False unless the "hideQuickLogin" extra sets it; when true, afterView hides the registration
	 * box.
	 */
	private boolean hideQuickLogin;
	
	private EditText accountET;
	private EditText passwordET;
	private View registerBox;
	private TextView registerLabel;
	
	@Override
	public int getLayoutView() {
		return R.layout.activity_login;
	}

	@Override
	public void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("hideQuickLogin")) {
			hideQuickLogin = bundle.getBoolean("hideQuickLogin");
		}
	}

	@Override
	public void onInjectView(View contentView) {
		accountET = (EditText) findViewById(R.id.accountET);
		passwordET = (EditText) findViewById(R.id.passwordET);
		registerBox = findViewById(R.id.registerBox);
		registerLabel = (TextView) findViewById(R.id.registerLabel);
	}

	@Override
	public void afterView() {
		// Fills in the account last known to User.
		accountET.setText(User.getInstance().getAccount());
		
		registerLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterLink(registerLabel);
			}
		});
		
		if (hideQuickLogin) {
			registerBox.setVisibility(View.GONE);
		}
	}

	/**
	 * 登陆时输入的合法性检测
	 */
	private boolean check() {
		boolean result = false;

		String account = accountET.getText().toString();
		String password = passwordET.getText().toString();

		// The account is checked before the password, so only the first missing field is reported.
		if (StringUtil.isEmptyOrNull(account)) {
			UIHelper.showTopWornMessage(this, "帐号不能为空");
		} else if (StringUtil.isEmptyOrNull(password)) {
			UIHelper.showTopWornMessage(this, "密码不能为空");
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 登陆
	 */
	public void onLogin(View view) {
		SystemUtil.hideSoftInput(this);

		if (check()) {
			// A one-element array gives the callbacks and the delayed runnable a shared, mutable
			// flag that each can reach from its anonymous class.
			final boolean[] logining = {true}; // 登陆中的标记

			String account = accountET.getText().toString();
			String password = passwordET.getText().toString();

			// An MD5 hash of the password is sent rather than the raw text. The handle is kept
			// locally instead of in requestHandler, so the dialog cancels it directly.
			final RequestHandle requestHandle = User.getInstance().login(account, MD5.getMD5(password),
					new User.LoginCallBack() {
				@Override
				public void onSuccess() {
					logining[0] = false;

					UIHelper.removePopupDialog();

					setResult(RESULT_OK);
					finish();
				}
				@Override
				public void onFaild(String message) {
					logining[0] = false;

					UIHelper.removePopupDialog();
					UIHelper.showTopWornMessage(LoginActivity.this, message);
				}
			});

			// 主线程延迟执行
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (logining[0]) {
						// 登陆耗时操作，显示进度提示框
						UIHelper.popupProgressDialog("登录中...", false, true, new DialogEx.ICloseHandler() {
							@Override
							public boolean onClose(DialogEx.CloseButton pCloseButton) {
								// cancel(true) allows a request that is already running to be
								// interrupted.
								requestHandle.cancel(true);
								return false;
							}
						});
					}
				}
			}, 1000);
		}
	}

	/**
	 * 点击快速注册文本框事件
	 */
	public void onRegisterLink(View view) {
		SystemUtil.hideSoftInput(this);
		
		// The handle is stored in requestHandler so that cancelNetRequest from the progress dialog
		// can stop the quick registration.
		requestHandler = User.getInstance().loginQuick(new User.LoginCallBack() {
			@Override
			public void onSuccess() {
				UIHelper.removePopupDialog();

				setResult(RESULT_OK);
				finish();
			}
			@Override
			public void onFaild(String message) {
				UIHelper.removePopupDialog();
				UIHelper.showTopWornMessage(LoginActivity.this, message);
			}
		});
		
		UIHelper.popupProgressDialog("快速注册...", false, true, new DialogEx.ICloseHandler() {
			@Override
			public boolean onClose(DialogEx.CloseButton pCloseButton) {
				cancelNetRequest();
				return false;
			}
		});
	}
}
