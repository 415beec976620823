/*
 * Starts PersonalActivity logged out, registers through its button, and checks the logged-in view:
 * nickname, bid, the set-password label and a 32-pixel-wide avatar. It then adds a second account
 * with seven works, the first of them private, and switches to that account through LoginActivity.
 * After a pause and resume it expects three rows of works, the change-password label and a
 * see-more link to that account's home page. A tap on the first work opens a popup whose play
 * entry starts a play url.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.presentation.activitys.LoginActivity;
import com.privetix.happycam.presentation.activitys.PersonalActivity;
import com.privetix.happycam.presentation.activitys.SetPasswordActivity;
import com.privetix.happycam.presentation.activitys.WebPlayActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void registerShowsZoneInfoThenSwitchingAccountReloadsItsWorks() throws Exception {
		Ui.setAndroidId("device-personal");
		Ui.bindDownloadService();
		ActivityController<PersonalActivity> controller = Robolectric.buildActivity(PersonalActivity.class).setup();
		PersonalActivity personal = controller.get();
		View unlogin = personal.findViewById(R.id.unloginFragment);
		View logined = personal.findViewById(R.id.loginedFragment);
		// Idling for zero runs only tasks that are already due, so the logged-out layout is
		// checked after startup work has run.
		Ui.idleFor(0);
		assertEquals(View.VISIBLE, unlogin.getVisibility());
		assertEquals(View.GONE, logined.getVisibility());

		personal.findViewById(R.id.btnRegister).performClick();
		Screen.waitUntil(() -> personal.findViewById(R.id.suggestionBox).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, logined.getVisibility());
		assertEquals(View.GONE, unlogin.getVisibility());
		assertEquals(User.getInstance().getNickname(), text(personal, R.id.userNameLabel));
		assertEquals(User.getInstance().getBid(), text(personal, R.id.userBidLabel));
		assertEquals("设置密码", text(personal, R.id.setPassword));
		ImageView avatar = (ImageView) personal.findViewById(R.id.userThumb);
		// Polls until the avatar bitmap is 32 pixels wide, which is the size expected once the
		// loaded image is set.
		Screen.waitUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 32);
		personal.findViewById(R.id.setPassword).performClick();
		assertEquals(SetPasswordActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());

		Backend.Account fan = new Backend.Account();
		fan.bid = "30001";
		fan.email = "star@mail.example";
		fan.nickname = "拜年明星";
		fan.thumb = "http://img.webhost.example/thumb/1.png";
		fan.password = MD5.getMD5("star2015");
		fan.resetPassword = false;
		backend.accounts.add(fan);
		// Works 1 to 7 are added in order, and only work 1 is private.
		for (int i = 1; i <= 7; i++) {
			Backend.Work work = new Backend.Work();
			work.gameid = 5100;
			work.bid = fan.bid;
			work.title = "明星拜年" + i;
			work.nickname = fan.nickname;
			work.isPrivate = i == 1;
			backend.addWork(work, Backend.seed("thumb.png"), "png");
		}

		((ViewGroup) personal.findViewById(R.id.boxRight)).getChildAt(0).performClick();
		Intent switchIntent = Ui.nextStarted();
		assertEquals(LoginActivity.class.getName(), switchIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, switchIntent).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.registerBox).getVisibility());
		Ui.type(login, R.id.accountET, "star@mail.example");
		Ui.type(login, R.id.passwordET, "star2015");
		Ui.tap(login.findViewById(android.R.id.content), "登录");
		Screen.waitUntil(login::isFinishing);
		// The first page is paused and resumed as on return from login, and the checks below
		// expect it to show the new account.
		controller.pause().resume();

		LinearLayout rows = (LinearLayout) personal.findViewById(R.id.videosBox);
		// Three rows with two tiles in the first means six of the seven works are shown, and the
		// first tile holds work 7, so the newest comes first.
		Screen.waitUntil(() -> rows.getChildCount() == 3);
		assertEquals("拜年明星", text(personal, R.id.userNameLabel));
		assertEquals("修改密码", text(personal, R.id.setPassword));
		assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());
		// Unlike after the fresh registration, the suggestion box must be gone for this account.
		assertEquals(View.GONE, personal.findViewById(R.id.suggestionBox).getVisibility());
		View seeMore = personal.findViewById(R.id.btnSeeMore);
		assertEquals(View.VISIBLE, seeMore.getVisibility());
		seeMore.performClick();
		Intent home = Ui.nextStarted();
		assertEquals(WebPlayActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("http://m.vendor.example/home/30001", home.getStringExtra("url"));

		View first = ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
		assertEquals("明星拜年7", ((TextView) first.findViewById(R.id.titleLabel)).getText().toString());
		first.performClick();
		PopupWindow choose = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Choosing play must dismiss the popup and start a page with a play url.
		choose.getContentView().findViewById(R.id.playLabel).performClick();
		assertFalse(choose.isShowing());
		assertTrue(Ui.nextStarted().getStringExtra("url").startsWith("http://m.vendor.example/play/"));
	}

	/**
	 * Reads a TextView's text as a String for assertEquals.
	 */
	private static String text(PersonalActivity personal, int id) {
		return ((TextView) personal.findViewById(id)).getText().toString();
	}
}
