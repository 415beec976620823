/*
 * Wraps one shared AsyncHttpClient whose cookies persist across runs in a PersistentCookieStore,
 * so a login session set by the server is sent with later requests. The static block configures it
 * on first use of the class, which needs App.getApp() to already return a Context. post joins
 * BASE_URL with a relative suffix, while the absolute variants send the given URL as is. The
 * variants taking a Context tag their requests so cancelRequests can cancel them, and getCookies
 * exposes the same store for copying into a WebView.
 */
package com.privetix.happycam.infrastructure.base;

import android.content.Context;

import com.privetix.happycam.application.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 网络请求客户端：一个AsyncHttpClient，带持久化的cookie（登录会话）。
 * 遵从系统的 http.proxyHost / http.proxyPort 代理设置。
 */
public class NetClient {
	public static final String BASE_URL = "http://app.webhost.example/happycam/api.php";
	public static final String USER_AGENT = " HappyCam/1.0";

	private static AsyncHttpClient client = new AsyncHttpClient();
	private static PersistentCookieStore cookieStore = new PersistentCookieStore(App.getApp());

	static {
		client.setUserAgent(USER_AGENT);
		client.setCookieStore(cookieStore);
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		if (proxyHost != null && proxyPort != null) {
			// Used only when both properties are set; a port that is not a number makes parseInt
			// throw here, which fails class initialization.
			client.setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
	}

	public static RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		// url is concatenated with no separator added, so it must begin with whatever should
		// follow the script path, such as a query string.
		return client.post(BASE_URL + url, params, responseHandler);
	}

	public static RequestHandle post(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return client.post(context, BASE_URL + url, params, responseHandler);
	}

	public static RequestHandle postAbsoluteUrl(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return client.post(url, params, responseHandler);
	}

	public static RequestHandle getAbsoluteUrl(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		return client.get(url, params, responseHandler);
	}

	public static RequestHandle getAbsoluteUrl(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		return client.get(context, url, params, responseHandler);
	}

	public static void cancelRequests(Context context) {
		// The true argument lets requests already running be interrupted, not only those still
		// queued.
		client.cancelRequests(context, true);
	}

	public static List<Cookie> getCookies() {
		return cookieStore.getCookies();
	}
}
