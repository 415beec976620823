/*
 * Runs EditorActivity over recorded clips made of zero-filled files. Playing hides the play icon
 * and the edit area, and a tap on the player restores them. Publishing first requires the
 * agreement box and a title. Declining the bind-phone prompt still reaches PublishActivity, with
 * upload and share urls filled in. Cancelling deletes both files. A player given a failing source
 * reports an unknown media error. When the server no longer knows the account, publishing asks for
 * login instead.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privetix.happycam.domain.User;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.presentation.activitys.EditorActivity;
import com.privetix.happycam.presentation.activitys.PublishActivity;
import com.privetix.happycam.presentation.uicomponent.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	public void previewPlaysChecksRefuseAndPublishGetsTheUploadAndShareUrls() throws Exception {
		Ui.setAndroidId("device-editor");
		Work work = recordedWork("clip1");
		EditorActivity editor = open(work);
		PlayerView player = (PlayerView) editor.findViewById(R.id.videoView);
		// Robolectric creates no real surface, so the surface callback is invoked directly before
		// the play icon is tapped.
		player.surfaceCreated(null);
		Ui.idleFor(100);
		editor.findViewById(R.id.playIcon).performClick();
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.playIcon).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.editArea).getVisibility());
		Ui.idleFor(2000);
		TextView time = (TextView) editor.findViewById(R.id.timeLabel);
		// After 2 s of idling, the time label must have left 00:00, which shows that playback
		// progress reaches the screen.
		Screen.waitUntil(() -> !"00:00".equals(time.getText().toString()));
		player.performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.playIcon).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.editArea).getVisibility());

		((CheckBox) editor.findViewById(R.id.acAgreement)).setChecked(false);
		Ui.tap(editor.findViewById(R.id.editArea), "发布");
		Ui.waitForTopMessage(editor, "请接受服务协议！");
		((CheckBox) editor.findViewById(R.id.acAgreement)).setChecked(true);
		Ui.tap(editor.findViewById(R.id.editArea), "发布");
		Ui.waitForTopMessage(editor, "请输入你的拜年祝福语~");

		Ui.type(editor, R.id.titleEditText, "给全家拜年");
		Ui.tap(editor.findViewById(R.id.editArea), "发布");
		// Answering no to the bind-phone prompt must still let publishing go on; the nonzero
		// prompt time checked below shows the prompt was recorded.
		Ui.answerDialog(editor, "绑定手机可免费获取拜年视频短信哦！", R.id.dialog_no);
		assertTrue(User.getInstance().isLogined());
		Screen.waitUntil(editor::isFinishing);
		Intent publish = Ui.nextStarted();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		Work sent = publish.getParcelableExtra("work");
		assertEquals("给全家拜年", sent.getTitle());
		assertTrue(sent.getUploadUrl().startsWith("http://upload.webhost.example/upload?token="));
		assertTrue(sent.getShareUrl().startsWith("http://m.vendor.example/share/"));
		assertNotEquals(0, User.getInstance().getLastShowBindPhoneTime());

		Work second = recordedWork("clip2");
		EditorActivity cancel = open(second);
		cancel.findViewById(R.id.cameraCancel).performClick();
		// Confirming the discard dialog must delete the video and its thumbnail, then return
		// RESULT_OK.
		Ui.answerDialog(cancel, "确定放弃这段视频吗？");
		assertFalse(new File(second.getVideoPath()).exists());
		assertFalse(new File(second.getThumbPath()).exists());
		assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
		assertTrue(cancel.isFinishing());

		// A separate PlayerView tests error reporting; the lambda stores the last what code in a
		// one-element array so the test can read it afterwards.
		PlayerView lost = new PlayerView(editor);
		int[] error = { 0 };
		lost.setOnErroeListener((what, extra) -> error[0] = what);
		lost.surfaceCreated(null);
		String missing = "http://img.webhost.example/missing.mp4";
		// ShadowMediaPlayer throws this IOException when the source is set, and the player must
		// pass that failure on as MEDIA_ERROR_UNKNOWN.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("cannot open"));
		lost.connect(missing);
		assertEquals(MediaPlayer.MEDIA_ERROR_UNKNOWN, error[0]);

		Backend.start().accounts.clear(); // the server no longer knows the logged-in account
		EditorActivity refused = open(recordedWork("clip3"));
		Ui.type(refused, R.id.titleEditText, "再拜个年");
		Ui.tap(refused.findViewById(R.id.editArea), "发布");
		Ui.waitForTopMessage(refused, "请先登录");
		// Unlike the first publish, which raised the bind-phone prompt, the refusal must leave no
		// dialog open.
		assertNull(Ui.currentDialog());
	}

	/**
	 * Builds a Work over two files in the app's files dir: a 4096-byte clip and a 512-byte
	 * thumbnail named after it. The duration, size, camera and state fields are set directly on
	 * the Work.
	 */
	static Work recordedWork(String name) throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		Work work = new Work();
		work.setVideoPath(write(new File(dir, name + ".mp4"), 4096));
		work.setThumbPath(write(new File(dir, name + ".mp4_thumb.jpg"), 512));
		work.setDuration(4000);
		work.setWidth(240);
		work.setHeight(320);
		work.setFrontCamera(1);
		work.setState(1);
		// MediaInfo(4000, 0) gives the clip a 4000 ms duration, matching setDuration, and no
		// preparation delay, so the player can prepare it at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(work.getVideoPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		return work;
	}

	/**
	 * Writes size zero bytes, closes the stream through try-with-resources, and returns the
	 * absolute path that the Work stores.
	 */
	private static String write(File file, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file.getAbsolutePath();
	}

	private static EditorActivity open(Work work) {
		// The Work travels as a parcelable extra under the key work, the same key the
		// PublishActivity intent is read with.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("work", work);
		return Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
	}
}
