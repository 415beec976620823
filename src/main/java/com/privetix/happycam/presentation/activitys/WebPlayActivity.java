/*
 * Shows a single web page in a WebView, with a close button in the action bar, taking the address
 * from the "url" intent extra. initData reads the extra and sets cookies, onInjectView finds the
 * views, and afterView configures the WebView, installs the clients and calls goURL for the first
 * load. The WebViewClient switches between a loading view, the WebView and an error view through
 * showLayout, and the error view's visibility doubles as the record of whether the previous load
 * failed. The chrome client swaps the WebView for a full-screen video view inside contentBox, and
 * back handling and onStop leave that mode before anything else. Following a login link opens
 * LoginActivity for a result, after which the original address is loaded again.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.Dimension;
import com.privetix.happycam.infrastructure.utils.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

public class WebPlayActivity extends BaseActivity {

	private ImageView closeImage;
	private String url;
	/**
	 * Request code for LoginActivity, matched in onActivityResult.
	 */
	private static final int LOGIN_CODE = 10;
	private static final int REGISTER_CODE = 11;


	/**
	 * Full-screen view currently shown in place of the WebView, or null when not full-screen; back
	 * handling, onStop and onShowCustomView all branch on it.
	 */
	private View mView;
	/**
	 * Callback received with mView, told when full-screen ends so the page can restore its player.
	 */
	private WebChromeClient.CustomViewCallback mCallback = null;
	private WebChromeClient mWebChromeClient;
	private WebView mWebView;
	private ViewGroup contentBox;
	private View loadingView;
	private TextView networkLoadError;
	/**
	 * Pending timer that forces the loading view away; replaced on each page start and cleared on
	 * page finish.
	 */
	private Timer hideProgressTimer;
	private WebViewClient mWebViewClient;
	private WebSettings webSettings;
	/**
	 * Last address reported by onPageStarted; goURL skips a load equal to it unless retry is true.
	 */
	private String currentURL;

	@Override
	public int getLayoutView() {
		return R.layout.activity_webplayer;
	}

	@Override
	public void initData() {
		Bundle extras_ = this.getIntent().getExtras();
		if (extras_ != null && extras_.containsKey("url")) {
			url = extras_.getString("url");
		}
		// Cookies are set on both hosts here, before goURL issues any load.
		setCookies(this, "m.vendor.example", "mobile_guide=1");
		setCookies(this, "www.vendor.example", "mobile_guide=1");
	}

	private void setCookies(Context context, String url, String cookie) {
		// Creates the sync manager singleton that older platform versions need before
		// CookieManager is used.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookie);
	}

	@Override
	public void onInjectView(View view) {
		mWebView = (WebView) findViewById(R.id.webView);
		contentBox = (ViewGroup) findViewById(R.id.contentBox);
		loadingView = findViewById(R.id.loadingView);
		networkLoadError = (TextView) findViewById(R.id.networkLoadError);
        // The close image is built in code and placed at the right of the action bar with a 6 dp
        // margin; its click handler is attached in afterView.
        closeImage = new ImageView(this);
        closeImage.setImageResource(R.drawable.cancel_btn);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = Dimension.dp(6,this);
		actionBar.setRightView(closeImage, params);
	}

	private class LieyouWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Shows only the error view; onPageFinished leaves it visible, so a failed load stays
			// on the error screen.
			showLayout(false, false, true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			currentURL = url;
			// After a failed load the next start shows just the loading view with the WebView
			// hidden and no timer: load A fails, load B starts, and the WebView reappears only
			// when B finishes without a new error.
			boolean lastLoadError = isLastLoadOccourError();
			if (lastLoadError) {
				showLayout(true, false, false);
			} else {
				showLayout(true, true, false);
				// hide the loading view after 6 seconds even if the page has not finished
				if (hideProgressTimer != null)
					hideProgressTimer.cancel();
				// Cancelling the previous timer first keeps at most one pending hide task, which
				// shows the WebView after 6000 ms.
				hideProgressTimer = new Timer();
				hideProgressTimer.schedule(new HideProgressTimerTask(), 6000);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Stops the pending hide task so it cannot run after the page already finished.
			if (hideProgressTimer != null) {
				hideProgressTimer.purge();
				hideProgressTimer.cancel();
				hideProgressTimer = null;
			}
			// A load that failed keeps its error view, which the next onPageStarted reads.
			showLayout(false, !isLastLoadOccourError(), isLastLoadOccourError());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Addresses are matched by substring; the three special pages are never loaded here,
			// and a login link opens LoginActivity with LOGIN_CODE. Returning true in every case
			// means the WebView never loads the raw address itself; other links go through
			// NetUtil.fixUrl into the same view.
			if (url.contains("http://www.vendor.example/getpass.php")){
				UIHelper.toast("找回密码TODO");
			}else if(url .contains("m.vendor.example/mobile/login.php")) {
				Intent intent = new Intent(WebPlayActivity.this,LoginActivity.class);
				startActivityForResult (intent, LOGIN_CODE);
			}else if(url .contains("m.vendor.example/mobile/signup.php")){
				UIHelper.toast("注册TODO");
			} else {
				view.loadUrl(NetUtil.fixUrl(url));
			}
			return true;
		}

	}

	@Override
	public void afterView() {
		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String defaultUserAgent = mWebView.getSettings().getUserAgentString();
		// Appends the app's agent suffix to the platform default so the server can tell requests
		// from this app.
		String newUA = defaultUserAgent + NetClient.USER_AGENT;
		mWebView.getSettings().setUserAgentString(newUA);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setBackgroundColor(0xfff8f7ea);
		webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Gives the WebView focus on touch when it lacks it; returning false leaves the event to
		// the WebView's own handling.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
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
		mWebView.setDownloadListener(new DownloadListener() {

		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		    	// Downloads are not performed here. The URL is handed to whatever app handles
		    	// ACTION_VIEW for it, if any.
		    	Uri uri = Uri.parse(url);
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException e) {
		    		// no installed app views this URL
		    		e.printStackTrace();
		    	}
		    }
		});
		// retry is true so the first load happens even if currentURL already matches; a missing
		// extra leaves url null and nothing is loaded.
		goURL(url,true);
	}

	@Override
	protected boolean onActionBarBackHandle() {
		// Toolbar back takes the same path as the hardware back key.
		onMyBack();
		return false;
	}

	private class LieyouWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * 视频网页点了视频播放后会回调此方法 这个是全屏播放
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second full-screen request while one is shown is refused by reporting it hidden at
			// once.
			if (mView != null) {
				callback.onCustomViewHidden();
			} else {
				view.setBackgroundColor(0xff000000);
				view.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				// The WebView is detached and the video view takes its place; mView and mCallback
				// are kept for onHideCustomView.
				contentBox.removeView(mWebView);
				contentBox.addView(view);
				mView = view;
				mCallback = callback;
			}
		}

		@Override
		public void onHideCustomView() {
			if (mView != null) {
				contentBox.removeView(mView);
				mView = null;
				// addView appends the WebView at the end of contentBox, restoring the normal
				// layout.
				contentBox.addView(mWebView);
				mCallback.onCustomViewHidden();
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			return new ProgressBar(WebPlayActivity.this);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The page title becomes the action bar title.
			actionBar.setDefaultTitle(title);
		}
	}


	/*
	 * 退出全屏
	 */
	private void exitFullScreen() {
		if (mView != null) {
			mWebChromeClient.onHideCustomView();
		}
	}

	/*
	 * 暂停播放
	 */
	private void pausePlay() {
		try {
			// Calls the page's videoPause script function; a page without it simply ignores the
			// call, and any exception is printed.
			mWebView.loadUrl("javascript:videoPause()");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and routed to onMyBack; other keys go to the superclass.
		boolean canBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canBack = true;
			onMyBack();
		} else {
			canBack = super.onKeyDown(keyCode, event);
		}
		return canBack;
	}

	private void onMyBack() {
		// Back leaves full-screen first, then steps back in page history, and finishes the
		// activity only when no history remains.
		if (mView != null) {
			mWebChromeClient.onHideCustomView();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
		}
	}

	private class HideProgressTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread, so the view change is posted to the UI thread, and skipped
			// once the activity is finishing.
			if (!WebPlayActivity.this.isFinishing()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showLayout(false, true, false);
					}

				});
			}
		}
	}

	/**
	 * Each flag sets one view to VISIBLE or GONE; the error view's state is also read back by
	 * isLastLoadOccourError.
	 */
	private void showLayout(boolean pshowLoading, boolean pShowWebView, boolean pShowError) {
		if (pshowLoading)
			loadingView.setVisibility(View.VISIBLE);
		else
			loadingView.setVisibility(View.GONE);

		if (pShowWebView)
			mWebView.setVisibility(View.VISIBLE);
		else
			mWebView.setVisibility(View.GONE);

		if (pShowError)
			networkLoadError.setVisibility(View.VISIBLE);
		else
			networkLoadError.setVisibility(View.GONE);

	}

	private void checkWebPageType(String url) {

	}

	private boolean isLastLoadOccourError() {
		return networkLoadError.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses video and then leaves full-screen so playback stops when the activity is no
		// longer visible.
		pausePlay();
		exitFullScreen();
	}

	@Override
	protected void onDestroy() {
		// Clients are detached before stopLoading so no callback touches this activity's views
		// during teardown.
		mWebView.setWebChromeClient(null);
		mWebView.setWebViewClient(null);
		mWebView.stopLoading();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for LOGIN_CODE, whatever resultCode, reloads the original address with retry.
		if(requestCode == LOGIN_CODE){
			goURL(url,true);
		}
	}

	private void goURL(String url, boolean retry) {
		// Addresses on the site's domain are rewritten by NetUtil.fixUrl before comparison; the
		// parameter shadows the url field.
		if(url != null && url.contains("vendor.example") ){
			url = NetUtil.fixUrl(url);
		}
		if (url != null && (retry || !url.equals(currentURL))) {
			// Offline, the page is served from cache only; online, normal cache rules apply.
			if (!NetUtil.isNetworkConnected()) {
				webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
			} else {
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			}
			mWebView.requestFocus();
			mWebView.loadUrl(url);
		}
	}
}
