/*
 * Opens the first plaza work in WebPlayActivity and exercises its WebViewClient, download
 * listener, chrome client and back key. A link without a scheme gets http in front. A login link
 * starts LoginActivity, and an OK result reloads the work. A load error swaps in the error view
 * until the next clean load. A blob download that no app can view leaves the page open. A
 * full-screen video takes the web view's place until back hides it. Back steps through history
 * before it finishes the page.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privetix.happycam.presentation.activitys.LoginActivity;
import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.activitys.WebPlayActivity;

import java.util.Map;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void workPlaysInWebPlayerWithLoginAndBackSteps() {
		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		Ui.idleFor(1000);
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) plaza.findViewById(R.id.videoGridView);
		Screen.waitUntil(() -> grid.getOriginalAdapter() != null);
		// The first item's link is read first, so both the started intent and the page the player
		// loads can be compared with it.
		String link = ((Map<String, String>) grid.getOriginalAdapter().getItem(0)).get("link");
		grid.performItemClick(null, 0, 0);
		Intent intent = Ui.nextStarted();
		assertEquals(WebPlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(link, intent.getStringExtra("url"));

		WebPlayActivity player = Robolectric.buildActivity(WebPlayActivity.class, intent).setup().get();
		WebView webView = (WebView) player.findViewById(R.id.webView);
		ShadowWebView page = shadowOf(webView);
		assertEquals(link, page.getLastLoadedUrl());
		WebViewClient client = page.getWebViewClient();
		client.shouldOverrideUrlLoading(webView, "m.vendor.example/news");
		assertEquals("http://m.vendor.example/news", page.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(webView, "http://m.vendor.example/mobile/login.php?from=play");
		Intent login = Ui.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(player).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(link, page.getLastLoadedUrl());

		View error = player.findViewById(R.id.networkLoadError);
		client.onPageStarted(webView, link, null);
		// The error arrives between page start and finish, so the error view must be shown at
		// finish; the next start and finish without an error must restore the web view.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", link);
		client.onPageFinished(webView, link);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		client.onPageStarted(webView, link, null);
		client.onPageFinished(webView, link);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		shadowOf(player.getApplication()).checkActivities(true); // no app views a page-made link
		// With no activity able to view the blob link, the download attempt must leave the player
		// running.
		page.getDownloadListener().onDownloadStart("blob:http://m.vendor.example/1", "", "", "video/mp4", 0);
		assertFalse(player.isFinishing());

		ViewGroup contentBox = (ViewGroup) player.findViewById(R.id.contentBox);
		View video = new View(player);
		boolean[] hidden = { false };
		// The hide callback sets a flag so the test can see that back calls it; while shown, the
		// video must sit in contentBox in place of the web view.
		page.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(contentBox, video.getParent());
		assertEquals(null, webView.getParent());
		back(player);
		assertTrue(hidden[0]);
		assertEquals(contentBox, webView.getParent());
		assertFalse(player.isFinishing());

		// With history, back calls goBack exactly once and stays on the page; without history,
		// back finishes the page.
		page.setCanGoBack(true);
		back(player);
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(player.isFinishing());
		page.setCanGoBack(false);
		back(player);
		assertTrue(player.isFinishing());
	}

	/**
	 * Sends only the key-down event, straight to onKeyDown, because that is where the page handles
	 * back.
	 */
	private static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
