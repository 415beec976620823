/*
 * Screen setup hooks; BaseActivity calls initData, getLayoutView, onInjectView, then afterView.
 */
package com.privetix.happycam.presentation;

import android.view.View;

public interface IView {
	
	int getLayoutView();
	
	void initData();
	
	void onInjectView(View view);
	
	void afterView();
}
