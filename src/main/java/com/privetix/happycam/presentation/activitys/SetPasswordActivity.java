/*
 * Sets a password for an account by email in two steps shown on the same screen. Only the email
 * box is visible at first, and Next swaps it for the password box once checkEmail passes. Confirm
 * runs checkPassword, then sends the email as typed and the MD5.getMD5 hash of the new password
 * through User.setPassword, while a progress dialog waits. If that dialog is closed, the request
 * is cancelled. On success the screen closes after a delay; on failure the server message is shown
 * and the user stays on the password step.
 */
package com.privetix.happycam.presentation.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;

/**
 * 设置密码
 */
public class SetPasswordActivity extends BaseActivity {
    private EditText emailET;
    private EditText passwordET1;
    private EditText passwordET2;

    private Button btnNext;
    private Button btnCancel;
    private Button btnConfirm;
    /**
     * Container for the first step (email field plus Next and Cancel); only one of it and
     * editPasswordBox is visible at a time.
     */
    private View editEmailBox;
    private View editPasswordBox;

    @Override
    public int getLayoutView() {
        return R.layout.activity_set_password;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onInjectView(View containerView) {
        editEmailBox = findViewById(R.id.editEmailBox);
        emailET = (EditText) findViewById(R.id.emailET);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        editPasswordBox = findViewById(R.id.editPasswordBox);
        passwordET1 = (EditText) findViewById(R.id.passwordET1);
        passwordET2 = (EditText) findViewById(R.id.passwordET2);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        // Set once the views are found, so the screen always opens on the email step whatever
        // visibility the layout declares.
        onInit();
    }

    private void onInit() {
        editEmailBox.setVisibility(View.VISIBLE);
        editPasswordBox.setVisibility(View.GONE);
    }

    @Override
    public void afterView() {
        // Only a valid email advances; an invalid one leaves the email step visible with a
        // warning. There is no button back from the password step.
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmail()) {
                    editEmailBox.setVisibility(View.GONE);
                    editPasswordBox.setVisibility(View.VISIBLE);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.hideSoftInput(SetPasswordActivity.this);
                if (checkPassword()) {
                    // The email is read again here and is not re-checked; it is the one that
                    // passed checkEmail, since the email step is hidden afterwards.
                    String email = emailET.getText().toString();
                    String password = passwordET1.getText().toString();
                    // The password goes to the server only as the MD5.getMD5 result, never as
                    // plain text.
                    requestHandler = User.getInstance().setPassword(email,
                            MD5.getMD5(password), new User.NetCallBack() {
                                @Override
                                public void onSuccess() {
                                    // Here the dialog is removed before the tip is shown; the
                                    // finish is then held back by 1500 so the tip can be read.
                                    UIHelper.removePopupDialog();
                                    UIHelper.showTopTipMessage(SetPasswordActivity.this, "设置密码成功");
                                    UIHelper.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SetPasswordActivity.this.finish();
                                        }
                                    }, 1500);
                                }

                                @Override
                                public void onFaild(String message) {
                                    // The password step stays visible on failure, so the user can
                                    // correct the fields and confirm again.
                                    UIHelper.showTopWornMessage(SetPasswordActivity.this, message);
                                    UIHelper.removePopupDialog();
                                }
                            });

                    UIHelper.popupProgressDialog("操作中...",
                            false, true,
                            new DialogEx.ICloseHandler() {
                                @Override
                                public boolean onClose(
                                        DialogEx.CloseButton pCloseButton) {
                                    // Closing the progress dialog cancels the request tracked in
                                    // requestHandler.
                                    cancelNetRequest();
                                    return false;
                                }
                            });
                }
            }
        });

    }

    /**
     * 验证输入的邮箱格式
     */
    private boolean checkEmail() {
        // The empty-or-null test runs first, so a blank field gets the "enter an email" warning
        // instead of the format one; StringUtil.isEmailFormat decides the second case.
        boolean success = false;
        String email = emailET.getText().toString();

        if (StringUtil.isEmptyOrNull(email)) {
            UIHelper.showTopWornMessage(this, "请输入邮箱地址");
        } else if (!StringUtil.isEmailFormat(email)) {
            UIHelper.showTopWornMessage(this, "请输入正确的邮箱");
        } else {
            success = true;
        }
        return success;
    }

    /**
     * 验证输入密码格式
     */
    private boolean checkPassword() {
        // Same rules as on the reset screen: the two entries must match exactly, and the length
        // must be 6 to 32 inclusive, so 6 passes and 33 fails.
        boolean success = false;

        String password1 = passwordET1.getText().toString();
        String password2 = passwordET2.getText().toString();
        if (!password1.equals(password2)) {
            UIHelper.showTopWornMessage(this, "两次输入的新密码不一致");
        } else {
            if (password1.length() > 32 || password1.length() < 6) {
                UIHelper.showTopWornMessage(this, "密码长度：6-32位");
            } else {
                success = true;
            }
        }
        return success;
    }
}
