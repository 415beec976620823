package com.privetix.happycam.presentation.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.privetix.happycam.R;
import com.privetix.happycam.Ui;
import com.privetix.happycam.presentation.activitys.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {
	private static final String APP_URL = "http://www.stats.example/stats/acss/acss.php";

	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void downloadsIntoThePathShowsFailureAndClosingCancels() throws Exception {
		LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		List<DialogEx.CloseButton> closes = new ArrayList<DialogEx.CloseButton>();
		File save = new File(host.getFilesDir(), "downloaded.apk");
		DownloadDialog.download(host, "爱拍APP", APP_URL, save.getPath(), null, "安装", true, button -> closes.add(button) && false);
		DownloadDialog shown = current();
		assertEquals("爱拍APP", shown.downloadNameLabel.getText().toString());
		assertEquals("安装", shown.dialog_ok.getText().toString());
		assertFalse(shown.dialog_ok.isEnabled());
		Screen.waitUntil(() -> "下载成功".equals(shown.downloadStateLabel.getText().toString()));
		assertArrayEquals(Backend.seed("app.apk"), Files.readAllBytes(save.toPath()));
		assertTrue(shown.dialog_ok.isEnabled());
		assertEquals(100, shown.downloadProgressBar.getProgress());
		shown.dialog_ok.performClick();
		Ui.idleFor(0);
		assertEquals(DialogEx.CloseButton.YES, closes.get(0));

		DownloadDialog.download(host, "", "http://www.stats.example/missing.apk", save.getPath() + "2", null, null, false, button -> false);
		DownloadDialog failed = current();
		assertEquals(View.GONE, failed.downloadNameLabel.getVisibility());
		assertTrue(failed.dialog_ok.isEnabled());
		Screen.waitUntil(() -> "下载失败".equals(failed.downloadStateLabel.getText().toString()));
		assertFalse(failed.dialog_ok.isEnabled());

		closes.clear();
		backend.stop(); // the request stays unanswered (retrying) while the user closes the dialog
		DownloadDialog.download(host, "爱拍APP", APP_URL, save.getPath() + "3", null, null, false, button -> closes.add(button) && false);
		Ui.idleFor(0);
		DownloadDialog closing = current();
		closing.dialog.dismiss();
		Ui.idleFor(0);
		assertEquals(DialogEx.CloseButton.CLOSE, closes.get(0));
		assertTrue(closing.requestHandle.isCancelled());

		LinearLayout yesOnly = new LinearLayout(host); // a popup with a button box but no No button
		yesOnly.setId(R.id.dialog_btn_box);
		Button yes = new Button(host);
		yes.setId(R.id.dialog_yes);
		yesOnly.addView(yes);
		DialogEx.builder().arg(DialogEx.ARG_BUTTON_NUM, 1).build().setPopupView(yesOnly).show("dialog");
		Ui.idleFor(0);
		assertEquals(host.getString(R.string.yes), yes.getText().toString());
	}

	/** The download view of the dialog UIHelper shows now (before the dialog is laid out). */
	private static DownloadDialog current() throws Exception {
		return (DownloadDialog) Ui.currentDialog().getPopupView();
	}
}
