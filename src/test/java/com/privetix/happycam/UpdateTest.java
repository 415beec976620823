package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.privetix.happycam.infrastructure.directory.AppDirectory;
import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.dialog.DialogEx;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final Signature OURS = new Signature("0102030405");

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	public void newVersionDownloadsAndInstallsOnlyWhenSignedLikeTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { OURS };
		File apk = new File(AppDirectory.getDownloadDir(), "1.1 (2).apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature("0a0b0c") };
		pm.setPackageArchiveInfo(apk.getPath(), archive);

		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		waitForUpdateDialog(plaza);
		TextView message = (TextView) Ui.dialog(plaza).getView().findViewById(R.id.dialog_message);
		assertTrue(message.getText().toString().contains("新增视频分类，修复若干问题"));
		assertEquals("暂不更新", text(plaza, R.id.dialog_no));
		Ui.answerDialog(plaza, message.getText().toString());
		Ui.answerDialog(plaza, "新版本下载失败，请稍后再试");
		assertTrue(apk.exists());
		ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals("下载失败", shadowOf(notices.getNotification(1)).getContentTitle());

		archive.signatures = new Signature[] { OURS };
		PlazaActivity again = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		waitForUpdateDialog(again);
		assertEquals("立即安装", text(again, R.id.dialog_yes));
		Ui.answerDialog(again, ((TextView) Ui.dialog(again).getView().findViewById(R.id.dialog_message)).getText().toString());
		Intent install = Ui.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());

		apk.delete();
		PlazaActivity third = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		waitForUpdateDialog(third);
		Ui.dialog(third).getView().findViewById(R.id.dialog_yes).performClick();
		closeHandler().onClose(DialogEx.CloseButton.NO);
		Ui.answerDialog(third, "已取消新版本下载");
		assertEquals("下载取消", shadowOf(notices.getNotification(1)).getContentTitle());
	}

	private static void waitForUpdateDialog(PlazaActivity plaza) {
		Screen.waitUntil(() -> Ui.dialog(plaza) != null && Ui.dialog(plaza).getView() != null
				&& "发现新版本1.1 (2)".equals(text(plaza, R.id.dialog_title)));
	}

	private static String text(PlazaActivity plaza, int id) {
		return ((TextView) Ui.dialog(plaza).getView().findViewById(id)).getText().toString();
	}

	/** The close handler of the dialog UIHelper shows now, as its cancel button calls it. */
	private static DialogEx.ICloseHandler closeHandler() throws Exception {
		Field handler = DialogEx.class.getDeclaredField("mICloseHandler");
		handler.setAccessible(true);
		return (DialogEx.ICloseHandler) handler.get(Ui.currentDialog());
	}
}
