/*
 * Starts the App by hand and checks that onCreate clears a preset VERSION_TAG and that the
 * launcher intent targets PlazaActivity. It then checks that the plaza opens with its action bar,
 * the new-year and more-category views, one grid footer, and the second grid invisible. Finally it
 * checks that the plaza is recorded as the app's current activity.
 */
package com.privetix.happycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.AppConst;
import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.uicomponent.HappyCamActionBar;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void manifestStartsAppAndLauncherOpensPlaza() {
		App app = (App) RuntimeEnvironment.getApplication();
		// A non-null tag is set first, so the null after onCreate shows that onCreate resets it.
		AppConst.VERSION_TAG = "beta";
		app.onCreate();
		assertNull(AppConst.VERSION_TAG);

		// The launch intent comes from the manifest's launcher entry as Robolectric parses it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(PlazaActivity.class.getName(), launch.getComponent().getClassName());
		PlazaActivity plaza = Robolectric.buildActivity(PlazaActivity.class, launch).setup().get();

		assertTrue(plaza.findViewById(R.id.actionbar_happycam) instanceof HappyCamActionBar);
		assertEquals(View.VISIBLE, plaza.findViewById(R.id.newyearView).getVisibility());
		assertEquals(View.VISIBLE, plaza.findViewById(R.id.moreCategoryView).getVisibility());
		GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) plaza.findViewById(R.id.videoGridView);
		assertEquals(1, grid.getFooterViewCount());
		assertEquals(View.INVISIBLE, plaza.findViewById(R.id.moreVideoGridView).getVisibility());
		// The plaza becomes the current activity during setup, without any further call.
		assertEquals(app.getCurrentActivity(), plaza);
	}
}
