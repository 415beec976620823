package com.privetix.happycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.privetix.happycam.infrastructure.update.UpdateHelper;
import com.privetix.happycam.presentation.activitys.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void checkSaysNoNewVersionAndThenThatTheServerIsUnreachable() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		UpdateHelper.check(host, false);
		Ui.answerDialog(host, "已经是最新版本");

		backend.stop();
		UpdateHelper.check(host, false);
		Ui.answerDialog(host, "检查更新失败，请稍后再试");
	}
}
