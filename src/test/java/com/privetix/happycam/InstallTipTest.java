/*
 * Covers the install tip on the personal page and the DownloadService queue. After a publish and a
 * seeded work, eleven faked minutes make the tip appear. Closing the tip also keeps it hidden on a
 * fresh page, and a new publish brings it back. The install button downloads the app file and
 * starts a package-installer view intent, and a later tap starts it on the same path. Two queued
 * downloads show that the service holds one entry at a time and still writes both files.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.presentation.activitys.PersonalActivity;
import com.privetix.happycam.presentation.services.DownLoadQueue;
import com.privetix.happycam.presentation.services.DownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class InstallTipTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void tipAfterPublishClosesUntilNextPublishAndInstallsTheDownloadedApp() throws Exception {
		Ui.quickLogin("device-tip");
		Backend.Work work = new Backend.Work();
		work.gameid = 5100;
		work.bid = User.getInstance().getBid();
		work.title = "我的拜年";
		work.nickname = User.getInstance().getNickname();
		backend.addWork(work, Backend.seed("thumb.png"), "png");
		DownloadService service = Ui.bindDownloadService();
		Setting.getInstance().updateLastPublishWorkTime();
		// Ages both stored times by eleven minutes, so the tip's time checks see a publish made
		// that long ago.
		minutesPass(11);

		PersonalActivity personal = open();
		assertTrue(((TextView) personal.findViewById(R.id.paopaoContent)).getText().toString().endsWith("立即安装爱拍APP查看吧！"));
		personal.findViewById(R.id.closeInstall).performClick();
		assertEquals(View.GONE, personal.findViewById(R.id.commonTipBox).getVisibility());
		// The fresh page waits for the video title first, because the hidden tip box alone could
		// also be seen before loading finishes.
		PersonalActivity closed = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		Screen.waitUntil(() -> closed.findViewById(R.id.title_myvideo).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, closed.findViewById(R.id.commonTipBox).getVisibility());

		// A new publish timestamp, aged again, is what lets the tip show after it was closed.
		Setting.getInstance().updateLastPublishWorkTime();
		minutesPass(11);
		PersonalActivity again = open();
		again.findViewById(R.id.btnInstall).performClick();
		assertEquals("正在下载爱拍APP...", waitForToast());
		Intent install = Ui.waitForStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data is a file path, whose name and bytes must match the app file
		// the Backend seeds.
		File apk = new File(install.getData().getPath());
		assertEquals("privetix.apk", apk.getName());
		assertArrayEquals(Backend.seed("app.apk"), Files.readAllBytes(apk.toPath()));

		Setting.getInstance().updateLastPublishWorkTime();
		minutesPass(11);
		open().findViewById(R.id.btnInstall).performClick();
		// The third tap must start the installer on the same file path as before.
		assertEquals(apk.getPath(), Ui.nextStarted().getData().getPath());

		DownLoadQueue first = queued(2, new File(apk.getParent(), "first.apk"));
		DownLoadQueue second = queued(3, new File(apk.getParent(), "second.apk"));
		service.addQueue(first);
		service.addQueue(second);
		assertEquals(1, service.getQueueList().size()); // one download at a time: the second waits
		Screen.waitUntil(() -> new File(second.outPath).exists());
		assertArrayEquals(Backend.seed("app.apk"), Files.readAllBytes(new File(first.outPath).toPath()));
	}

	/**
	 * Builds a queue entry whose output file sits beside the downloaded app file. Each entry uses
	 * the same url, so only the id and output path tell entries apart.
	 */
	private static DownLoadQueue queued(int id, File out) {
		DownLoadQueue queue = new DownLoadQueue();
		queue.id = id;
		queue.name = out.getName();
		queue.url = "http://www.stats.example/stats/acss/acss.php";
		queue.outPath = out.getPath();
		return queue;
	}

	/** Moves the recorded publish and tip-close times back, as if minutes had passed. */
	private static void minutesPass(int minutes) {
		SharedPreferences prefs = AppData.getInstance().getSharePrefs();
		// For 11 minutes the gap is 11 × 60 × 1000 = 660000 ms; the long literal makes the
		// multiplication long, so it cannot overflow int.
		long gap = minutes * 60 * 1000L;
		// A missing key reads as 0 and becomes negative here. commit writes synchronously, so the
		// next page reads the shifted times.
		prefs.edit().putLong("lastPublishWorkTime", prefs.getLong("lastPublishWorkTime", 0) - gap)
				.putLong("lastShowMessageTime", prefs.getLong("lastShowMessageTime", 0) - gap).commit();
	}

	private static PersonalActivity open() {
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		// Returns only after the tip box is visible, so each caller starts from a shown tip.
		Screen.waitUntil(() -> personal.findViewById(R.id.commonTipBox).getVisibility() == View.VISIBLE);
		return personal;
	}

	private static String waitForToast() {
		// ShadowToast reports null until a toast has been shown, so polling waits for the first
		// one.
		Screen.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
