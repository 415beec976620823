package com.privetix.happycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.robolectric.RuntimeEnvironment;

import standin.Screen;

/** Test helpers: what a user does and sees that Robolectric does not offer directly. */
public class Ui {

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next activity the app started (from any context). */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The top message shown on the activity, or null. */
	public static String topMessage(Activity activity) {
		TextView label = (TextView) activity.findViewById(R.id.messageLabel);
		return label == null ? null : label.getText().toString();
	}

	public static void waitForTopMessage(Activity activity, String message) {
		Screen.waitUntil(() -> message.equals(topMessage(activity)));
	}

	/** Pulls the grid down to refresh, as the swipe gesture does. */
	public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The footer view added to the grid. */
	public static View footer(GridViewWithHeaderAndFooter grid) throws Exception {
		Field infos = GridViewWithHeaderAndFooter.class.getDeclaredField("mFooterViewInfos");
		infos.setAccessible(true);
		Object info = ((List<?>) infos.get(grid)).get(0);
		Field view = info.getClass().getDeclaredField("view");
		view.setAccessible(true);
		return (View) view.get(info);
	}
}
