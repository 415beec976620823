/*
 * Opens URLs in the app's WebPlayActivity or in the system browser, adds a missing scheme to a
 * URL, and reports whether a network is connected.
 */
package com.privetix.happycam.infrastructure.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.privetix.happycam.application.App;
import com.privetix.happycam.presentation.activitys.WebPlayActivity;

public class NetUtil {

	/**
	 * 在WebPlayActivity中打开网址
	 */
	public static void openUrl(String url) {
		Intent intent = new Intent(App.getApp(), WebPlayActivity.class);
		intent.putExtra("url", url);
		// The activity is started from the application Context rather than from an activity, which
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getApp().startActivity(intent);
	}

	/**
	 * 用系统浏览器打开网址
	 */
	public static void openBrowser(Activity activity, String url) {
		// Throws ActivityNotFoundException if no installed app handles the URL.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * 缺少协议时补上 http://
	 */
	public static String fixUrl(String url) {
		return url.contains("://") ? url : "http://" + url;
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// info is null when no network is active, which counts as not connected.
		return info != null && info.isConnected();
	}
}
