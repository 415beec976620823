package com.privetix.happycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privetix.happycam.application.App;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.encrypt.MD5;
import com.privetix.happycam.presentation.dialog.DialogEx;
import com.privetix.happycam.presentation.services.DownloadService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Screen;

/** Test helpers: what a user does and sees that Robolectric does not offer directly. */
public class Ui {

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The device's id, which Robolectric leaves unset. */
	public static void setAndroidId(String id) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	/** Quick-registers this device, as the register link does, and waits until logged in. */
	public static void quickLogin(String androidId) {
		setAndroidId(androidId);
		User.getInstance().loginQuick(null);
		Screen.waitUntil(() -> User.getInstance().isLogined());
	}

	/** The app's next start, ms after the last login: a new User reads the saved preferences. */
	public static void nextStart(long ms) throws Exception {
		AppData.getInstance().getSharePrefs().edit().putLong("lastLoginTime", System.currentTimeMillis() - ms).commit();
		Field instance = User.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		((App) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** Logs in through User as the login screen does; answers null on success, else the message. */
	public static String login(String account, String password) {
		String[] result = { null, null };
		User.getInstance().login(account, MD5.getMD5(password), new User.LoginCallBack() {
			@Override
			public void onSuccess() {
				result[0] = "ok";
			}

			@Override
			public void onFaild(String errorMsg) {
				result[1] = errorMsg;
			}
		});
		Screen.waitUntil(() -> result[0] != null || result[1] != null);
		return result[1];
	}

	/** Plays the platform's part in binding: the bound DownloadService is a real one, created now. */
	public static DownloadService bindDownloadService() {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
		return service;
	}

	/** Installs another app whose activity takes intents with this action (the device's part). */
	public static void installApp(String packageName, int versionCode, String... actions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		for (String action : actions) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = packageName;
			resolve.activityInfo.name = packageName + ".ShareActivity";
			resolve.activityInfo.applicationInfo = info.applicationInfo;
			pm.addResolveInfoForIntent(new Intent(action).setPackage(packageName), resolve);
		}
	}

	/** The next activity the app started (from any context). */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity, from any thread, and answers its intent. */
	public static Intent waitForStarted() {
		Intent[] started = { null };
		Screen.waitUntil(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** The dialog UIHelper shows now, before its fragment is even added. */
	public static DialogEx currentDialog() throws Exception {
		Field current = UIHelper.class.getDeclaredField("sCurrentDaialog");
		current.setAccessible(true);
		return (DialogEx) current.get(null);
	}

	/** The top message shown on the activity, or null. */
	public static String topMessage(Activity activity) {
		TextView label = (TextView) activity.findViewById(R.id.messageLabel);
		return label == null ? null : label.getText().toString();
	}

	public static void waitForTopMessage(Activity activity, String message) {
		Screen.waitUntil(() -> message.equals(topMessage(activity)));
	}

	/** Taps the visible clickable view that shows this text. */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("nothing shows " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The dialog the app shows through UIHelper, or null. */
	public static DialogEx dialog(FragmentActivity activity) {
		return (DialogEx) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** Waits for the app's tip or confirm dialog with this message and taps its yes button. */
	public static void answerDialog(FragmentActivity activity, String message) {
		answerDialog(activity, message, R.id.dialog_yes);
	}

	/** Waits for the app's dialog with this message and taps the button (dialog_yes or dialog_no). */
	public static void answerDialog(FragmentActivity activity, String message, int button) {
		Screen.waitUntil(() -> dialog(activity) != null && dialog(activity).getView() != null
				&& message.equals(((TextView) dialog(activity).getView().findViewById(R.id.dialog_message)).getText().toString()));
		dialog(activity).getView().findViewById(button).performClick();
		idleFor(0);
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
