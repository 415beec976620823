/*
 * Collects an email address, validates it, and asks User to send a password-reset mail while a
 * progress dialog is shown. Closing that dialog cancels the request through the inherited
 * requestHandler. On success, a tip dialog appears, and closing it finishes the screen with
 * RESULT_OK.
 */
package com.privetix.happycam.presentation.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;

public class FindPasswordActivity extends BaseActivity {
	
	private EditText emailET;
	private Button confirmBtn;
	
	@Override
	public int getLayoutView() {
		return R.layout.find_password;
	}

	@Override
	public void initData() {
	}

	@Override
	public void onInjectView(View contentView) {
		emailET = (EditText) findViewById(R.id.emailET);
		confirmBtn = (Button) findViewById(R.id.confirmBtn);
	}

	@Override
	public void afterView() {
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkEmail()) {
					String email = emailET.getText().toString();
					// The returned handle goes into requestHandler so that cancelNetRequest from
					// the progress dialog can stop this request.
					requestHandler = User.getInstance().findPassword(email, "", new User.NetCallBack() {
						@Override
						public void onSuccess() {
							// The progress dialog is removed before the tip dialog is shown.
							UIHelper.removePopupDialog();
							
							UIHelper.popupTipDialog("找回密码邮件已发送至该邮箱，请查收并设置新密码。", new DialogEx.ICloseHandler() {
								@Override
								public boolean onClose(DialogEx.CloseButton pCloseButton) {
									setResult(RESULT_OK);
									finish();
									return false;
								}
							});
						}
						@Override
						public void onFaild(String message) {
							UIHelper.showTopWornMessage(FindPasswordActivity.this, message);
							UIHelper.removePopupDialog();
						}
					});
					
					// Shown after the request starts; closing it cancels whatever request
					// requestHandler currently holds.
					UIHelper.popupProgressDialog("操作中...", false, true, new DialogEx.ICloseHandler() {
						@Override
						public boolean onClose(DialogEx.CloseButton pCloseButton) {
							cancelNetRequest();
							return false;
						}
					});
				}
			}
		});
	}
	
	/**
	 * Checks for an empty address first and then its format, returning true only when both checks
	 * pass.
	 */
	private boolean checkEmail() {
		boolean result = false;
		
		String email = emailET.getText().toString();
		if (StringUtil.isEmptyOrNull(email)) {
			UIHelper.showTopWornMessage(this, "请输入邮箱地址");
		} else if (!StringUtil.isEmailFormat(email)) {
			UIHelper.showTopWornMessage(this, "请输入正确的邮箱");
		} else {
			result = true;
		}
		
		return result;
	}
}
