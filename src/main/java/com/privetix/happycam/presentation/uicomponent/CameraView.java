/*
 * SurfaceView that shows a Camera's preview. It starts the preview only once both a camera has
 * been set and the surface exists, whichever happens last. setSize fixes the view's measured size
 * and the preview size handed to the camera. The display rotation comes from the sensor
 * orientation of the camera id given to setCamera.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 摄像头竖屏预览
 */
@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private int mCameraId;
	private boolean surfaceReady;
	private int viewWidth, viewHeight, previewWidth, previewHeight;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setSize(int viewW, int viewH, int previewW, int previewH) {
		viewWidth = viewW;
		viewHeight = viewH;
		previewWidth = previewW;
		previewHeight = previewH;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until setSize has given both view dimensions, normal SurfaceView measuring applies.
		if (viewWidth > 0 && viewHeight > 0) {
			setMeasuredDimension(viewWidth, viewHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setCamera(Camera camera, int cameraId) {
		mCamera = camera;
		mCameraId = cameraId;
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (surfaceReady) {
			startPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		// The rotation uses only the sensor orientation, not the current display rotation: a front
		// sensor at 270 gives (360-270)%360 = 90, and a back sensor at 90 gives 90.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// 前置摄像头的画面是镜像的，旋转方向相反
		int rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360
				: info.orientation;
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			// previewWidth and previewHeight must be a size the camera supports, since
			// setParameters throws a RuntimeException otherwise.
			parameters.setPreviewSize(previewWidth, previewHeight);
			mCamera.setParameters(parameters);
			mCamera.setDisplayOrientation(rotation);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.d("CameraView", "Error setting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared, so a later setCamera waits for the next surfaceCreated.
		surfaceReady = false;
	}
}
