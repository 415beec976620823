/*
 * Hosts a WebView that shows a login page and turns the redirect that carries the login token into
 * a callback. The constructor runs initData, inflates the layout, binds the views in onInjectView
 * and then configures the WebView in afterView. goURL picks a cache mode from network state before
 * loading. The WebViewClient switches among the loading view, the WebView and the error label
 * through showLayout, and a 6-second timer reveals the WebView if a page is slow to finish. The
 * error label's visibility is the only record of whether the last load failed, and the start,
 * finish and error callbacks all read or write it.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.presentation.IView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 分享授权页面
 */
public class ShareAuthView extends FrameLayout implements IView {

	private WebView mWebView;

	/**
	 * Last URL reported by onPageStarted, redirects included. goURL skips a non-forced load of
	 * this same URL.
	 */
	private String currentURL;
	private WebViewClient mWebViewClient;
	private WebChromeClient mWebChromeClient;
	/**
	 * One-shot timer armed on each page start and cleared on finish. It is null when no hide task
	 * is pending.
	 */
	private Timer hideProgressTimer;
	private View loadingView;
	/**
	 * Kept from afterView so that goURL can switch only the cache mode before each load; all other
	 * settings stay as set there.
	 */
	private WebSettings webSettings;
	private TextView networkLoadError;
	
	/**
	 * May be null, in which case intercepted tokens are dropped.
	 */
	private OnAuthCallBack mOnAuthCallBack;

	public ShareAuthView(Context context) {
		this(context, null, 0);
	}

	public ShareAuthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The order matters: afterView uses the views that onInjectView finds, and both need the
	 * layout that inflate has just added.
	 */
	public ShareAuthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData();
		View contentView = inflate(context, getLayoutView(), this);
		onInjectView(contentView);
		afterView();
	}

	@Override
	public int getLayoutView() {
		return R.layout.view_share_auth;
	}

	@Override
	public void initData() {
	}

	@Override
	public void onInjectView(View parentView) {
		mWebView = (WebView) parentView.findViewById(R.id.webView);
		loadingView = findViewById(R.id.loadingView);
		networkLoadError = (TextView) findViewById(R.id.networkLoadError);
	}

	@Override
	public void afterView() {
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setBackgroundColor(0xfff8f7ea);
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Moves focus to the WebView on press and release. Returning false leaves the touch to the
		// WebView's own handling.
		mWebView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_DOWN:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebChromeClient = new LieyouWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebViewClient = new LieyouWebViewClient();
		mWebView.setWebViewClient(mWebViewClient);
	}

	/**
	 * 打开新浪微博登录页面
	 */
	public void authXinlangWeibo() {
		String authURL = "https://www.auth-portal.example/oauth2/sina-appname&display=mobile";
		goURL(authURL, true);
	}
	
	/**
	 * 打开腾讯微博登录页面
	 */
	public void authTencentWeibo() {
		String authURL = "https://www.auth-portal.example/oauth2/qq-appname&display=mobile";
		goURL(authURL, true);
	}
	
	/**
	 * 去某个网页地址上
	 * 
	 * @param url
	 */
	public void goURL(String url, boolean isForce) {
		// Loads only when url is non-null and either forced or different from currentURL, so
		// goURL(currentURL, false) does nothing. Both auth methods force the load, so reopening a
		// login page always reloads it.
		if (url != null && (isForce || url.equals(currentURL) == false)) {
			// With no network only cached content is used. The mode persists on webSettings, so it
			// is reset to LOAD_DEFAULT whenever the network is back.
			if (NetUtil.isNetworkConnected() == false) {
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			} else {
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			}
			mWebView.requestFocus();
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Runs on the Timer's thread, so it posts its view change to the UI thread: WebView shown,
	 * loading and error hidden.
	 */
	private class HideProgressTimerTask extends TimerTask {
		@Override
		public void run() {
			UIHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLayout(false, true, false);
				}
			});
		}
	}

	private class LieyouWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Shows only the error label, whose visibility the next onPageFinished and
			// onPageStarted read as "last load failed".
			showLayout(false, false, true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			currentURL = url;
			checkWebPageType(url);
			// After a failed load only the loading view is shown and no timer is armed. Otherwise
			// loading shows over the WebView and a fresh timer is started.
			boolean isErrorHappend = isLastLoadOccourError();
			if (isErrorHappend) {
				showLayout(true, false, false);
			} else {
				showLayout(true, true, false);
				// Cancels any earlier timer, so at most one hide task is pending.
				if (hideProgressTimer != null)
					hideProgressTimer.cancel();
				hideProgressTimer = new Timer();
				// If onPageFinished has not come within 6000 ms, the timer task hides the loading
				// view and shows the page anyway.
				hideProgressTimer.schedule(new HideProgressTimerTask(), 6000);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Drops the pending hide task and nulls the field, so the next page start builds a new
			// Timer.
			if (hideProgressTimer != null) {
				hideProgressTimer.purge();
				hideProgressTimer.cancel();
				hideProgressTimer = null;
			}
			// A load that failed keeps its error label, which the next onPageStarted reads.
			showLayout(false, !isLastLoadOccourError(), isLastLoadOccourError());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A URL is intercepted only when it contains both markers. It is split on '&' and each
			// piece on '='. A pair counts only when its key is the whole text before the first
			// '=', so "x=1&custom_token=abc&expires_in=3600" yields "abc" and "3600".
			if (url.contains("custom_token=") && url.contains("expires_in")) {
				String[] strs = url.split("&");
				String custom_token = null;
				String expires_in = null;
				String[] ss;
				for (int i = 0; i < strs.length; i++) {
					ss = strs[i].split("=");
					if (ss[0].equals("custom_token") && ss.length > 1 && !StringUtil.isEmptyOrNull(ss[1])) {
						custom_token = ss[1];
					}
					if (ss[0].equals("expires_in") && ss.length > 1 && !StringUtil.isEmptyOrNull(ss[1])) {
						expires_in = ss[1];
					}
				}
				// The callback fires only when both values are non-empty and a callback is set.
				// Either way, the intercepted URL is never loaded.
				if (!StringUtil.isEmptyOrNull(custom_token) && !StringUtil.isEmptyOrNull(expires_in) && mOnAuthCallBack != null) {
					mOnAuthCallBack.onAuthSuccess(custom_token, expires_in);
				}
			} else {
				// Other URLs open in this same view. Returning true stops the WebView from
				// handling the navigation itself.
				view.loadUrl(url);
			}
			return true;
		}
	}

	/**
	 * Every override passes straight to super except the video loading view, which is a new
	 * ProgressBar each time.
	 */
	private class LieyouWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
		}

		@Override
		public View getVideoLoadingProgressView() {
			return new ProgressBar(getContext());
		}
	}
	
	/**
	 * The error label's visibility doubles as the "last load failed" flag.
	 */
	private boolean isLastLoadOccourError() {
		return networkLoadError.getVisibility() == View.VISIBLE;
	}

	private void checkWebPageType(String url) {
	}

	/**
	 * Each flag sets one view to VISIBLE or GONE, and all three views are set on every call.
	 */
	private void showLayout(boolean pshowLoading, boolean pShowWebView,
			boolean pShowError) {
		if (pshowLoading) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
		if (pShowWebView) {
			mWebView.setVisibility(View.VISIBLE);
		} else {
			mWebView.setVisibility(View.GONE);
		}
		if (pShowError) {
			networkLoadError.setVisibility(View.VISIBLE);
		} else {
			networkLoadError.setVisibility(View.GONE);
		}
	}
	
	 /**
     * 认证结果接口
     *
     */
    public static interface OnAuthCallBack {
    	/**
    	 * 授权成功
    	 * @param custom_token 用户 token
    	 * @param expires_in token有效期
    	 */
    	public void onAuthSuccess(String custom_token, String expires_in);
    }
    
    /**
	 * 设置认证/授权的回调接口
	 * @param pOnAuthCallBack
	 */
	public void setOnAuthCallBack(OnAuthCallBack pOnAuthCallBack) {
		mOnAuthCallBack = pOnAuthCallBack;
	}
}
