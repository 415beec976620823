/*
 * Shows a popup form where the user enters a phone number and an auth code to bind to the account.
 * The constructor inflates the layout and builds the popup but shows nothing; show and close put
 * it on and take it off the activity window. Pressing the bind button sends both trimmed inputs to
 * User.bindPhoneNumber, and the result goes to whatever IOnBindCallBack is set at that moment.
 */
package com.privetix.happycam.infrastructure.base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;

/**
 * 绑定手机弹窗
 */
public class BindPhone {

	public interface IOnBindCallBack {
		void onBinded();

		void onBindFail(String message);
	}

	private Activity mActivity;
	private PopupWindow popupWin;
	private EditText phoneET;
	private EditText authCodeET;
	private IOnBindCallBack mOnBindCallBack;

	public BindPhone(Activity activity) {
		mActivity = activity;
		View view = LayoutInflater.from(activity).inflate(R.layout.bind_phone, null);
		phoneET = (EditText) view.findViewById(R.id.phoneET);
		authCodeET = (EditText) view.findViewById(R.id.authCodeET);
		Button btnBind = (Button) view.findViewById(R.id.btnBind);
		btnBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are trimmed; empty fields are passed on as empty
				// strings, with no checks here.
				User.getInstance().bindPhoneNumber(phoneET.getText().toString().trim(),
						authCodeET.getText().toString().trim(), new User.NetCallBack() {
							@Override
							public void onSuccess() {
								// The listener is read when the result arrives, so a callback set
								// after the click still receives it; with none set the result is
								// dropped.
								if (mOnBindCallBack != null)
									mOnBindCallBack.onBinded();
							}

							@Override
							public void onFaild(String errorMsg) {
								if (mOnBindCallBack != null)
									mOnBindCallBack.onBindFail(errorMsg);
							}
						});
			}
		});
		// The last argument makes the popup focusable, which lets the two EditTexts take keyboard
		// input.
		popupWin = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWin.setBackgroundDrawable(new ColorDrawable(0xffffffff));
	}

	public void setOnBindCallBack(IOnBindCallBack pOnBindCallBack) {
		mOnBindCallBack = pOnBindCallBack;
	}

	public void show() {
		popupWin.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void close() {
		popupWin.dismiss();
	}
}
