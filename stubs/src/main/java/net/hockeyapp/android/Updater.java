package net.hockeyapp.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Stand-in for the update service's client (HockeySDK is not served and has no such class).
 * check() fetches the version list (a JSON array of {version, shortversion, notes}) from the
 * update server off the main thread, compares the highest version with the installed
 * versionCode and calls the found-new, no-new or error proxy on the main thread.
 */
public class Updater {

	public interface IDialogProxy {
		void showDialog(Activity activity, JSONArray updateInfo);

		void hideDialog();
	}

	private Activity activity;
	private final String baseUrl;
	private final String versionTag;
	private final String packageName;
	private IDialogProxy foundNewProxy, noNewProxy, errorProxy;

	public Updater(Activity activity, String baseUrl, String versionTag) {
		this.activity = activity;
		this.baseUrl = baseUrl;
		this.versionTag = versionTag;
		this.packageName = activity.getPackageName();
	}

	public void setOnFoundNewDialogProxy(IDialogProxy proxy) {
		foundNewProxy = proxy;
	}

	public void setOnNoNewDialogProxy(IDialogProxy proxy) {
		noNewProxy = proxy;
	}

	public void setOnErrorDialogProxy(IDialogProxy proxy) {
		errorProxy = proxy;
	}

	public void attach(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The update server's URL for the format ("json" for the version list, "apk" for the newest apk).
	 */
	public String getURLString(String format) {
		return baseUrl + "api/2/apps/" + packageName + "?format=" + format
				+ (versionTag == null ? "" : "&tag=" + versionTag);
	}

	public void check() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				IDialogProxy proxy;
				JSONArray versions = null;
				try {
					versions = new JSONArray(fetch(getURLString("json")));
					int installed = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
					int newest = 0;
					for (int i = 0; i < versions.length(); i++) {
						newest = Math.max(newest, versions.getJSONObject(i).getInt("version"));
					}
					proxy = newest > installed ? foundNewProxy : noNewProxy;
				} catch (Exception e) {
					proxy = errorProxy;
				}
				final IDialogProxy result = proxy;
				final JSONArray info = versions;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							result.showDialog(activity, info);
						}
					}
				});
			}
		}).start();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
