/*
 * Checks two failure paths. A category id the server refuses shows the server's message on the
 * category page. Then, once the plaza grid has loaded, stopping the Backend and pulling to refresh
 * shows the connection-failure message while the loaded works stay in the grid.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.activitys.VideoCategoryActivity;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Screen;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {
	private static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Test
	public void refusalShowsItsMessageAndLostServerKeepsTheGrid() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCategoryActivity.class)
				.putExtra("title", "不存在的专区").putExtra("category", "999");
		VideoCategoryActivity category = Robolectric.buildActivity(VideoCategoryActivity.class, intent).setup().get();
		Ui.idleFor(500);
		Ui.waitForTopMessage(category, "该专区不存在");

		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		Ui.idleFor(1000);
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) plaza.findViewById(R.id.videoGridView);
		Screen.waitUntil(() -> grid.getOriginalAdapter() != null);
		// The backend is stopped only after the first load, so the refresh, not the initial fetch,
		// is the request that meets the stopped server.
		backend.stop();
		Ui.pullToRefresh((SwipeRefreshLayout) plaza.findViewById(R.id.videoGridViewRefresh));
		Ui.waitForTopMessage(plaza, "服务器连接失败！");
		// Ten is the count the first load put in the grid, and the failed refresh must not change
		// it.
		assertEquals(10, grid.getOriginalAdapter().getCount());
	}
}
