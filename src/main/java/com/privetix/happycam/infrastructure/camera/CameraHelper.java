/*
 * Opens a camera by facing direction, picks a preview size whose shape matches the portrait
 * screen, and names new video files in the app's video directory. currentCameraId is updated by
 * each successful lookup so other code can query info for the camera just opened.
 */
package com.privetix.happycam.infrastructure.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.privetix.happycam.infrastructure.directory.AppDirectory;
import com.privetix.happycam.infrastructure.directory.SDCard;

import java.io.File;
import java.util.List;

/**
 * 摄像头辅助
 */
@SuppressWarnings("deprecation")
public class CameraHelper {
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * 最近一次打开的摄像头id
	 */
	public static int currentCameraId;

	public static Camera getDefaultFrontFacingCameraInstance(Context context) {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static Camera getDefaultBackFacingCameraInstance(Context context) {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Takes the first camera with the requested facing and records its id. When none matches it
	 * returns null and leaves currentCameraId unchanged. Camera.open throws if the camera cannot
	 * be opened.
	 */
	private static Camera getDefaultCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				currentCameraId = i;
				return Camera.open(i);
			}
		}
		return null;
	}

	/**
	 * 在高度minH到maxH之间的预览尺寸中，选宽高比最接近屏幕（竖屏）的；没有则在全部尺寸中选
	 */
	public static Size getOptimalPreviewSize(List<Size> sizes, int screenW, int screenH, int minH, int maxH) {
		if (sizes == null) {
			return null;
		}
		// Camera sizes are landscape, with width above height, while the screen is portrait, so
		// the target is height over width. A 720x1280 screen gives 1.778, which 1280x720 matches
		// exactly, while 640x480 is off by 0.444.
		double targetRatio = screenH / (double) screenW;
		Size optimal = closestRatio(sizes, targetRatio, minH, maxH);
		// When no size has a height within minH..maxH, the search is repeated over every size.
		return optimal != null ? optimal : closestRatio(sizes, targetRatio, 0, Integer.MAX_VALUE);
	}

	private static Size closestRatio(List<Size> sizes, double targetRatio, int minH, int maxH) {
		Size optimal = null;
		double minDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			double diff = Math.abs(size.width / (double) size.height - targetRatio);
			// Strict less-than keeps the earlier size when two ratios tie.
			if (size.height >= minH && size.height <= maxH && diff < minDiff) {
				optimal = size;
				minDiff = diff;
			}
		}
		return optimal;
	}

	/**
	 * 新建视频文件，没有存储卡时返回null
	 */
	public static File getOutputMediaFile(int type) {
		if (type != MEDIA_TYPE_VIDEO || !SDCard.exist()) {
			return null;
		}
		// Only builds the path from the current time; the file itself is not created.
		return new File(AppDirectory.getVideoDir(), "VID_" + System.currentTimeMillis() + ".mp4");
	}
}
