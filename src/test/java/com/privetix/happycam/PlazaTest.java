/*
 * Drives the plaza screen against a Backend that is started once for the class. The footer is
 * tapped before the first load, and again after a pull-to-refresh has brought a newly added work
 * to the top. The first tap opens the site's home page and the second opens the zone of the new
 * work's game id. The steps must keep their order, because the footer's target and the grid's
 * first item both change once the refresh has run.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;

import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.activitys.WebPlayActivity;

import java.util.Map;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class PlazaTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void gridShowsNewestWorksRefreshesAndFooterOpensZone() throws Exception {
		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) plaza.findViewById(R.id.videoGridView);
		// At this point no data has arrived, so the footer's page is the site's home page.
		Ui.footer(grid).performClick();
		assertEquals("http://m.privetix.com/", Ui.nextStarted().getStringExtra("url"));

		// Runs the main-looper tasks due within one second, then waits for the adapter, because
		// the first load answers asynchronously.
		Ui.idleFor(1000);
		Screen.waitUntil(() -> grid.getOriginalAdapter() != null);
		// The count is checked again after one work is added, and it is still ten, so the refresh
		// replaces the page rather than appending to it.
		assertEquals(10, grid.getOriginalAdapter().getCount());
		assertEquals("新春快乐", title(grid, 0));
		assertEquals("恭喜发财，红包拿来", title(grid, 9));

		Backend.Work work = new Backend.Work();
		work.gameid = 5100;
		work.bid = "0";
		work.title = "刚发布的拜年视频";
		work.nickname = "新人";
		// The new work's game id of 5100 is what the footer's zone URL carries after the refresh.
		backend.addWork(work, Backend.seed("thumb.png"), "png");
		Ui.pullToRefresh((SwipeRefreshLayout) plaza.findViewById(R.id.videoGridViewRefresh));
		// Waits on the first title rather than a fixed delay, because the refresh answers
		// asynchronously.
		Screen.waitUntil(() -> "刚发布的拜年视频".equals(title(grid, 0)));
		assertEquals(10, grid.getOriginalAdapter().getCount());

		Ui.footer(grid).performClick();
		android.content.Intent play = Ui.nextStarted();
		assertEquals(WebPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://m.vendor.example/zone/5100#class", play.getStringExtra("url"));
	}

	@SuppressWarnings("unchecked")
	private static String title(GridViewWithHeaderAndFooter grid, int position) {
		return ((Map<String, String>) grid.getOriginalAdapter().getItem(position)).get("title");
	}
}
