/*
 * Drives phone binding from the personal page against the Backend. The phone label starts unbound
 * and opens a popup. Empty fields and a wrong SMS code are rejected without storing a phone. The
 * sent code is then accepted, which closes the popup and puts the number on the label, on the
 * server and in the User singleton. A later tap on the label must not open a new popup.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.presentation.activitys.PersonalActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void phoneLabelOpensBindingOnceAndShowsTheNumber() {
		Ui.quickLogin("device-phone");
		Ui.bindDownloadService();
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		TextView label = (TextView) personal.findViewById(R.id.bindPhone);
		assertEquals("未绑定", label.getText().toString());
		label.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View bind = popup.getContentView();
		bind.findViewById(R.id.btnBind).performClick();
		Ui.waitForTopMessage(personal, "请输入手机号码和验证码");

		((TextView) bind.findViewById(R.id.phoneET)).setText("13800138000");
		String sent = backend.sendSmsCode("13800138000");
		((TextView) bind.findViewById(R.id.authCodeET)).setText(sent.equals("000000") ? "111111" : "000000");
		bind.findViewById(R.id.btnBind).performClick();
		Ui.waitForTopMessage(personal, "验证码错误");
		// The rejected code must leave the account's phone empty on the server.
		assertEquals("", backend.byBid(User.getInstance().getBid()).phone);

		((TextView) bind.findViewById(R.id.authCodeET)).setText(sent);
		bind.findViewById(R.id.btnBind).performClick();
		Screen.waitUntil(() -> "13800138000".equals(label.getText().toString()));
		assertFalse(popup.isShowing());
		assertEquals("13800138000", backend.byBid(User.getInstance().getBid()).phone);
		assertEquals("13800138000", User.getInstance().getPhoneNum());

		label.performClick();
		// assertSame on the latest popup shows that once a phone is bound, the second tap created
		// no new window.
		assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}
}
