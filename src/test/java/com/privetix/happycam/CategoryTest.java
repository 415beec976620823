/*
 * Opens the category tab on the plaza page and checks that the category grid replaces the works
 * list with ten titles in a fixed order. It then follows the second category into
 * VideoCategoryActivity. That page must load exactly one work, and a tap on its footer must open
 * the zone page for that category.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.activitys.VideoCategoryActivity;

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
public class CategoryTest {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoryTabOpensCategoryWithItsWorksAndZone() throws Exception {
		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class).setup().get();
		plaza.findViewById(R.id.moreCategoryView).performClick();
		GridView categories = (GridView) plaza.findViewById(R.id.moreVideoGridView);
		assertEquals(View.VISIBLE, categories.getVisibility());
		assertEquals(View.INVISIBLE, plaza.findViewById(R.id.videoGridViewRefresh).getVisibility());
		String[] names = { "手机游戏", "PC游戏", "主播联萌", "潮舞", "街头实拍", "萌宠", "脱口秀", "综合娱乐", "同人原创", "手绘" };
		assertEquals(names.length, categories.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((Map<String, Object>) categories.getAdapter().getItem(i)).get("title"));
		}

		// Position 1 is the second title, so the started page must carry that title; no view is
		// passed, and the position is given again as the id.
		categories.performItemClick(null, 1, 1);
		Intent intent = Ui.nextStarted();
		assertEquals(VideoCategoryActivity.class.getName(), intent.getComponent().getClassName());
		VideoCategoryActivity category = Robolectric.buildActivity(VideoCategoryActivity.class, intent).setup().get();
		assertEquals("PC游戏", ((TextView) category.findViewById(R.id.titleLabel)).getText().toString());
		// Advances the scheduler 500 ms before polling the grid adapter, so that work the page
		// posts later gets a chance to run.
		Ui.idleFor(500);
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) category.findViewById(R.id.videoGridView);
		Screen.waitUntil(() -> grid.getOriginalAdapter() != null);
		assertEquals(1, grid.getOriginalAdapter().getCount());
		assertEquals("端游老玩家的祝福", ((Map<String, String>) grid.getOriginalAdapter().getItem(0)).get("title"));

		Ui.footer(grid).performClick();
		// The page started from the footer must carry the zone url that matches the chosen
		// category.
		assertEquals("m.vendor.example/zone/10", Ui.nextStarted().getStringExtra("url"));
	}
}
