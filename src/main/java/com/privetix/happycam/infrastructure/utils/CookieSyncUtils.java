/*
 * Copies HTTP client cookies into the WebView cookie store so pages opened in a WebView share the
 * login.
 */
package com.privetix.happycam.infrastructure.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class CookieSyncUtils {

	/**
	 * 把网络请求的cookie同步到WebView
	 */
	public static void setCookiesToWebview(Context context, String domain, List<Cookie> cookies) {
		// CookieSyncManager must be created before its getInstance is called below.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookies) {
			// Only name and value are kept, under the given domain with path "/"; other attributes
			// such as expiry are dropped.
			cookieManager.setCookie(domain, cookie.getName() + "=" + cookie.getValue() + "; domain=" + domain
					+ "; path=/");
		}
		CookieSyncManager.getInstance().sync();
	}
}
