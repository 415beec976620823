/*
 * Logs in a device account and gives it a known hashed old password on the Backend. It then walks
 * ResetPasswordActivity through its checks in order: mismatched new passwords, a too-short length,
 * a wrong old password, then success. After that it proves that the server hash changed and only
 * the new password logs in. Finally, an OK result from the find-password page must close a second
 * reset page.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.presentation.activitys.FindPasswordActivity;
import com.privetix.happycam.presentation.activitys.ResetPasswordActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void oldPasswordIsReplacedAndTheFindLinkCloses() {
		Ui.quickLogin("device-change");
		String bid = User.getInstance().getBid();
		// The account record holds MD5 hashes, which the assertion after the change also compares
		// against, so the hash is written here rather than the plain text.
		backend.byBid(bid).password = MD5.getMD5("oldpass1");

		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		Ui.type(reset, R.id.oldPasswordET, "oldpass1");
		Ui.type(reset, R.id.newPasswordET1, "newpass1");
		Ui.type(reset, R.id.newPasswordET2, "newpass2");
		reset.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(reset, "两次输入的新密码不一致");
		// Both new fields now match, so the expected rejection can only come from the 6 to 32
		// length rule.
		Ui.type(reset, R.id.newPasswordET1, "n");
		Ui.type(reset, R.id.newPasswordET2, "n");
		reset.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(reset, "密码长度：6-32位");
		Ui.type(reset, R.id.oldPasswordET, "guessed1");
		Ui.type(reset, R.id.newPasswordET1, "newpass1");
		Ui.type(reset, R.id.newPasswordET2, "newpass1");
		reset.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(reset, "原密码错误");

		Ui.type(reset, R.id.oldPasswordET, "oldpass1");
		reset.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(reset, "修改密码成功");
		// Advances 1.5 s of scheduler time, after which the page must be finishing.
		Ui.idleFor(1500);
		assertTrue(reset.isFinishing());
		assertEquals(MD5.getMD5("newpass1"), backend.byBid(bid).password);
		// As used here, Ui.login returns the error message for a failed login and null for a
		// successful one.
		assertEquals("帐号或密码错误", Ui.login(bid, "oldpass1"));
		assertNull(Ui.login(bid, "newpass1"));

		ResetPasswordActivity again = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		again.findViewById(R.id.findPasswordLabel).performClick();
		Intent find = Ui.nextStarted();
		assertEquals(FindPasswordActivity.class.getName(), find.getComponent().getClassName());
		// Delivering RESULT_OK as the find page's result must finish this page too.
		shadowOf(again).receiveResult(find, Activity.RESULT_OK, null);
		assertTrue(again.isFinishing());
	}
}
