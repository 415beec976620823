/*
 * Adds an account with a known email to the Backend, then drives FindPasswordActivity through
 * three errors: an empty email, a malformed one and an unregistered one. A registered address then
 * raises the mail-sent dialog and finishes the page with RESULT_OK. The last mail the Backend
 * recorded must be addressed to that email.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privetix.happycam.presentation.activitys.FindPasswordActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void registeredEmailGetsTheMailTip() {
		Backend.Account account = new Backend.Account();
		account.bid = "20002";
		account.email = "lost@mail.example";
		backend.accounts.add(account);

		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		find.findViewById(R.id.confirmBtn).performClick();
		Ui.waitForTopMessage(find, "请输入邮箱地址");
		Ui.type(find, R.id.emailET, "lost-at-mail");
		find.findViewById(R.id.confirmBtn).performClick();
		Ui.waitForTopMessage(find, "请输入正确的邮箱");
		Ui.type(find, R.id.emailET, "nobody@mail.example");
		find.findViewById(R.id.confirmBtn).performClick();
		Ui.waitForTopMessage(find, "该邮箱未注册");

		Ui.type(find, R.id.emailET, "lost@mail.example");
		find.findViewById(R.id.confirmBtn).performClick();
		Ui.answerDialog(find, "找回密码邮件已发送至该邮箱，请查收并设置新密码。");
		Screen.waitUntil(find::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		// sentMails holds one array per mail with the recipient at index 0, and the last entry is
		// the one this request produced.
		String[] mail = backend.sentMails.get(backend.sentMails.size() - 1);
		assertEquals("lost@mail.example", mail[0]);
	}
}
