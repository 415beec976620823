/*
 * Publishes a recorded Work. It reads the Work from the starting Intent, shows the share view, and
 * at once posts the video, thumbnail and recording details as one multipart request to the Work's
 * own upload URL. Progress callbacks drive the bar and label. The Work's state moves to 6 while
 * sending, then to 2 on success or 5 on any failure, and a failure message is shown at the top of
 * the screen.
 */
package com.privetix.happycam.presentation.activitys;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.share.ShareView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布：上传视频、缩略图与作品信息，成功后可分享
 */
public class PublishActivity extends BaseActivity {
	private Work work;
	private ProgressBar uploadProgressBar;
	private TextView uploadStateLabel;
	private ShareView shareView;

	@Override
	public int getLayoutView() {
		return R.layout.activity_publish;
	}

	@Override
	public void initData() {
		work = getIntent().getParcelableExtra(EditorActivity.WORK_EXTRA);
	}

	@Override
	public void onInjectView(View view) {
		uploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);
		uploadStateLabel = (TextView) findViewById(R.id.uploadStateLabel);
		shareView = (ShareView) findViewById(R.id.shareView);
	}

	@Override
	public void afterView() {
		shareView.setWork(work);
		upload();
	}

	private void upload() {
		// 6 marks the upload as in progress before any request is built.
		work.setState(6);
		uploadStateLabel.setText("正在上传...");
		RequestParams params = new RequestParams();
		params.put("title", work.getTitle());
		params.put("private", work.getPrivate());
		params.put("duration", work.getDuration());
		params.put("width", work.getWidth());
		params.put("height", work.getHeight());
		params.put("frontCamera", work.getFrontCamera());
		params.put("orientation", work.getOrientationOnXML());
		try {
			// RequestParams checks here that the file exists; if either file is missing, the
			// upload ends before any request is sent.
			params.put("video", new File(work.getVideoPath()));
			params.put("thumb", new File(work.getThumbPath()));
		} catch (FileNotFoundException e) {
			onUploadFailed("找不到视频文件！");
			return;
		}
		// The Work's upload URL is used as is, without NetClient.BASE_URL.
		requestHandler = NetClient.postAbsoluteUrl(work.getUploadUrl(), params, new AsyncHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				if (totalSize > 0) {
					// The multiplication is done in long to avoid int overflow: 30,000,000 bytes
					// times 100 exceeds the int range, while the long product divided by the total
					// gives 0..100.
					int progress = (int) (bytesWritten * 100L / totalSize);
					uploadProgressBar.setProgress(progress);
					uploadStateLabel.setText("正在上传..." + progress + "%");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jso = new JSONObject(new String(responseBody));
					// Only code 0 counts as success. Any other code shows the server's msg, and a
					// body that is not JSON or lacks these keys shows a generic server error.
					if (jso.getInt("code") == 0) {
						work.setState(2);
						Setting.getInstance().updateLastPublishWorkTime();
						uploadProgressBar.setProgress(100);
						uploadStateLabel.setText("发布成功，分享给好友吧！");
					} else {
						onUploadFailed(jso.getString("msg"));
					}
				} catch (JSONException e) {
					onUploadFailed("服务器错误！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Network errors and HTTP error statuses both land here and get one generic
				// message.
				onUploadFailed("上传失败，请检查网络");
			}
		});
	}

	private void onUploadFailed(String message) {
		// 5 records the failure on this Work, while the label and the top message tell the user.
		work.setState(5);
		uploadStateLabel.setText("上传失败");
		UIHelper.showTopWornMessage(this, message);
	}
}
