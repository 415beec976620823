/*
 * Shows a personal page that switches between a logged-out fragment, with login and quick-register
 * buttons, and a logged-in fragment showing the user's profile box and a two-column grid of their
 * videos. On setup the activity binds and starts a download service. The logged-in fragment's
 * install tip calls back into the activity, which either installs a recently downloaded package or
 * queues a new download. Login state flows through User: a login from the logged-out fragment
 * makes the activity re-check which fragment to show. Separately, a user callback sets refreshMe
 * so that the next refreshInfo reloads the profile and videos.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.directory.AppDirectory;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.privetix.happycam.presentation.fragment.BaseFragment;
import com.privetix.happycam.presentation.services.DownLoadQueue;
import com.privetix.happycam.presentation.services.DownloadService;
import com.privetix.happycam.presentation.uicomponent.VideoItemAdapter;
import com.privetix.happycam.presentation.uicomponent.VideoItemHelper;
import com.privetix.happycam.presentation.uicomponent.ZoneInfoBox;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {
	/**
	 * Set when the bound service connects and cleared on disconnect; startDownloadPrivetixApk does
	 * nothing while this is null, so a tap made before binding finishes is ignored.
	 */
	private DownloadService downLoadService;
	/**
	 * Sent as the page size of the video query and reused by gotVideoData as the threshold for the
	 * see-more button.
	 */
	private static final int ROWS = 6;

	/**
	 * The only writer of downLoadService: it takes the service from the binder on connect and
	 * drops it on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downLoadService = ((DownloadService.DownLoadServiceBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downLoadService = null;
		}
	};

	@Override
	public int getLayoutView() {
		return R.layout.activity_personal;
	}

	@Override
	public void initData() {

	}
	private ImageButton btnSwitchAccount;
	private UnloginFragment unloginFragment;
	private LoginedFragment loginedFragment;
	private Fragment currentFragment;

	/**
	 * Both fragments come from the layout and are only looked up here, while the switch-account
	 * button is built in code and placed on the right of the action bar.
	 */
	@Override
	public void onInjectView(View view) {
		unloginFragment = (UnloginFragment) getSupportFragmentManager().findFragmentById(R.id.unloginFragment);
		loginedFragment = (LoginedFragment) getSupportFragmentManager().findFragmentById(R.id.loginedFragment);
		btnSwitchAccount = new ImageButton(this);
		btnSwitchAccount.setImageResource(R.drawable.logout_btn);
		btnSwitchAccount.setBackgroundResource(0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		actionBar.setRightView(btnSwitchAccount, params);
	}

	@Override
	public void afterView() {
		// Switching account opens the login screen with the hideQuickLogin extra set.
		btnSwitchAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalActivity.this,LoginActivity.class);
				intent.putExtra("hideQuickLogin", true);
				startActivity(intent);
			}
		});
		// After a quick registration succeeds, checkShow swaps to the logged-in fragment before it
		// is refreshed; refreshInfo reloads data only if that fragment's refreshMe flag is already
		// set.
		unloginFragment.setLoginCallBack(new ILoginCallBack() {

			@Override
			public void onLogined() {
				PersonalActivity.this.checkShow();
				loginedFragment.refreshInfo();
			}
		});
		// bindService with BIND_AUTO_CREATE creates the service for this connection, and
		// startService keeps it running after unbindService in onDestroy.
		Intent serviceIntent = new Intent(PersonalActivity.this, DownloadService.class);
		this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		this.startService(serviceIntent);
	}

	/**
	 * Reuses a package in the download directory if it was modified less than three days ago and
	 * installs it at once; otherwise it queues a fresh download. For example, a file two days old
	 * is installed, while a missing file or one four days old is downloaded again.
	 */
	void startDownloadPrivetixApk() {
		if (downLoadService != null) {
			boolean downloadFlag = true;
			String outPath = AppDirectory.getDownloadDir().getAbsolutePath() + File.separator + "privetix.apk";
			File file = new File(outPath);
			if (file.exists()) {
				// 60*60*24*3*1000 is 259,200,000 ms, which fits in an int before being widened to
				// long.
				long timeout = 60 * 60 * 24 * 3 * 1000;// 3天
				if ((System.currentTimeMillis() - file.lastModified()) < timeout) {
					downloadFlag = false;
				}
			}
			if (!downloadFlag) {
				SystemUtil.installPackage(PersonalActivity.this, outPath);
			} else {
				DownLoadQueue work = new DownLoadQueue();
				work.id = 1;
				work.name = "爱拍APP";
				work.url = "http://www.stats.example/stats/acss/acss.php?targetUrl=http%3A%2F%2Fwww.stats.example%2Fapi%2FclickStats.php%3Faction%3DmapDown&aid=123404";
				work.outPath = outPath;
				downLoadService.addQueue(work);
			}
		}
	}

	/**
	 * Logged-in view: shows the profile box and the user's videos, plus an optional install tip,
	 * refreshing them only when refreshMe says the login state changed.
	 */
	public static class LoginedFragment extends BaseFragment {
		private LinearLayout videosBox;
		private LinearLayout videosContainer;
		private ProgressBar loadingBar;
		private View btnSeeMore;
		private ZoneInfoBox zoneInfoBox;
		private VideoItemAdapter videoAdapter;
		private TextView title_myvideo;
		private List<Map<String, String>> mNewYearData;
		private LinearLayout commonTipBox;
		private TextView paopaoContentET;
		private ImageButton btnInstall;
		private ImageView closeInstall;
		private LinearLayout suggestionBox;
		/**
		 * True means the next refreshInfo must reload profile and videos; it is cleared after that
		 * reload so later resumes skip the network query.
		 */
		private boolean refreshMe = false;
		/**
		 * Tip sentences; checkShowTipBox picks one at random and appends a fixed install prompt.
		 */
		private String[] paopaoContent = {"小伙伴评论了你的拜年视频。", "小伙伴收藏了你的拜年视频。", "你的拜年视频收到了3朵鲜花。", "土豪打赏了你的拜年视频。", "你的拜年视频被加精了。",
				"小伙伴给你的拜年视频送了礼物。" };

		@Override
		public int getLayoutView() {
			return R.layout.fragment_personal_logined_scrollv;
		}

		@Override
		public void initData() {
			// Starts true when already logged in, so the first onResume loads data.
			refreshMe = User.getInstance().isLogined();
		}

		@Override
		public void onInjectView(View view) {
			commonTipBox = (LinearLayout) findViewById(R.id.commonTipBox);
			btnInstall = (ImageButton) commonTipBox.findViewById(R.id.btnInstall);
			closeInstall = (ImageView) commonTipBox.findViewById(R.id.closeInstall);
			videosBox = (LinearLayout) findViewById(R.id.videosBox);
			zoneInfoBox = (ZoneInfoBox) findViewById(R.id.zoneInfoBox);
			btnSeeMore = findViewById(R.id.btnSeeMore);
			// Stays hidden until gotVideoData sees a full page of videos.
			btnSeeMore.setVisibility(View.GONE);

			loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
			title_myvideo = (TextView) findViewById(R.id.title_myvideo);
			videosContainer = (LinearLayout) findViewById(R.id.videosContainer);
			suggestionBox = (LinearLayout) findViewById(R.id.suggestionBox);

			paopaoContentET = (TextView) commonTipBox.findViewById(R.id.paopaoContent);
		}

		@Override
		public void afterView() {
			btnSeeMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NetUtil.openUrl(AppData.getInstance().getHomeUrl(User.getInstance().getBid()));
				}
			});
			closeInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commonTipBox.setVisibility(View.GONE);
					Setting.getInstance().updateLastShowMessageTipTime();
				}
			});
			btnInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commonTipBox.setVisibility(View.GONE);
					((PersonalActivity) getActivity()).startDownloadPrivetixApk();
					Setting.getInstance().updateLastShowMessageTipTime();
				}
			});
			// Registered here and removed in onDestroy, so the user callback only lives as long as
			// this fragment.
			User.getInstance().addUserCallBack(mUserCallBack);
		}

		@Override
		public void onResume() {
			super.onResume();
			refreshInfo();
			MobclickAgent.onPageStart(getClass().getSimpleName());
		}

		/**
		 * The password and phone labels are updated on every call; thumbnail, id, name and the
		 * video query only run when refreshMe is set.
		 */
		public void refreshInfo() {
			if (User.getInstance().isResetPassword()) {
				zoneInfoBox.setPWLabel(R.string.set_pword);
			} else {
				zoneInfoBox.setPWLabel(R.string.change_pword);
			}
			zoneInfoBox.refreshPhoneLabel(StringUtil.isEmptyOrNull(User.getInstance().getPhoneNum()));
			if (refreshMe) {
				// An empty thumbnail URL leaves the box's current image in place.
				if (!StringUtil.isEmptyOrNull(User.getInstance().getThumb())) {
					zoneInfoBox.setThumbURL(User.getInstance().getThumb());
				}
				zoneInfoBox.setUserBid(User.getInstance().getBid());
				zoneInfoBox.setUserName(User.getInstance().getNickname());
				queryMyVideos();
				refreshMe = false;
			}
		}

		/**
		 * Clears the grid and shows the loading state, then posts the home action and builds the
		 * grid from the reply. Every outcome ends in checkShowVideoView.
		 */
		private void queryMyVideos() {
			videosBox.removeAllViews();
			gettingData();
			RequestParams params = new RequestParams();
			params.put("rows", ROWS);
			NetClient.post(getActivity(), "?action=home", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] responseBytes) {
					loadingBar.setVisibility(View.GONE);
					String response = new String(responseBytes);
					try {
						JSONObject jso = new JSONObject(response);
						// Code 0 means success; for any other code the server's msg is shown and
						// mNewYearData keeps whatever it held before.
						if (jso.getInt("code") == 0) {
							mNewYearData = VideoItemHelper.parseVideoItems(jso.getJSONObject("data"));
							LinearLayout l = null;
							for (int i = 0; i < mNewYearData.size(); i++) {
								// two items per row
								if (i % 2 == 0) {
									// A new row starts on each even index, so items 0 and 1 share
									// a row and so on; five items give rows of 2, 2 and 1.
									l = new LinearLayout(getActivity());
									videosBox.addView(l);
								}
								final View videoItem = LayoutInflater.from(getActivity()).inflate(
										R.layout.video_item, null, false);
								final Map<String, String> map = mNewYearData.get(i);
								FrameLayout imageBox = (FrameLayout) videoItem.findViewById(R.id.imageBox);
								ImageView videoThumb = (ImageView) videoItem.findViewById(R.id.videoThumb);
								TextView renqiLabel = (TextView) videoItem.findViewById(R.id.renqiLabel);
								TextView titleLabel = (TextView) videoItem.findViewById(R.id.titleLabel);
								TextView nicknameLabel = (TextView) videoItem.findViewById(R.id.nicknameLabel);
								nicknameLabel.setVisibility(View.GONE);
								videoItem.setBackgroundResource(R.drawable.imageitem_bg);
								int w = SystemUtil.getSystemWidth();
								// Each item takes half of 95% of the screen width at a 284:211
								// aspect. For example, width 1080 gives 1026/2 = 513 wide and
								// 513*211/284 = 381 high, with integer division truncating.
								int itemW = (w * 95 / 100) / 2;
								int itemH = itemW * 211 / 284;
								imageBox.setLayoutParams(new LinearLayout.LayoutParams(itemW, itemH));
								ImageLoader.getInstance().displayImage(map.get("thumb"), videoThumb);
								renqiLabel.setText(map.get("renqi"));
								nicknameLabel.setText(map.get("nickname"));
								titleLabel.setText(map.get("title"));
								l.addView(videoItem);
								videoItem.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// A plain tap is routed to VideoItemHelper.onItemLongClick
										// with this item's view and data map.
										VideoItemHelper.onItemLongClick(videoItem, map);
									}
								});
							}
						} else {
							UIHelper.showTopWornMessage(getActivity(), jso.getString("msg"));
						}
						// Called on success, on a non-zero code, on a parse error and on network
						// failure, so the title, suggestion and tip visibility is always settled
						// after a query.
						checkShowVideoView();
					} catch (JSONException e) {
						e.printStackTrace();
						UIHelper.showTopWornMessage(getActivity(), "服务器出错！");
						checkShowVideoView();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
					// The loading bar is hidden here as well as in onSuccess, because gettingData
					// showed it before the request.
					error.printStackTrace();
					UIHelper.showTopWornMessage(getActivity(), "服务器连接失败！");
					loadingBar.setVisibility(View.GONE);
					checkShowVideoView();
				}
			});
		}

		/**
		 * Ensures mNewYearData is never null, hands it to the adapter (notifying only an adapter
		 * that already existed), then picks the filled or empty layout by list size.
		 */
		private void checkShowVideoView() {
			if (mNewYearData == null) {
				mNewYearData = new ArrayList<Map<String, String>>();
			}
			if (videoAdapter == null) {
				videoAdapter = new VideoItemAdapter(getActivity(), false);
				videoAdapter.setVideoDatas(mNewYearData);
			} else {
				videoAdapter.setVideoDatas(mNewYearData);
				videoAdapter.notifyDataSetChanged();
			}
			if (mNewYearData.size() > 0) {
				gotVideoData(true);
			} else {
				gotVideoData(false);
			}
		}

		private void gettingData() {
			// Loading state: everything tied to the result is hidden until gotVideoData decides
			// what to show.
			loadingBar.setVisibility(View.VISIBLE);
			title_myvideo.setVisibility(View.GONE);
			suggestionBox.setVisibility(View.GONE);
			btnSeeMore.setVisibility(View.GONE);
		}

		private void checkShowTipBox() {
			if (Setting.getInstance().checkHaveWorkTip(getActivity())) {
				// Math.random() is in [0,1), so the index is 0 to 5 for six sentences.
				int index = (int) Math.floor(Math.random() * paopaoContent.length);
				paopaoContentET.setText(paopaoContent[index] + "\n立即安装爱拍APP查看吧！");
				commonTipBox.setVisibility(View.VISIBLE);
			} else {
				commonTipBox.setVisibility(View.GONE);
			}
		}

		/**
		 * Filled layout shows title, videos and possibly the tip; empty layout shows only the
		 * suggestion box.
		 */
		private void gotVideoData(Boolean value) {
			if (value) {
				checkShowTipBox();
				title_myvideo.setVisibility(View.VISIBLE);
				videosContainer.setVisibility(View.VISIBLE);
				suggestionBox.setVisibility(View.GONE);
				// With ROWS = 6, six returned videos show the button and five hide it.
				if (mNewYearData.size() >= ROWS) {
					btnSeeMore.setVisibility(View.VISIBLE);
				} else {
					btnSeeMore.setVisibility(View.GONE);
				}
			} else {
				// The tip is hidden when there are no videos, even if Setting would allow it.
				commonTipBox.setVisibility(View.GONE);
				title_myvideo.setVisibility(View.GONE);
				videosContainer.setVisibility(View.GONE);
				suggestionBox.setVisibility(View.VISIBLE);
				btnSeeMore.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained across configuration changes, so refreshMe, mNewYearData and the adapter
			// survive rotation.
			setRetainInstance(true);
		}

		private User.IUserCallBack mUserCallBack = new User.IUserCallBack() {

			@Override
			public void onLoginStateChange(boolean isLogined) {
				// Logout clears the flag, so a later resume does not query videos for a user who
				// is gone.
				if (isLogined) {
					refreshMe = true;
				} else {
					refreshMe = false;
				}
			}
		};

		@Override
		public void onDestroy() {
			User.getInstance().removeUserCallBack(mUserCallBack);
			super.onDestroy();
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(getClass().getSimpleName());
		}
	}

	/**
	 * Logged-out view: opens the login screen, or runs a quick registration and reports success
	 * through mLoginCallBack.
	 */
	public static class UnloginFragment extends BaseFragment {
		private Button btnLogin, btnRegister;

		@Override
		public int getLayoutView() {
			return R.layout.fragment_personal_unlogin;
		}

		@Override
		public void initData() {

		}

		@Override
		public void onInjectView(View view) {
			btnRegister = (Button) findViewById(R.id.btnRegister);
			btnLogin = (Button) findViewById(R.id.btnLogin);
		}

		@Override
		public void afterView() {
			btnRegister.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The request starts before the progress dialog so the dialog's close handler
					// can cancel it through this handle; both result callbacks dismiss the dialog.
					final RequestHandle request = User.getInstance().loginQuick(new User.LoginCallBack() {

						@Override
						public void onSuccess() {
							UIHelper.removePopupDialog();
							// Null when setLoginCallBack was never called; the registration still
							// completes but nothing is notified.
							if (mLoginCallBack != null) {
								mLoginCallBack.onLogined();
							}
						}

						@Override
						public void onFaild(String message) {
							UIHelper.removePopupDialog();
							UIHelper.showTopWornMessage(getActivity(), message);
						}
					});
					UIHelper.popupProgressDialog("快速注册...", false, true, new DialogEx.ICloseHandler() {

						@Override
						public boolean onClose(DialogEx.CloseButton pCloseButton) {
							request.cancel(true);
							return false;
						}
					});
				}
			});
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			});
		}

		/**
		 * Set by the hosting activity in afterView.
		 */
		private ILoginCallBack mLoginCallBack;

		public void setLoginCallBack(ILoginCallBack pLoginCallBack) {
			mLoginCallBack = pLoginCallBack;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onPageStart(getClass().getSimpleName());
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd(getClass().getSimpleName());
		}
	}

	/**
	 * The transaction runs only when the wanted fragment differs from currentFragment.
	 * currentFragment starts null, so the first call always commits. INVISIBLE keeps the button's
	 * space in the action bar while logged out.
	 */
	private void checkShow() {
		if (User.getInstance().isLogined()) {
			if (currentFragment != loginedFragment) {
				getSupportFragmentManager().beginTransaction().show(loginedFragment).hide(unloginFragment).commit();
				btnSwitchAccount.setVisibility(View.VISIBLE);
				currentFragment = loginedFragment;
			}
		} else {
			if (currentFragment != unloginFragment) {
				getSupportFragmentManager().beginTransaction().show(unloginFragment).hide(loginedFragment).commit();
				btnSwitchAccount.setVisibility(View.INVISIBLE);
				currentFragment = unloginFragment;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in afterView; the service keeps running because it was also
		// started.
		this.unbindService(serviceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so a login or logout made in LoginActivity swaps the fragment on
		// return.
		checkShow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Lets the logged-out fragment tell the activity a login succeeded without depending on the
	 * activity type.
	 */
	private interface ILoginCallBack {
		public void onLogined();
	}
}
