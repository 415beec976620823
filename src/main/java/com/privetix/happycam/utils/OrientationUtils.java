/*
 * Reads the screen orientation the manifest declares for an activity, and falls back to the
 * unspecified constant when the package manager cannot find the activity's component.
 */
package com.privetix.happycam.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class OrientationUtils {
	/**
	 * Activity在清单中声明的屏幕方向
	 */
	public static int getOrientationOnXML(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}
}
