/*
 * Exercises Weibo sharing through ShareView against a Backend. The first tap opens an
 * authorization popup whose WebView shows an error view after a connection failure. The portal's
 * redirect then yields a token, which is saved and used to post the share. A second tap shares
 * again without a new popup. Position 6 opens a separate popup that Back closes without sharing.
 * After the Backend forgets its tokens, a tap needs a fresh authorization. Once the Backend is
 * stopped, a tap ends in a toast with no dialog left showing.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.presentation.activitys.LoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class ShareWeiboTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void authorizesOnceThenSharesAndAuthorizesAgainWhenRefused() throws Exception {
		LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GridView platforms = ShareWeChatTest.shareView(host, ShareWeChatTest.publishedWork());
		platforms.performItemClick(null, 5, 5);
		PopupWindow auth = latestPopup();
		WebView page = (WebView) auth.getContentView().findViewById(R.id.webView);
		ShadowWebView shadowPage = shadowOf(page);
		assertEquals("https://www.auth-portal.example/oauth2/sina-appname&display=mobile", shadowPage.getLastLoadedUrl());
		WebViewClient client = shadowPage.getWebViewClient();
		// The client callbacks are called by hand in the order a failing load produces them:
		// started, error, finished. The error view must still be visible after the finish.
		client.onPageStarted(page, shadowPage.getLastLoadedUrl(), null);
		client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", shadowPage.getLastLoadedUrl());
		client.onPageFinished(page, shadowPage.getLastLoadedUrl());
		assertEquals(View.VISIBLE, auth.getContentView().findViewById(R.id.networkLoadError).getVisibility());
		authorize(page);
		assertFalse(auth.isShowing());
		Ui.waitForTopMessage(host, "成功分享到新浪微博！");
		String token = AppData.getInstance().getSharePrefs().getString("xinlang_custom_token", null);
		// Each share record is read as platform, token and URL, in that order.
		assertEquals(token, backend.weiboShares.get(0)[1]);
		assertEquals("sinaweibo", backend.weiboShares.get(0)[0]);
		assertEquals("http://m.vendor.example/share/5", backend.weiboShares.get(0)[2]);

		platforms.performItemClick(null, 5, 5);
		Screen.waitUntil(() -> backend.weiboShares.size() == 2);
		// No new popup means the saved token was used without authorizing again.
		assertSame(auth, latestPopup());

		platforms.performItemClick(null, 6, 6);
		PopupWindow tencent = latestPopup();
		assertNotSame(auth, tencent);
		View authView = tencent.getContentView();
		// The view is laid out and focused so that the Back key event reaches its key handling.
		authView.layout(0, 0, 480, 800);
		authView.requestFocus();
		authView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tencent.isShowing());
		// Dismissing with Back adds no share.
		assertEquals(2, backend.weiboShares.size());

		backend.weiboShares.clear();
		backend.forgetWeiboTokens();
		platforms.performItemClick(null, 5, 5);
		// With the backend's tokens forgotten, the tap opens a new popup, distinct from both
		// earlier ones.
		Screen.waitUntil(() -> latestPopup() != auth && latestPopup() != tencent);
		authorize((WebView) latestPopup().getContentView().findViewById(R.id.webView));
		Screen.waitUntil(() -> backend.weiboShares.size() == 1);

		backend.stop(); // no answer at all: the share ends with a message instead of waiting on
		platforms.performItemClick(null, 5, 5);
		Screen.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// No dialog remains current after the failure, so nothing is left waiting.
		assertNull(Ui.currentDialog());
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The user signs in on the portal: its page redirects to the URL carrying the token. */
	private static void authorize(WebView page) throws Exception {
		// Requests the portal URL with the scheme switched to http and redirects turned off, so
		// the test reads the Location header itself. Passing that header to
		// shouldOverrideUrlLoading is how the popup receives the token.
		String authUrl = shadowOf(page).getLastLoadedUrl().replace("https://", "http://");
		HttpURLConnection conn = (HttpURLConnection) new URL(authUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		conn.disconnect();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location);
	}
}
