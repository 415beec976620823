/*
 * Profile header showing the user's avatar, name, bid, phone binding state and a password link.
 * The constructor inflates zone_infobox, finds the views, then onInit and addEvent attach
 * listeners; the public setters let the owner fill in the labels. The listeners read the User
 * singleton at click time: the avatar opens the home page when logged in, the password link picks
 * one of two activities, and the phone label opens a BindPhone dialog only when no number is set.
 * The owner calls onDestory to close a dialog that may still be open.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.base.BindPhone;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.activitys.ResetPasswordActivity;
import com.privetix.happycam.presentation.activitys.SetPasswordActivity;

public class ZoneInfoBox extends FrameLayout{

	CircleImageView userThumb;
	TextView userNameLabel;
	TextView userBidLabel;
	TextView bindPhone;
	TextView setPassword;
	BindPhone mBindPhoneDialog;

	public ZoneInfoBox(Context context) {
		this(context, null);
	}

	public ZoneInfoBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.zone_infobox, this);
		userNameLabel = (TextView)findViewById(R.id.userNameLabel);
		userBidLabel = (TextView)findViewById(R.id.userBidLabel);
		bindPhone = (TextView)findViewById(R.id.bindPhone);
		setPassword = (TextView)findViewById(R.id.setPassword);
		userThumb = (CircleImageView)findViewById(R.id.userThumb);
		onInit();
		addEvent();
	}

	private void onInit() {
		// setFlags replaces all paint flags, leaving only underline and anti-aliasing.
		setPassword.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		userThumb.setImageResource(R.drawable.user_thumb);
		userThumb.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing when the user is not logged in.
				if (User.getInstance().isLogined()) {
					NetUtil.openUrl(AppData.getInstance().getHomeUrl(User.getInstance().getBid()));
				}
			}
		});
	}
	
	private void addEvent() {
		setPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// isResetPassword decides the screen: SetPasswordActivity when true,
				// ResetPasswordActivity otherwise.
				if (User.getInstance().isResetPassword()) {
					Intent intent = new Intent(getContext(), SetPasswordActivity.class);
					getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(getContext(), ResetPasswordActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
		
		bindPhone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap is ignored when a phone number is already set.
				if (StringUtil.isEmptyOrNull(User.getInstance().getPhoneNum())) {
					// Casts the context to Activity, so this view must live in an Activity.
					mBindPhoneDialog = new BindPhone((Activity)getContext());
					mBindPhoneDialog.setOnBindCallBack(new BindPhone.IOnBindCallBack() {
						
						@Override
						public void onBinded() {
							UIHelper.showTopTipMessage((Activity) getContext(), "绑定成功");
							mBindPhoneDialog.close();
							// Refreshes the label from the number User now holds, passing true if
							// it is still empty.
							refreshPhoneLabel(StringUtil.isEmptyOrNull(User.getInstance().getPhoneNum()));
						}

						@Override
						public void onBindFail(String message) {
							UIHelper.showTopWornMessage((Activity) getContext(), message);
						}
					});
					mBindPhoneDialog.show();
				}
			}
		});
	}
	
	public void setPWLabel(int resid) {
		setPassword.setText(resid);
	}
	
	public void setPWLabel(CharSequence text) {
		setPassword.setText(text);
	}

	public void setThumbURL(String url) {
		// The argument only gates the update; the URL actually applied is read from User.
		if (!StringUtil.isEmptyOrNull(url))  {
			userThumb.setUrl(User.getInstance().getThumb());
		}
	}

	public void refreshPhoneLabel(Boolean noPhoneNum) {
		// True shows a red underlined "未绑定"; false shows the stored phone number in grey.
		if (noPhoneNum) {
			bindPhone.setText(Html.fromHtml("<font color=\"#d43a07\"><u>未绑定</u></font>"));
		} else {
			bindPhone.setText(Html.fromHtml("<font color=\"#a8abab\">" + User.getInstance().getPhoneNum() + "</font>"));
		}
	}
	
	public void setUserBid(String bid) {
		userBidLabel.setText(bid);
	}
	
	public void setUserName(String name) {
		userNameLabel.setText(name);
	}
	
	public void onDestory() {
		// Closes the dialog if one was ever created. The field is not cleared, so a later call
		// closes the same dialog again.
		if (mBindPhoneDialog != null) {
			mBindPhoneDialog.close();
		}
	}
}
