/*
 * Registers an account with an MD5-hashed password on the Backend and drives LoginActivity. An
 * empty password and a wrong one are refused with their messages and leave the user logged out.
 * The right password finishes the page with RESULT_OK and puts the bid and the hash on User.
 * Ui.nextStart is then given 11000, after which User must again be logged in with the same bid.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.presentation.activitys.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void accountAndPasswordLogIn() throws Exception {
		Backend.Account account = new Backend.Account();
		account.bid = "20001";
		account.email = "fan@mail.example";
		account.nickname = "老粉丝";
		account.thumb = "";
		account.password = MD5.getMD5("secret12");
		account.resetPassword = false;
		backend.accounts.add(account);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Ui.type(login, R.id.accountET, "fan@mail.example");
		Ui.tap(login.findViewById(android.R.id.content), "登录");
		Ui.waitForTopMessage(login, "密码不能为空");

		Ui.type(login, R.id.passwordET, "wrong-password");
		Ui.tap(login.findViewById(android.R.id.content), "登录");
		Ui.waitForTopMessage(login, "帐号或密码错误");
		assertFalse(User.getInstance().isLogined());

		Ui.type(login, R.id.passwordET, "secret12");
		Ui.tap(login.findViewById(android.R.id.content), "登录");
		Screen.waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(User.getInstance().isLogined());
		assertEquals("20001", User.getInstance().getBid());
		// User holds the MD5 hash, not the typed text, which is the same form the Backend account
		// stores.
		assertEquals(MD5.getMD5("secret12"), User.getInstance().getPassword());

		Ui.nextStart(11000);
		Screen.waitUntil(() -> User.getInstance().isLogined());
		assertEquals("20001", User.getInstance().getBid());
	}
}
