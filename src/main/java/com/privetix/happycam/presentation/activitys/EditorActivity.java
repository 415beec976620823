/*
 * Shows a recorded Work for preview, collects a title, a private flag and agreement consent, and
 * then runs a chain of steps to publish it. The Work comes in as a parcelable extra in initData,
 * and afterView wires up the player only when that extra is present. Publishing runs in this
 * order: validation, a quick login if the user is not logged in, an optional phone-binding prompt,
 * the upload-address request, the share-URL request, and finally the hand-off to PublishActivity.
 * Each network step stores its handle in the inherited requestHandler, and its progress dialog
 * cancels the request only while that handle is still current. Leaving through the close icon or
 * the back key asks for confirmation, then deletes the Work and finishes with RESULT_OK.
 */
package com.privetix.happycam.presentation.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.base.BindPhone;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.MathUtil;
import com.privetix.happycam.infrastructure.utils.NetUtil;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.privetix.happycam.presentation.uicomponent.PlayerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 视频编辑
 *
 */
public class EditorActivity extends BaseActivity {

	/**
	 * One week in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000. It is computed in int
	 * arithmetic and stays below Integer.MAX_VALUE before widening to long. It throttles how often
	 * onPublish shows the phone-binding prompt.
	 */
	private final static long SHOW_BIND_TIMEOUT = 7 * 24 * 3600 * 1000;

	/**
	 * Key used both to read the Work here and to pass it on to PublishActivity.
	 */
	public static final String WORK_EXTRA = "work";

	/**
	 * Stays null when the intent has no matching extra, and afterView then skips all player setup.
	 */
	private Work work;

	private PlayerView mVideoView;
	private ImageView playIcon;
	private EditText titleEditText;
	private CheckBox cbPrivate;
	private TextView timeLabel;
	private ImageView cameraCancel;
	private CheckBox acAgreement;
	private TextView protocalLabel;
	private LinearLayout editArea;

	/**
	 * Created only when the user accepts the binding prompt; onDestroy closes it if it exists.
	 */
	private BindPhone mBindPhone;

	/**
	 * JSON text of the enroll response's data object, forwarded to PublishActivity under the
	 * "shareInfo" key.
	 */
	private String shareInfo;

	@Override
	public int getLayoutView() {
		return R.layout.activity_editor;
	}

	@Override
	public void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(WORK_EXTRA)) {
			work = bundle.getParcelable(WORK_EXTRA);
		}
	}

	@Override
	public void onInjectView(View container) {
		mVideoView = (PlayerView) findViewById(R.id.videoView);
		playIcon = (ImageView) findViewById(R.id.playIcon);
		titleEditText = (EditText) findViewById(R.id.titleEditText);
		cbPrivate = (CheckBox) findViewById(R.id.cbPrivate);
		timeLabel = (TextView) findViewById(R.id.timeLabel);
		cameraCancel = (ImageView) findViewById(R.id.cameraCancel);
		acAgreement = (CheckBox) findViewById(R.id.acAgreement);
		editArea = (LinearLayout) findViewById(R.id.editArea);
		protocalLabel = (TextView) findViewById(R.id.protocalLabel);
	}

	@Override
	public void afterView() {
		if (work != null) {
			// When playback ends, brings back the play icon and the edit area that were hidden
			// when playback started.
			mVideoView.setOnStopListener(new PlayerView.onStopListener() {
				@Override
				public void onStop() {
					playIcon.setVisibility(View.VISIBLE);
					editArea.setVisibility(View.VISIBLE);
				}
			});
			mVideoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mVideoView.pause();
					playIcon.setVisibility(View.VISIBLE);
					editArea.setVisibility(View.VISIBLE);

					// 隐藏软键盘
					SystemUtil.hideSoftInput(EditorActivity.this);
				}
			});
			// Elapsed time is the Work's duration scaled by the reported fraction, truncated by
			// the int cast. For example, a duration of 20 at 0.5 gives 10, which is then formatted
			// for the label.
			mVideoView.setOnPlayProgressListener(new PlayerView.onPlayProgressListener() {
				@Override
				public void onPlayProgress(float percent) {
					int currentTime = (int) (work.getDuration() * percent);
					timeLabel.setText(MathUtil.timeFormat(currentTime));
				}
			});
			// Rewinds to position 0 once the player reports that the connection succeeded.
			mVideoView.setOnConnectOKListener(new PlayerView.onConnectOKListener() {
				@Override
				public void onConnectOK() {
					mVideoView.seekTo(0);
				}
			});
			// Listeners are registered before connect so the callbacks have handlers in place when
			// the player reports back.
			mVideoView.connect(work.getVideoPath());

			playIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SystemUtil.hideSoftInput(EditorActivity.this);

					mVideoView.start();
					playIcon.setVisibility(View.INVISIBLE);
					// GONE removes the title and options area from the layout while the video
					// plays.
					editArea.setVisibility(View.GONE);
				}
			});
		}

		editArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtil.hideSoftInput(EditorActivity.this);
			}
		});

		cameraCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancelEdit();
			}
		});

		// 协议
		protocalLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetUtil.openBrowser(EditorActivity.this, "http://www.maker.example/about/up.html");
			}
		});

		// Keeps the agreement label's color in step with the checkbox state.
		acAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					protocalLabel.setTextColor(getResources().getColor(R.color.checkbox_label_selected));
				} else {
					protocalLabel.setTextColor(getResources().getColor(R.color.checkbox_label_unselected));
				}
			}
		});

		// The label starts at a formatted zero before any progress event arrives.
		timeLabel.setText(MathUtil.timeFormat(0));
	}

	/**
	 * 确认放弃编辑视频对话框
	 */
	private void confirmCancelEdit() {
		// Only the YES button deletes the Work and finishes with RESULT_OK; any other button just
		// dismisses the dialog.
		UIHelper.popupConfirmDialog("确定放弃这段视频吗？",
				new DialogEx.ICloseHandler() {
					@Override
					public boolean onClose(DialogEx.CloseButton pCloseButton) {
						if (pCloseButton.equals(DialogEx.CloseButton.YES)) {
							work.delete();

							setResult(RESULT_OK);
							finish();
						}
						return false;
					}
				});
	}

	/**
	 * 检测发布中的相关输入
	 */
	private boolean check() {
		// The agreement checkbox is checked first, then the title. The first rule that fails shows
		// its warning, and the method returns false.
		boolean result = false;

		if (!acAgreement.isChecked()) {
			UIHelper.showTopWornMessage(this, "请接受服务协议！");
		} else {
			// Trimming makes a whitespace-only title count as empty here.
			String title = titleEditText.getText().toString().trim();
			if (StringUtil.isEmptyOrNull(title)) {
				UIHelper.showTopWornMessage(this, "请输入你的拜年祝福语~");
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 发布
	 */
	public void onPublish(final View view) {
		if (check()) {
			// When the user is not logged in, a quick login is started, and on success onPublish
			// runs again, repeating check() against the current input.
			if (!User.getInstance().isLogined()) { // 先注册
				final RequestHandle tempRquest = User.getInstance().loginQuick(new User.LoginCallBack() {
					@Override
					public void onSuccess() {
						onPublish(view);
					}
					@Override
					public void onFaild(String message) {
						UIHelper.showTopWornMessage(EditorActivity.this, message);
						UIHelper.removePopupDialog();
					}
				});
				// Stored so that the progress dialog's close handler can tell whether registration
				// is still the active request.
				this.requestHandler = tempRquest;

				UIHelper.popupProgressDialog("注册中...", false, true, new DialogEx.ICloseHandler() {
					@Override
					public boolean onClose(DialogEx.CloseButton pCloseButton) {
						// Cancels only if registration is still current. Once a later step has
						// replaced requestHandler, closing this dialog leaves that step's request
						// alone.
						if (tempRquest == requestHandler) {
							cancelNetRequest();
						}
						return false;
					}
				});
			} else {
				// 未绑定手机且超过7天没有显示绑定手机对话框
				long lastShowTime = User.getInstance().getLastShowBindPhoneTime();
				// The prompt appears only when no phone number is stored and more than 604,800,000
				// ms have passed since it was last shown. For example, last shown 8 days ago leads
				// to the prompt, while 3 days ago goes straight to requestPublishUrl.
				if (StringUtil.isEmptyOrNull(User.getInstance().getPhoneNum())
						&& (System.currentTimeMillis() - lastShowTime > SHOW_BIND_TIMEOUT)) {
					// 引导绑定手机
					UIHelper.popupConfirmDialog(null,
							"绑定手机可免费获取拜年视频短信哦！",
							new String[] { "立即绑定", "暂不绑定" }, new DialogEx.ICloseHandler() {
								@Override
								public boolean onClose(DialogEx.CloseButton pCloseButton) {
									// YES opens the binding dialog, which proceeds to
									// requestPublishUrl only after binding succeeds. NO proceeds
									// without binding, and any other close does neither.
									if (pCloseButton.equals(DialogEx.CloseButton.YES)) {
										mBindPhone = new BindPhone(EditorActivity.this);
										mBindPhone.setOnBindCallBack(new BindPhone.IOnBindCallBack() {
											@Override
											public void onBinded() {
												mBindPhone.close();
												requestPublishUrl();
											}
											@Override
											public void onBindFail(String message) {
												UIHelper.showTopWornMessage(EditorActivity.this, message);
											}
										});

										mBindPhone.show();
									} else if (pCloseButton.equals(DialogEx.CloseButton.NO)) {
										requestPublishUrl();
									}
									return false;
								}
							}, null);

					// 设置该对话框已经显示过的标记
					User.getInstance().updateLastShowBindPhoneTime();
				} else {
					// Requests the upload address directly when the bind prompt is not due.
					requestPublishUrl();
				}
			}
		}
	}
	
	/**
	 * 去发布
	 */
	private void _goPublish() {
		// The title is stored untrimmed, even though check() validated the trimmed text.
		String title = titleEditText.getText().toString();
		// Byte flag: 1 marks the Work private and 0 marks it public.
		byte isPrivate = 0;
		if (cbPrivate.isChecked()) {
			isPrivate = 1;
		}

		work.setTitle(title);
		work.setPrivate(isPrivate);

		Intent intent = new Intent(EditorActivity.this, PublishActivity.class);
		intent.putExtra(WORK_EXTRA, work);
		intent.putExtra("shareInfo", shareInfo);
		startActivity(intent);
		// Finishing here takes the editor off the back stack, so leaving PublishActivity does not
		// return to it.
		finish();
	}

	/**
	 * 请求获取上传地址
	 */
	private void requestPublishUrl() {
		// The enroll request carries only the device's Android ID.
		RequestParams params = new RequestParams();
		params.put("androidId", SystemUtil.getAndroidId(this));

		final RequestHandle tempRquest = NetClient.post("?action=enroll", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				try {
					String response = new String(responseBytes);
					
					JSONObject jso = new JSONObject(response);
					int code = jso.getInt("code");
					// Code 0 means success. The data object is kept as shareInfo, its url becomes
					// the upload URL, and the chain moves on to the share URL with the progress
					// dialog still showing.
					if (code == 0) {
						JSONObject data = jso.getJSONObject("data");
						shareInfo = data.toString();
						work.setUploadUrl(data.getString("url"));
						requestShareUrl();
					} else {
						UIHelper.removePopupDialog();
						UIHelper.showTopWornMessage(EditorActivity.this, jso.getString("msg"));
					}
				} catch (JSONException e) {
					// A malformed body or a missing key raises JSONException, which removes the
					// dialog and shows a generic error.
					UIHelper.removePopupDialog();
					UIHelper.showTopWornMessage(EditorActivity.this, "服务器错误！");
				}
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
				UIHelper.showTopWornMessage(EditorActivity.this, "服务器错误！");
				UIHelper.removePopupDialog();
			}
		});
		this.requestHandler = tempRquest;

		// Updates the progress dialog with this step's text, and its close handler cancels this
		// request only while it is still current.
		UIHelper.updateProgressDialog("获取上传地址...", false, true, new DialogEx.ICloseHandler() {
			@Override
			public boolean onClose(DialogEx.CloseButton pCloseButton) {
				if (tempRquest == requestHandler) {
					cancelNetRequest();
				}
				return false;
			}
		});
	}
	
	private void requestShareUrl() {
		// Request parameters: the device ID and the user's bid, plus fixed values for the other
		// keys.
		HashMap<String, String> metadata = new HashMap<String, String>();
		metadata.put("android_id", SystemUtil.getAndroidId(this));
		metadata.put("bid", User.getInstance().getBid());
		metadata.put("aid", "2807");
		metadata.put("platform", "1");
		metadata.put("from", "2");
		
		RequestParams params = new RequestParams(metadata);
	
		// JsonHttpResponseHandler parses the body into a JSONObject before onSuccess runs.
		final RequestHandle tempRquest = NetClient.getAbsoluteUrl("http://shouyou.maker.example/lieyou/share_plus/share_url/generate", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				UIHelper.showTopWornMessage(EditorActivity.this, "服务器错误！");
				UIHelper.removePopupDialog();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// An error status with a JSON body, or no answer at all, arrives here.
				onFailure(statusCode, headers, (String) null, throwable);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The dialog is removed before parsing because this is the last network step in
				// the chain.
				UIHelper.removePopupDialog();
				
				try {
					int code = response.getInt("code");
					if (code == 0) {
						// Stores the share URL and then moves on to _goPublish.
						work.setShareUrl(response.getString("share_url"));
						_goPublish();
					} else {
						UIHelper.showTopWornMessage(EditorActivity.this, response.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UIHelper.showTopWornMessage(EditorActivity.this, "服务器错误！");
				}
				
			}
		});
		this.requestHandler = tempRquest;

		UIHelper.updateProgressDialog("获取分享地址...", false, true, new DialogEx.ICloseHandler() {
			@Override
			public boolean onClose(DialogEx.CloseButton pCloseButton) {
				if (tempRquest == requestHandler) {
					cancelNetRequest();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Back first dismisses any popup in the content, and only when none is open does it ask to
		// discard the edit. The key is reported as handled either way.
		case KeyEvent.KEYCODE_BACK:
			if (!removePopupInContent()) {
				confirmCancelEdit();
			}
			break;
		default:
			// Every other key keeps the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and releases the player; onInjectView assigns it, so it is set whether or not a
		// Work arrived.
		mVideoView.stop();
		mVideoView.release();
		if (mBindPhone != null) {
			mBindPhone.close();
		}
	}
}
