/*
 * Shares a work to WeChat through ShareView. When WeChat is absent it shows an install prompt.
 * Otherwise it sends an intent carrying the page URL, the title, a scene and a thumbnail of at
 * most 32 KB, and WeChat's answer comes back through WXEntryActivity and shows as a tip once the
 * host resumes. publishedWork and shareView are reused by the QQ and Weibo tests.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.privetix.happycam.domain.Work;
import com.privetix.happycam.infrastructure.share.ShareView;
import com.privetix.happycam.presentation.activitys.LoginActivity;
import com.privetix.happycam.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class ShareWeChatTest {

	@Test
	public void webPageGoesToWeChatAndItsAnswerShowsOnResume() throws Exception {
		ActivityController<LoginActivity> host = Robolectric.buildActivity(LoginActivity.class).setup();
		GridView platforms = shareView(host.get(), publishedWork());
		platforms.performItemClick(null, 1, 1);
		Ui.waitForTopMessage(host.get(), "请先安装微信");

		Ui.installApp(WXAPIFactory.WECHAT_PACKAGE, 0x21020002, WXAPIFactory.ACTION_SEND);
		platforms.performItemClick(null, 1, 1);
		// Waits rather than reading once, because the intent may be started from another thread
		// after the tap.
		Intent friends = Ui.waitForStarted();
		assertEquals(WXAPIFactory.WECHAT_PACKAGE, friends.getPackage());
		assertEquals("http://m.vendor.example/share/5", friends.getStringExtra("webpageUrl"));
		assertEquals("拜年啦- 爱拍·视频拜年", friends.getStringExtra("title"));
		// Position 1 sends with scene 0 and position 2 with scene 1.
		assertEquals(0, friends.getIntExtra("scene", -1));
		byte[] thumb = friends.getByteArrayExtra("thumbData");
		// The 384x288 JPEG thumbnail must fit within 32 * 1024 = 32768 bytes.
		assertTrue(thumb.length > 0 && thumb.length <= 32 * 1024);
		platforms.performItemClick(null, 2, 2);
		assertEquals(1, Ui.waitForStarted().getIntExtra("scene", -1));

		answer(friends, 0);
		// The answer shows only after the host passes through pause and resume, not when the entry
		// activity finishes.
		host.pause().resume();
		Ui.waitForTopMessage(host.get(), "分享成功！");
		// Error code 0 shows the success tip and -2 shows the cancelled tip.
		answer(friends, -2);
		host.pause().resume();
		Ui.waitForTopMessage(host.get(), "分享已取消");
	}

	/** WeChat's answer to the share, as it returns it to the app's entry activity. */
	private static void answer(Intent request, int errCode) {
		// The answer carries the request's transaction id back together with the error code.
		Intent result = new Intent().putExtra("errCode", errCode).putExtra("transaction",
				request.getStringExtra("transaction"));
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, result).setup().get();
		assertTrue(entry.isFinishing());
	}

	static Work publishedWork() throws Exception {
		File thumb = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share_thumb.jpg");
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			// Writes a real 384x288 JPEG at quality 90 to app storage, so the share code has a
			// local file to read.
			Bitmap.createBitmap(384, 288, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Work work = new Work();
		work.setTitle("拜年啦");
		work.setThumbPath(thumb.getAbsolutePath());
		work.setShareUrl("http://m.vendor.example/share/5");
		work.setState(2);
		return work;
	}

	static GridView shareView(LoginActivity host, Work work) {
		// The share view is built on the host but never attached, so its grid is tapped directly.
		ShareView view = new ShareView(host);
		view.setWork(work);
		return (GridView) view.findViewById(R.id.shareGridView);
	}
}
