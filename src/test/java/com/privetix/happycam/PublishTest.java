/*
 * Checks the publish screen against a Backend. An upload to a fresh upload URL stores the video
 * with its title, owner and metadata, lists it under game 5100 and allows SMS sharing. Reopening
 * with the same upload URL fails, and sharing is then refused. A private work still uploads but
 * stays out of the listing. One Work object is reused across three PublishActivity instances, so
 * each section relies on the fields set before it. The quick login must come first, because the
 * upload URL is built from the logged-in bid.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.privetix.happycam.domain.Setting;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.domain.Work;
import com.privetix.happycam.presentation.activitys.PublishActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void uploadPublishesTheWorkAndOnlyThenItShares() throws Exception {
		Ui.quickLogin("device-publish");
		String bid = User.getInstance().getBid();
		// The asserted 4096-byte video, 4000 ms duration, width of 240 and front-camera flag all
		// come from this recorded work.
		Work work = EditorTest.recordedWork("pub1");
		work.setTitle("全家福拜年");
		work.setUploadUrl(backend.uploadUrl(bid));
		work.setShareUrl("http://m.vendor.example/share/77");
		PublishActivity publish = open(work);
		Screen.waitUntil(() -> "发布成功，分享给好友吧！".equals(label(publish)));
		// The newest stored work is the last one in the list, so this reads the upload just made.
		Backend.Work stored = backend.works.get(backend.works.size() - 1);
		assertEquals("全家福拜年", stored.title);
		assertEquals(bid, stored.bid);
		assertEquals(4096, stored.video.length);
		// Metadata fields arrive as form strings, so numbers are compared as text.
		assertEquals("4000", stored.fields.get("duration"));
		assertEquals("240", stored.fields.get("width"));
		assertEquals("1", stored.fields.get("frontCamera"));
		assertEquals("全家福拜年", backend.listedTitles(5100).get(0));
		assertTrue(Setting.getInstance().getLastPublishWorkTime() > 0);
		// Share is tapped only after the success label appears, which is the state in which the
		// SMS intent is started.
		share(publish);
		Intent sms = Ui.nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// Only the end of the SMS body is fixed: it must close with the work's share URL, whatever
		// text comes before it.
		assertTrue(sms.getStringExtra("sms_body").endsWith("http://m.vendor.example/share/77"));

		// Same work and the same, already used upload URL: the upload fails, and a share tap only
		// shows the upload-first message.
		PublishActivity again = open(work);
		Ui.waitForTopMessage(again, "上传地址无效");
		assertEquals("上传失败", label(again));
		share(again);
		Ui.waitForTopMessage(again, "视频上传完成后才能分享哦");

		work.setTitle("只给自己看");
		// The private flag is 1 and the upload URL is fresh, so the upload succeeds but the title
		// is missing from the 5100 listing.
		work.setPrivate((byte) 1);
		work.setUploadUrl(backend.uploadUrl(bid));
		PublishActivity hidden = open(work);
		Screen.waitUntil(() -> "发布成功，分享给好友吧！".equals(label(hidden)));
		assertFalse(backend.listedTitles(5100).contains("只给自己看"));
	}

	private static PublishActivity open(Work work) {
		// The screen reads both the work and a share-info JSON extra; an empty object is enough
		// for these paths.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class).putExtra("work", work)
				.putExtra("shareInfo", "{}");
		return Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	private static String label(PublishActivity publish) {
		return ((TextView) publish.findViewById(R.id.uploadStateLabel)).getText().toString();
	}

	/** Taps the share view's first platform, SMS. */
	private static void share(PublishActivity publish) {
		GridView platforms = (GridView) publish.findViewById(R.id.shareGridView);
		// The view argument may be null, because performItemClick passes only the position and id
		// on to the grid's item-click listener.
		platforms.performItemClick(null, 0, 0);
	}
}
