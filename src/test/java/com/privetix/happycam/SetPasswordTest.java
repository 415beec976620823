/*
 * Sets an email and a password for a quick-registered account through the two-step set-password
 * screen. It checks the validation messages for an invalid email, for passwords that differ, and
 * for a pair that is too short. With a valid pair the screen reports success and finishes. The
 * Backend account then holds the email and the MD5 of the password, and logging in with them
 * succeeds.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.presentation.activitys.SetPasswordActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void emailThenPasswordTwiceSetsThemAndTheyLogIn() {
		Ui.quickLogin("device-set");
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		Ui.type(set, R.id.emailET, "new@mail");
		set.findViewById(R.id.btnNext).performClick();
		// This address fails the email check, while the next one passes and moves the screen to
		// the password step.
		Ui.waitForTopMessage(set, "请输入正确的邮箱");
		Ui.type(set, R.id.emailET, "new@mail.example");
		set.findViewById(R.id.btnNext).performClick();
		assertEquals(View.GONE, set.findViewById(R.id.editEmailBox).getVisibility());
		assertEquals(View.VISIBLE, set.findViewById(R.id.editPasswordBox).getVisibility());

		Ui.type(set, R.id.passwordET1, "short");
		Ui.type(set, R.id.passwordET2, "shorter");
		set.findViewById(R.id.btnConfirm).performClick();
		// The mismatch is checked before the length; only when both fields match does "short",
		// five characters, fail the 6-32 length rule.
		Ui.waitForTopMessage(set, "两次输入的新密码不一致");
		Ui.type(set, R.id.passwordET2, "short");
		set.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(set, "密码长度：6-32位");

		Ui.type(set, R.id.passwordET1, "happy2015");
		Ui.type(set, R.id.passwordET2, "happy2015");
		set.findViewById(R.id.btnConfirm).performClick();
		Ui.waitForTopMessage(set, "设置密码成功");
		// The screen finishes only after a delay that follows the success message, hence the idle
		// before isFinishing is checked.
		Ui.idleFor(1500);
		assertEquals(true, set.isFinishing());
		Backend.Account account = backend.byBid(User.getInstance().getBid());
		assertEquals("new@mail.example", account.email);
		// The backend stores the MD5 of the password, the same hash Ui.login applies before
		// logging in.
		assertEquals(MD5.getMD5("happy2015"), account.password);
		assertEquals("new@mail.example", User.getInstance().getEmail());
		assertFalse(User.getInstance().isResetPassword());
		// Ui.login answers null on success, so the new email and password log in.
		assertNull(Ui.login("new@mail.example", "happy2015"));
	}
}
