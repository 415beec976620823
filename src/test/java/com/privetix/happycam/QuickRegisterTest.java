/*
 * Follows quick registration from the login screen. With an Android id set, the register link logs
 * the device in, finishes the screen with RESULT_OK, tells a User callback and saves the bid in
 * shared preferences. A simulated restart a minute later then logs in again from those
 * preferences, without creating a second account on the Backend.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.presentation.activitys.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class QuickRegisterTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void registerLinkLogsTheDeviceInAndNextStartLogsItInAgain() throws Exception {
		Ui.setAndroidId("device-quick");
		// A one-element array lets the lambda store the callback's value, because a captured local
		// must be effectively final.
		boolean[] told = { false };
		User.getInstance().addUserCallBack(isLogined -> told[0] = isLogined);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registerLabel).performClick();
		Screen.waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(User.getInstance().isLogined() && told[0]);
		Backend.Account account = backend.byBid(User.getInstance().getBid());
		assertEquals("device-quick", account.androidId);
		assertEquals(account.nickname, User.getInstance().getNickname());
		// The bid saved under "bid" is what the restarted User reads back.
		assertEquals(account.bid, AppData.getInstance().getSharePrefs().getString("bid", null));

		// the next start, a minute later: a new User from the saved preferences
		Ui.nextStart(60000);
		// Right after the restart the new User is not logged in yet; the login from the saved bid
		// completes asynchronously.
		assertFalse(User.getInstance().isLogined());
		Screen.waitUntil(() -> User.getInstance().isLogined());
		assertEquals(account.bid, User.getInstance().getBid());
		// One account in total shows that the second login reused the registered account.
		assertEquals(1, backend.accounts.size());
	}
}
