/*
 * Changes the signed-in user's password: the user types the old password once and the new one
 * twice, and the new pair is checked locally before the request is sent. A valid confirm click
 * hashes both passwords with MD5.getMD5 and passes them to User.resetPassword, then shows a
 * progress dialog that cancels the request if it is closed. The callback clears that dialog and
 * either closes the screen after a short delay or shows the server's message. A link opens
 * FindPasswordActivity, and this screen also closes when that one returns RESULT_OK.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;

/**
 * 功能描述:
 *         修改密码
 */
public class ResetPasswordActivity extends BaseActivity {
    private EditText passwordET1;
    private EditText passwordET2;
    private EditText passwordETORI;
    private Button btnConfirm;
    private TextView findPasswordLabel;
    /**
     * Request code for FindPasswordActivity, matched again in onActivityResult.
     */
    private final static int CODE_FIND_PASSWORD = 10;

    @Override
    public int getLayoutView() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onInjectView(View containerView) {
        passwordET1 = (EditText) findViewById(R.id.newPasswordET1);
        passwordET2 = (EditText) findViewById(R.id.newPasswordET2);
        passwordETORI = (EditText) findViewById(R.id.oldPasswordET);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        findPasswordLabel=(TextView)findViewById(R.id.findPasswordLabel);
    }

    @Override
    public void afterView() {

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation, so it closes whether or not the input
                // passes.
                SystemUtil.hideSoftInput(ResetPasswordActivity.this);
                if (checkPassword()) {
                    // Only the new password pair is checked locally; the old password is sent as
                    // typed, after hashing, even when it is empty.
                    String passwordORI = passwordETORI.getText().toString();
                    String password1 = passwordET1.getText().toString();
                    // The handle kept in requestHandler is what cancelNetRequest acts on when the
                    // progress dialog below is closed; the request starts before that dialog
                    // opens.
                    requestHandler = User.getInstance().resetPassword(MD5.getMD5(passwordORI), MD5.getMD5(password1), new User.NetCallBack() {
                        @Override
                        public void onSuccess() {
                            UIHelper.showTopTipMessage(ResetPasswordActivity.this, "修改密码成功");
                            UIHelper.removePopupDialog();
                            // The finish is deferred by 1500 so the success tip is seen before the
                            // screen goes away.
                            UIHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ResetPasswordActivity.this.finish();
                                }
                            }, 1500);
                        }

                        @Override
                        public void onFaild(String message) {
                            UIHelper.showTopWornMessage(ResetPasswordActivity.this, message);
                            // The dialog is removed on failure too, so the user can edit the
                            // fields and try again.
                            UIHelper.removePopupDialog();
                        }
                    });
                    // Closing this dialog cancels the pending request, so neither callback above
                    // should then update the screen.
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

        findPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ResetPasswordActivity.this,FindPasswordActivity.class);
                startActivityForResult(intent, CODE_FIND_PASSWORD);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a RESULT_OK and this request code are needed; cancelling the find-password screen
        // leaves this one open.
        if (resultCode==RESULT_OK){
            if (requestCode==CODE_FIND_PASSWORD){
                finish();
            }
        }
    }


    /**
     * 验证输入密码格式
     */
    private boolean checkPassword() {
        // Mismatch is tested before length, so "abc" against "abd" gets only the mismatch warning;
        // with equal entries, 5 characters fail, 6 through 32 pass and 33 fail.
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
