/*
 * Process-wide holder, reached through getInstance, for the popup window currently on screen, the
 * app's private "happycam" preferences file, and building a user's home page URL from a bid.
 */
package com.privetix.happycam.infrastructure;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.PopupWindow;

import com.privetix.happycam.application.App;

/**
 * 应用数据
 */
public class AppData {
	private static AppData _instance;

	/**
	 * 当前显示的弹出窗口
	 */
	public PopupWindow popupWin;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static AppData getInstance() {
		if (_instance == null) {
			_instance = new AppData();
		}
		return _instance;
	}

	public SharedPreferences getSharePrefs() {
		return App.getApp().getSharedPreferences("happycam", Context.MODE_PRIVATE);
	}

	/**
	 * 用户的个人主页
	 */
	public String getHomeUrl(String bid) {
		return "http://m.vendor.example/home/" + bid;
	}
}
