/*
 * Records short videos from a camera preview and hands each finished clip to EditorActivity.
 * resetCameraView opens the front or back camera and sizes the preview; it runs on every resume,
 * and the camera and recorder are released on pause and on back. Tapping the capture button starts
 * MediaPrepareTask, which prepares and starts MediaRecorder off the UI thread. If starting fails,
 * the task retries, first without forcing the frame rate and then without forcing the frame size;
 * the flags are stored in Setting, so later recordings skip them too. A timer task updates the
 * elapsed time every second and stops recording past AppConst.MAX_DURATION. Stopping checks the
 * clip length, writes a thumbnail and builds the Work passed to the editor. The fields are shared
 * by the UI thread, the task's background thread and the timer thread.
 */
package com.privetix.happycam.presentation.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.AppConst;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.camera.CameraHelper;
import com.privetix.happycam.infrastructure.directory.AppDirectory;
import com.privetix.happycam.infrastructure.utils.BitmapUtil;
import com.privetix.happycam.infrastructure.utils.FileUtil;
import com.privetix.happycam.infrastructure.utils.MathUtil;
import com.privetix.happycam.infrastructure.utils.MediaUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.uicomponent.CameraView;
import com.privetix.happycam.utils.OrientationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends BaseActivity {

	private final static String TAG = CameraActivity.class.getSimpleName();
	/**
	 * Request code for EditorActivity, checked in onActivityResult.
	 */
	private static final int RESUME_CODE = 10;
	private LinearLayout cameraDestop;
	private ImageView captureButton;
	private TextView timeLabel;
	private ImageView cameraChange;
	private ImageView cameraCancel;

	private CameraView cameraView;
	private Camera mCamera;
	private MediaRecorder mMediaRecorder;

	private boolean isRecording = false;
	private String videoPath;
	private String thumbnailPath;
	private long beginRecordTime;
	/**
	 * The user's camera choice; the camera actually opened is recorded in currentCameraId.
	 */
	private boolean isShowFrontCamera = true;

	/**
	 * Frame size used to record, taken from the preview size; it is also the fallback size when
	 * the video metadata has none.
	 */
	private int recordWidth = 0;
	private int recordHeight = 0;

	private int currentCameraId;
	/**
	 * Milliseconds since beginRecordTime, updated by the timer task and by _stopCapture.
	 */
	private long duration;
	private double scaleSys = 0;

	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Orientation read just before recording starts and stored in the Work.
	 */
	private int orientation_xml;

	@Override
	public int getLayoutView() {
		return R.layout.activity_camera;
	}

	@Override
	public void initData() {
		// One timer serves every recording, and each recording schedules a new task on it;
		// onDestroy cancels the timer.
		mTimer = new Timer("capture timer");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public void onInjectView(View view) {
		cameraDestop = (LinearLayout) findViewById(R.id.cameraDestop);
		captureButton = (ImageView) findViewById(R.id.btnAction);
		timeLabel = (TextView) findViewById(R.id.timeLabel);
		cameraChange = (ImageView) findViewById(R.id.cameraChange);
		cameraCancel = (ImageView) findViewById(R.id.cameraCancel);
	}

	@Override
	public void afterView() {
		cameraChange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching rebuilds the preview with the other camera; the button is hidden while
				// recording.
				isShowFrontCamera = !isShowFrontCamera;
				resetCameraView(isShowFrontCamera);
			}
		});

		cameraCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		captureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button starts and stops; a stopped clip opens the editor only when
				// stopCapture kept it.
				if (isRecording) {
					boolean success = stopCapture();
					if (success)
						gotoPublish();
				} else {
					// 开始录像前获取
					orientation_xml = OrientationUtils.getOrientationOnXML(CameraActivity.this);
					// Prepare and start run off the UI thread; the switch button is hidden so the
					// camera cannot change mid-recording, and capture is disabled until the task ends.
					new MediaPrepareTask().execute(null, null, null);
					cameraChange.setVisibility(View.INVISIBLE);
					captureButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Stops the recorder and resets the UI without judging the clip; stopCapture adds the length
	 * and file checks.
	 */
	private void _stopCapture() {
		// Measured before stopping so the duration covers the whole recording.
		duration = System.currentTimeMillis() - beginRecordTime;
		if (mMediaRecorder != null) {
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// Thrown when no data was recorded; the output file is then unusable.
				e.printStackTrace();
				FileUtil.deleteFile(new File(videoPath));
			}
		}
		releaseMediaRecorder();

		// Locks the camera even when no recorder exists, so the preview keeps control of it.
		if (mCamera != null)
			mCamera.lock();
		isRecording = false;
		setCaptureButtonState(isRecording);
		cameraChange.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止录像
	 */
	private boolean stopCapture() {
		boolean ret = false;
		_stopCapture();
		// Clips shorter than AppConst.MIN_DURATIONO seconds are deleted and the timer shows zero;
		// the method returns false.
		if (duration < AppConst.MIN_DURATIONO * 1000) {
			UIHelper.showTopWornMessage(this, "视频太短啦！");
			timeLabel.setText(MathUtil.timeFormat(0));
			FileUtil.deleteFile(new File(videoPath));
		} else if (FileUtil.exists(videoPath)) {
			// A mini thumbnail is taken from the saved video; a missing file is handled in the
			// last branch instead.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Portrait or square frames are cropped to a centred 4:3 landscape band; for example
			// 384x512 gives newHeight 288, top 112, and a 384x288 crop from y=112 to y=400.
			if (width <= height) {
				int newWidth = width;
				int newHeight = (int) (newWidth / (4f / 3));
				int top = (height - newHeight) / 2;
				Rect rect = new Rect(0, top, newWidth, height - top);
				bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
			}

			BitmapUtil.saveBitmap2File(bitmap, new File(thumbnailPath), CompressFormat.JPEG);
			ret = true;
		} else {
			// A missing file on the first failure sets the IngoreSize flag, so the next recording
			// keeps the profile's own frame size; the message is shown only that once.
			if (!Setting.getInstance().getIngoreSize()) {
				Setting.getInstance().setIngoreSize();
				UIHelper.showTopWornMessage(this, "录像失败,请再试一次！");
			}
		}
		return ret;
	}

	private void gotoPublish() {
		Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
		MediaUtil.MediaInfo mediaInfo = MediaUtil.getMediaInfo(videoPath);

		// Metadata values are preferred; a duration, width or height of 0 falls back to the values
		// measured while recording.
		long duration = mediaInfo.duration;
		duration = duration == 0 ? this.duration : duration;
		Work work = new Work();
		work.setThumbPath(thumbnailPath);
		work.setVideoPath(videoPath);
		work.setDuration((int) duration);

		int outWidth = (int) mediaInfo.width;
		outWidth = outWidth == 0 ? recordWidth : outWidth;
		work.setWidth(outWidth);

		int outHeight = (int) mediaInfo.height;
		outHeight = outHeight == 0 ? recordHeight : outHeight;
		work.setHeight(outHeight);

		// The camera id is stored, not the isShowFrontCamera choice.
		work.setFrontCamera(currentCameraId);
		work.setState(1);
		work.setOrientationOnXML(orientation_xml);
		intent.putExtra(EditorActivity.WORK_EXTRA, work);
		startActivityForResult(intent, RESUME_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK for RESUME_CODE closes the camera; with RESULT_OK the
		// screen stays open for another clip.
		if (resultCode != Activity.RESULT_OK || requestCode != RESUME_CODE) {
			finish();
		}
	}

	private void setCaptureButtonState(boolean isRecording) {
		if (isRecording) {
			captureButton.setImageResource(R.drawable.camera_stop);
		} else {
			captureButton.setImageResource(R.drawable.camera_start);
		}
	}

	/**
	 * 
	 * @return true表示初始化成功，false表示初始化失败
	 */
	private boolean prepareVideoRecorder() {
		boolean ok = false;
		// Null output file means no storage is available, and no recorder is created.
		File mediaFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
		if (mediaFile == null) {
			UIHelper.toast("找不到SDCard");
			return ok;
		}
		// Step 1: Unlock and set camera to MediaRecorder
		mMediaRecorder = new MediaRecorder();

		Parameters param = mCamera.getParameters();
		// The preview size becomes the recording size unless the IngoreSize flag is set.
		Size lSize = param.getPreviewSize();
		if (lSize != null) {
			recordWidth = lSize.width;
			recordHeight = lSize.height;
		}

		// The camera must be unlocked before MediaRecorder can take it through setCamera.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		CamcorderProfile camcorderProfile = CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH);

		camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
		// The AAC encoder constant requires API level 10 (GINGERBREAD_MR1), so older devices keep
		// the profile's audio codec.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		}

		int videoBitRate = AppConst.VIDEO_BITRATE;
		int videoFrameRate = AppConst.VIDEO_FRAMERATE;

		// A JSON file named setting under the save root overrides bit rate and frame rate; if
		// videoBitRate is read but videoFrameRate is missing, the bit rate is overridden and the
		// frame rate keeps its default.
		File settingFile = new File(AppDirectory.getSaveRootPath().getAbsoluteFile(), "setting");
		if (settingFile.exists()) {
			try {
				JSONObject jso = FileUtil.readJsonFile(settingFile);
				videoBitRate = jso.getInt("videoBitRate");
				videoFrameRate = jso.getInt("videoFrameRate");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The flags below are set by MediaPrepareTask after a failed start, and from then on the
		// profile values are used.
		if (!Setting.getInstance().getIngoreSize()) {
			camcorderProfile.videoFrameWidth = recordWidth;
			camcorderProfile.videoFrameHeight = recordHeight;
		}

		camcorderProfile.videoBitRate = videoBitRate;

		if (!Setting.getInstance().getIngoreFramerate()) {
			camcorderProfile.videoFrameRate = videoFrameRate;
		}
		mMediaRecorder.setProfile(camcorderProfile);

		// Step 4: Set output file
		// Step 5: Set the preview output
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(currentCameraId, cameraInfo);
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Players rotate the stored video clockwise by this hint; it follows the camera
			// actually opened (currentCameraId), not the isShowFrontCamera preference.
			mMediaRecorder.setOrientationHint(270);

		} else {
			mMediaRecorder.setOrientationHint(90);
		}

		videoPath = mediaFile.getAbsolutePath();
		// Example: a video at /dir/v.mp4 gets its thumbnail at /dir/v.mp4_thumb.jpg.
		thumbnailPath = videoPath + "_thumb.jpg";

		mMediaRecorder.setOutputFile(videoPath);
		// Recording draws its preview on the current CameraView surface.
		mMediaRecorder.setPreviewDisplay(cameraView.getHolder().getSurface());

		// Step 6: Prepare configured MediaRecorder
		try {
			// A failed prepare releases the recorder, which also locks the camera again, and the
			// method returns false.
			mMediaRecorder.prepare();
			ok = true;
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		}
		return ok;
	}

	/**
	 * Besides freeing the recorder, this locks the camera back for the preview and cancels the
	 * elapsed-time task.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
			if (mTimerTask != null)
				mTimerTask.cancel();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back frees the recorder and camera before BaseActivity closes a popup or the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			releaseMediaRecorder();
			releaseCamera();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	private void resetCameraView(boolean isShowFrontCamera) {
		releaseMediaRecorder();
		releaseCamera();

		timeLabel.setText(MathUtil.timeFormat(0));

		cameraDestop.removeAllViews();
		cameraView = new CameraView(this);

		cameraDestop.addView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (isShowFrontCamera) {
			mCamera = CameraHelper.getDefaultFrontFacingCameraInstance(this);
		}

		if (mCamera == null) {
			mCamera = CameraHelper.getDefaultBackFacingCameraInstance(this);
		}

		// CameraHelper records the id of the camera it opened, so this is read after the open
		// attempts.
		currentCameraId = CameraHelper.currentCameraId;

		if (mCamera == null) {
			UIHelper.showTopWornMessage(this, "找不到摄像头！");
			return;
		}

		int sysWidth = SystemUtil.getSystemWidth();
		int sysHeight = SystemUtil.getSystemHeight() - SystemUtil.getStatusBarHeight(this);
		Parameters parameters = mCamera.getParameters();
		Size lSize = CameraHelper.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), sysWidth, sysHeight, 480, 720);

		// The screen ratio is width over height; camera sizes are landscape, so height over width
		// gives the portrait ratio.
		scaleSys = sysWidth / (double) sysHeight;
		double scaleCamera = lSize.height / (double) lSize.width;

		// 设置surfaceview的宽高
		int surfaceWidth;
		int surfaceHieight;
		// The surface keeps the camera ratio and fits inside the screen; for example, on a
		// 1080x1776 screen with a 1280x720 preview, 0.608 is not below 0.5625, so the surface is
		// 999x1776.
		if (scaleSys < scaleCamera) {
			surfaceWidth = sysWidth;
			surfaceHieight = (int) (surfaceWidth / scaleCamera);
		} else {
			surfaceHieight = sysHeight;
			surfaceWidth = (int) (surfaceHieight * scaleCamera);
		}

		cameraView.setSize(surfaceWidth, surfaceHieight, lSize.width, lSize.height);

		recordWidth = lSize.width;
		recordHeight = lSize.height;

		cameraView.setCamera(mCamera, currentCameraId);
	}

	@Override
	protected void onResume() {
		// The camera is reopened on every resume, because onPause releases it.
		super.onResume();
		resetCameraView(isShowFrontCamera);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An active recording is stopped on pause, without opening the editor, before the recorder
		// and camera are freed.
		if (isRecording) {
			_stopCapture();
		}
		releaseMediaRecorder();
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
	}

	/**
	 * Prepares and starts recording on a background thread; the result tells onPostExecute whether
	 * recording began.
	 */
	private class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns true only when the retry started recording; the flag is set before trying, and a
		 * flag already set means no retry.
		 */
		private boolean tryIngoreFramerate() {
			boolean ret = false;
			if (!Setting.getInstance().getIngoreFramerate()) {
				Setting.getInstance().setIngoreFramerate();
				if (prepareVideoRecorder()) {
					try {
						mMediaRecorder.start();
						ret = true;
					} catch (Exception e) {
						e.printStackTrace();
						releaseMediaRecorder();
						ret = false;
					}
				}
			}
			return ret;
		}

		/**
		 * Same pattern as tryIngoreFramerate, using the IngoreSize flag to drop the forced frame
		 * size.
		 */
		private boolean tryIngoreSize() {
			boolean ret = false;
			if (!Setting.getInstance().getIngoreSize()) {
				Setting.getInstance().setIngoreSize();
				if (prepareVideoRecorder()) {
					try {
						mMediaRecorder.start();
						ret = true;
					} catch (Exception e) {
						e.printStackTrace();
						releaseMediaRecorder();
						ret = false;
					}
				}
			}
			return ret;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean ret = true;
			if (prepareVideoRecorder()) {
				try {
					mMediaRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					releaseMediaRecorder();
					// Falls back in order: first without the forced frame rate, then without the
					// forced size; each retry runs at most once over the stored Setting flags.
					ret = tryIngoreFramerate();
					if (!ret)
						ret = tryIngoreSize();
					if (!ret)
						return false;
				}

				// The start time and recording flag are set only after start succeeds.
				beginRecordTime = System.currentTimeMillis();
				isRecording = true;
				mTimerTask = new TimerTask() {

					@Override
					public void run() {
						duration = System.currentTimeMillis() - beginRecordTime;
						CameraActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The flag is checked again on the UI thread, because a stop can
								// happen between the timer tick and this runnable.
								if (isRecording) {
									timeLabel.setText(MathUtil.timeFormat((int) duration));
									// Past MAX_DURATION seconds recording stops and, if a clip
									// was kept, publishing follows 1500 ms later.
									if (duration > AppConst.MAX_DURATION * 1000) {
										final boolean stopped = stopCapture();
										UIHelper.showTopWornMessage(CameraActivity.this, "达到最大录制时长。");
										new Handler().postDelayed(new Runnable() {

											@Override
											public void run() {
												if (stopped)
													gotoPublish();
											}
										}, 1500);

									}
								}
							}
						});
					}
				};
				// The first tick comes one second after start, then one tick each second.
				mTimer.scheduleAtFixedRate(mTimerTask, 1 * 1000, 1 * 1000);
			} else {
				// couldn't prepare MediaRecorder
				releaseMediaRecorder();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The button is enabled again either way; on failure the camera switch button is shown
			// again.
			captureButton.setEnabled(true);
			if (!result) {
				UIHelper.showTopWornMessage(CameraActivity.this, "录像出错！");
				cameraChange.setVisibility(View.VISIBLE);
			} else {
				setCaptureButtonState(true);
			}
		}
	}
}
