/*
 * Runs the camera screen with shadowed cameras and a MediaRecorder shadow whose start or stop can
 * be made to throw and which remembers its last parameter. Recording is played by startRecording:
 * it taps capture, writes a small file at the activity's video path, registers metadata and a
 * frame for that path, and backdates beginRecordTime so that the activity sees ms as already
 * passed. The single test covers, in order, camera switching, a clip that is too short, a normal
 * clip handed to the editor, the automatic stop at the maximum length, a failing stop, a failing
 * start with no fallback left, and a device with only a back camera.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;

import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.presentation.activitys.CameraActivity;
import com.privetix.happycam.presentation.activitys.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import standin.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.DeviceRecorder.class)
public class RecordTest {

	@Test
	public void recordsAClipAndHandsItToTheEditor() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// The screen opens the front camera, id 1, first; each tap on the change button then
		// switches between ids 1 and 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		View change = camera.findViewById(R.id.cameraChange);
		change.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		change.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		View capture = camera.findViewById(R.id.btnAction);
		String shortClip = startRecording(camera, 1000);
		capture.performClick();
		Ui.waitForTopMessage(camera, "视频太短啦！");
		// A one-second clip is rejected, and its file is deleted rather than kept.
		assertFalse(new File(shortClip).exists());

		String clip = startRecording(camera, 5000);
		capture.performClick();
		Intent edit = Ui.nextStarted();
		assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
		Work work = edit.getParcelableExtra("work");
		assertEquals(clip, work.getVideoPath());
		Bitmap thumb = BitmapFactory.decodeFile(work.getThumbPath());
		// The registered frame is 384x512 and the thumbnail comes back 384x288, with the height
		// cut to three quarters of the width. The 500x300 frame used later is already wider than
		// that, so it comes back unchanged.
		assertEquals(384, thumb.getWidth());
		assertEquals(288, thumb.getHeight());
		assertEquals(5000, work.getDuration());
		assertEquals(240, work.getWidth());
		assertEquals(320, work.getHeight());
		assertEquals(1, work.getFrontCamera());
		assertEquals(1, work.getState());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, work.getOrientationOnXML());

		// A 61-second backdate passes the maximum length, so the activity stops without a tap;
		// idling 1.5 s lets it start the editor.
		startRecording(camera, 61000);
		Ui.waitForTopMessage(camera, "达到最大录制时长。");
		Ui.idleFor(1500);
		assertEquals(EditorActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
		// The 270-degree rotation hint matches the front camera's orientation given in addCamera;
		// the back camera later gives 90.
		assertEquals("video-param-rotation-angle-degrees=270", DeviceRecorder.lastParameter);

		String noData = startRecording(camera, 500);
		// The flag is set only after recording has started, so only the stop throws; it is reset
		// at once so that later sections are unaffected.
		DeviceRecorder.failStop = true; // stopped before the recorder got any data
		capture.performClick();
		DeviceRecorder.failStop = false;
		Ui.waitForTopMessage(camera, "视频太短啦！");
		assertFalse(new File(noData).exists());

		Setting.getInstance().setIngoreFramerate();
		Setting.getInstance().setIngoreSize();
		DeviceRecorder.failStart = true; // no retry is left once both flags are set
		capture.performClick();
		// After the failed start, isRecording is false and the camera-change button is shown
		// again, so the screen stays usable.
		Ui.waitForTopMessage(camera, "录像出错！");
		assertFalse((Boolean) field(camera, "isRecording"));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.cameraChange).getVisibility());
		DeviceRecorder.failStart = false;

		ShadowCamera.clearCameraInfo(); // a device with a back camera only
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		// A new activity sees only the back camera, so its rotation hint becomes 90.
		CameraActivity back = Robolectric.buildActivity(CameraActivity.class).setup().get();
		String wide = startRecording(back, 5000);
		// This frame is registered at the same time as the one startRecording added, and the
		// 500x300 thumbnail shows that it is the frame used.
		ShadowMediaMetadataRetriever.addFrame(wide, 5000 * 500, Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888));
		back.findViewById(R.id.btnAction).performClick();
		thumb = BitmapFactory.decodeFile(((Work) Ui.nextStarted().getParcelableExtra("work")).getThumbPath());
		assertEquals(500, thumb.getWidth());
		assertEquals(300, thumb.getHeight());
		assertEquals("video-param-rotation-angle-degrees=90", DeviceRecorder.lastParameter);
	}

	/** The device's recorder: its start or stop can fail, and it keeps the last parameter it was set. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * The flags are static, so the test can toggle them without reaching the shadow instance;
		 * they stay set across activities until reset.
		 */
		static boolean failStart, failStop;
		static String lastParameter;

		@Implementation
		protected void start() {
			if (failStart) {
				throw new IllegalStateException("start failed");
			}
			super.start();
		}

		@Implementation
		protected void stop() {
			if (failStop) {
				throw new RuntimeException("stop failed");
			}
			super.stop();
		}

		@Implementation
		protected void setParameter(String nameValuePair) {
			// Does not call super, so the parameter is only remembered.
			lastParameter = nameValuePair;
		}
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		// Each camera id gets a high-quality MPEG-4/H.264 profile of 640x480 at 30 fps with AAC
		// audio, so profile lookups succeed for either camera.
		ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	/** Starts recording and plays the device: the recorder's file, its metadata and frame, begun ms ago. */
	private static String startRecording(CameraActivity camera, long ms) throws Exception {
		View capture = camera.findViewById(R.id.btnAction);
		capture.performClick();
		assertFalse(capture.isEnabled()); // a second tap cannot start another recorder meanwhile
		// The start completes after the click, so this polls the activity's private isRecording
		// flag by reflection.
		Screen.waitUntil(() -> (Boolean) field(camera, "isRecording"));
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.cameraChange).getVisibility());
		String path = (String) field(camera, "videoPath");
		try (FileOutputStream out = new FileOutputStream(path)) {
			// 2048 zero bytes give the recorder's file some content before the activity keeps or
			// deletes it.
			out.write(new byte[2048]);
		}
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320");
		// Frame times are in microseconds, so ms * 500 is the clip's midpoint; 5000 ms gives
		// 2,500,000.
		ShadowMediaMetadataRetriever.addFrame(path, ms * 500, Bitmap.createBitmap(384, 512, Bitmap.Config.ARGB_8888));
		Field begin = CameraActivity.class.getDeclaredField("beginRecordTime");
		begin.setAccessible(true);
		// Backdating the start time makes the activity's elapsed-time checks see ms as already
		// recorded.
		begin.setLong(camera, System.currentTimeMillis() - ms);
		return path;
	}

	/**
	 * Reads a field declared on the target's own class, so inherited fields are not found. Any
	 * reflection failure is rethrown as IllegalStateException.
	 */
	private static Object field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
