/*
 * Shares a published work to QQ through ShareView on a host activity. Without QQ installed, the QQ
 * entry shows an install prompt. Once an app that answers the QQ share action is installed, the
 * tap starts its intent with the title plus the app name, the share URL and the thumbnail URL, and
 * a success tip follows. Position 4 ends with the failure tip.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import com.privetix.happycam.domain.Work;
import com.privetix.happycam.presentation.activitys.LoginActivity;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareQQTest {

	@Test
	public void shareBundleGoesToQQAndItsAnswerShowsTheTip() throws Exception {
		LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Work work = ShareWeChatTest.publishedWork();
		// A thumbnail given as a URL is passed on unchanged as imageUrl.
		work.setThumbPath("http://img.webhost.example/thumb/1.png");
		GridView platforms = ShareWeChatTest.shareView(host, work);
		platforms.performItemClick(null, 3, 3);
		Ui.waitForTopMessage(host, "请先安装QQ");

		Ui.installApp(Tencent.QQ_PACKAGE, 1, Tencent.ACTION_SHARE_TO_QQ);
		platforms.performItemClick(null, 3, 3);
		Intent qq = Ui.nextStarted();
		assertEquals(Tencent.ACTION_SHARE_TO_QQ, qq.getAction());
		assertEquals(Tencent.QQ_PACKAGE, qq.getPackage());
		assertEquals("拜年啦 - 爱拍·视频拜年", qq.getStringExtra("title"));
		assertEquals("http://m.vendor.example/share/5", qq.getStringExtra("targetUrl"));
		assertEquals("http://img.webhost.example/thumb/1.png", qq.getStringExtra("imageUrl"));
		Ui.waitForTopMessage(host, "分享成功！");

		platforms.performItemClick(null, 4, 4);
		Ui.waitForTopMessage(host, "分享失败！");
	}
}
