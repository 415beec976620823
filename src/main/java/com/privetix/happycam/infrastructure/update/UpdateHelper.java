/*
 * Checks for a newer app build with the Updater library and carries the update through a confirm
 * dialog, a background download and installation. check registers dialog proxies on the Updater
 * before starting it. When a newer version is found, UpdateInfoParser turns the version JSON into
 * a title and notes. An APK of that version downloaded in the last day is installed directly;
 * otherwise DownloadFileTask downloads it to a temp file, renames it when done and shows progress
 * in a notification and a dialog. Both install paths first require the APK to carry this app's
 * package name and signatures.
 */
package com.privetix.happycam.infrastructure.update;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privetix.happycam.R;
import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.AppConst;
import com.privetix.happycam.infrastructure.base.Downloader;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.directory.AppDirectory;
import com.privetix.happycam.infrastructure.utils.MathUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.privetix.happycam.presentation.activitys.PlazaActivity;
import com.privetix.happycam.presentation.dialog.DialogEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.hockeyapp.android.Updater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHelper {

	private static App app = App.getApp();
	
	/**
	 * With onlyListenerSucess true, only the new-version proxy is registered, so the no-update and
	 * error outcomes show nothing.
	 */
	public static void check(Activity context,final boolean onlyListenerSucess) {
		final Updater updater = new Updater(context, "http://update.example/", AppConst.VERSION_TAG);
		
		updater.setOnFoundNewDialogProxy(new Updater.IDialogProxy() {
					// Set in showDialog and read by the close handler: it picks the button labels
					// and whether YES installs or downloads.
					boolean installDirect = false;
					@Override
					public void showDialog(final Activity activity, final JSONArray 	updateInfo) {
						// The app's current activity is used instead of the activity argument;
						// with none in front, nothing is shown.
						final Activity context = app.getCurrentActivity();
						if (context == null) {return;	}
						
						final UpdateInfoParser un = new UpdateInfoParser(context,updateInfo.toString());
						// The APK file is named after the newest version string, so a file from an
						// earlier download of the same version is found again here.
						final String saveFile = AppDirectory.getDownloadDir().getAbsolutePath()	+ File.separator + un.getVersionString() + ".apk";
						final File file = new File(saveFile);
						// max is one day in milliseconds: 1000*60*60*24 = 86,400,000. A file
						// modified 2 hours ago is offered for install, while one 30 hours old is
						// downloaded again over it.
						long max = 1000*60*60*24;
						if(file.exists() && (System.currentTimeMillis()-file.lastModified())<max){
							installDirect = true;
						}
						String[] datas; 
						if(installDirect){
							datas = new String[]{"\u7acb\u5373\u5b89\u88c5","\u6682\u4e0d\u5b89\u88c5"};
						}else {
							datas = new String[]{"\u7acb\u5373\u66f4\u65b0","\u6682\u4e0d\u66f4\u65b0"};
						}
						UIHelper.popupConfirmDialog(un.getTitle(), un.getMessage(),datas, new DialogEx.ICloseHandler() {
									@Override
									public boolean onClose(DialogEx.CloseButton pCloseButton) {
										if(pCloseButton.equals(DialogEx.CloseButton.YES)){
											// A recent file that fails the signature check falls
											// through to a new download.
											if(installDirect && isSignedLikeInstalledApp(context, file.getAbsolutePath())){
												SystemUtil.installPackage(context, file.getAbsolutePath());
											}else{
												// The task gets the application context, not the
												// activity, and the Updater's apk URL with a type
												// parameter added.
												String url = updater.getURLString("apk")+"&type=apk";
												downloadTask = new DownloadFileTask(app.getApplicationContext(),url,saveFile);
												downloadTask.execute();
											}
										}
										return false;
									}
								}, null).setCancelOnOutSideClick(false);
					}
					@Override
					public void hideDialog() {
						// do nothing
					}
				});

		if (!onlyListenerSucess) {
			updater.setOnNoNewDialogProxy(new Updater.IDialogProxy() {
				
				@Override
				public void showDialog(Activity activity,
						JSONArray updateInfo) {
					Context context = app.getCurrentActivity();
					if (context == null) {return;	}
					
					String msg = context.getResources().getString(R.string.msg_ver_nonew);
					UIHelper.popupTipDialog(msg, null);
				}

				@Override
				public void hideDialog() {
				}
			});

			updater.setOnErrorDialogProxy(new Updater.IDialogProxy() {
				@Override
				public void showDialog(Activity activity, JSONArray updateInfo) {
					Context context = app.getCurrentActivity();
					if (context == null) {return;	}
					
					String msg = context.getResources().getString(R.string.msg_ver_err);
					UIHelper.popupTipDialog(msg, null);
				}

				@Override
				public void hideDialog() {
				}
			});
		}

		updater.check();
		updater.attach(context);
	}
	
	/**
	 * Returns true only if the archive parses, lists at least one signature, has this app's
	 * package name and has a signature array equal to the installed app's, element by element. Any
	 * other case, including a missing installed package, gives false.
	 */
	private static boolean isSignedLikeInstalledApp(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static DownloadFileTask downloadTask;
	/**
	 * 下载更新文件
	 * 
	 */
	private static class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {

		private DialogEx dialog;
		private String downloadUrl;
		private String filename,filenameTmp;

		/**
		 * Megabytes to one decimal, as text, set by onContentLength; onProgressUpdate parses it
		 * back.
		 */
		private String totalSize;
		private long lastUpdateTime = 0;
		private boolean successFlag;
		private Downloader downloader;
		private Context context;

		ProgressBar progressBar;
		TextView progressLabel;

		private NotificationManager manager;  
		private NotificationCompat.Builder builder; 
		
		public DownloadFileTask(Context context, String downloadUrl,String saveFile) {
			this.context = context;
			this.downloadUrl = downloadUrl;
			this.filename = saveFile;
			this.filenameTmp = filename+".temp";
			
			manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (builder == null) {
				 builder = new NotificationCompat.Builder(app.getApplicationContext());
				 builder.setSmallIcon(R.drawable.ic_launcher);
				 builder.setContentText(context.getResources().getString(R.string.downloading)+"...0%");
				 builder.setContentTitle(context.getResources().getString(R.string.setting_version));
				 
				 // A request code taken from uptimeMillis gives each task's PendingIntent its own
				 // code, and FLAG_CANCEL_CURRENT replaces any existing one.
				 int requestCode = (int) SystemClock.uptimeMillis();
				 Intent nc = new Intent(app.getApplicationContext(),PlazaActivity.class);
				 nc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				 PendingIntent pending = PendingIntent.getActivity(app.getApplicationContext(),
						requestCode, nc, PendingIntent.FLAG_CANCEL_CURRENT);
				 builder.setContentIntent(pending);
				 
			  }
			  
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			final View donwloadView = LayoutInflater.from(context).inflate(R.layout.dialog_update,null, false);
			
			// Both buttons close the dialog and detach the progress views. Only NO also cancels
			// the task; the other button leaves the download running, with progress shown only in
			// the notification.
			dialog = UIHelper.popupConfirmDialog(null, null, new String[]{"\u9690\u85cf\u7a97\u53e3","\u53d6\u6d88\u66f4\u65b0"}, new DialogEx.ICloseHandler() {
				@Override
				public boolean onClose(DialogEx.CloseButton pCloseButton) {
					closeDialog();
					if(pCloseButton.equals(DialogEx.CloseButton.NO)){
						cancel(true);
					}
					return false;
				}
			}, new DialogEx.IOnViewCreated() {
				@Override
				public void onViewCreated(DialogEx dialog) {
					LinearLayout box = (LinearLayout)dialog.getView().findViewById(R.id.contentBox);
					box.removeAllViews();
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					box.addView(donwloadView, params);
					
					progressBar = (ProgressBar) donwloadView.findViewById(R.id.progressBar);
					progressLabel = (TextView) donwloadView.findViewById(R.id.progressLabel);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... args) {
			File donwTemp = new File(filenameTmp);
			if(donwTemp.exists()){
				donwTemp.delete();
			}
			
			successFlag = false;
			downloader = new Downloader();
			downloader.download(downloadUrl, donwTemp.getAbsolutePath(), 5000, new Downloader.IDownloadCallBack() {
				@Override
				public void onProgress(int downSize, int totalSize) {
					// Cancellation is checked on each progress callback, so cancel(true) from the
					// dialog stops the downloader at its next report.
					if(isCancelled()){
						downloader.cancel();
					}
					// Progress is published only when the total is known and at most once a
					// second. The 100L keeps the product in long: for 30,000,000 of 60,000,000
					// bytes, 3,000,000,000 / 60,000,000 = 50, a product that would overflow int.
					if (totalSize > 0 && System.currentTimeMillis() - lastUpdateTime > 1000) {
						int progress = (int) (downSize * 100L / totalSize);
						lastUpdateTime = System.currentTimeMillis();
						publishProgress(progress);
					}
				}

				@Override
				public void onFinish() {
					// successFlag is set before the rename; onPostExecute's signature check on
					// filename then confirms that a readable APK is in place.
					successFlag = true;
					File f = new File(filenameTmp);
					File f2 = new File(filename);
					if(f2.exists()){
						f2.delete();
					}
					f.renameTo(f2);
				}

				@Override
				public void onFaild() {
					successFlag = false;
				}

				@Override
				public void onContentLength(int length) {
					// For example, 7,340,032 bytes / 1024 / 1024 gives "7.0".
					totalSize = MathUtil.round(length / 1024.0 / 1024.0, 1) + "";
				}

				@Override
				public void onCancel() {
					successFlag = false;
				}
			});

			return successFlag;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int p = progress[0];
			Log.d("updater", "happycam download..."+p);
			builder.setContentText(context.getResources().getString(R.string.downloading)+"..."+ progress[0]+"%");
			builder.setProgress(100, p, false);
			manager.notify(1, builder.build());
			
			if(progressBar !=null ) progressBar.setProgress(p);
			if(progressLabel!=null ){
				// Downloaded size is estimated from the percentage: with p = 40 and totalSize
				// "7.0", 40 * 7.0 / 100 = 2.8, shown as "2.8M/7.0M".
				float currentSize = p * Float.valueOf(totalSize) / 100.0F;
				String currentSizeStr = MathUtil.round(currentSize, 1) + "";
				String tip = String.format("%sM/%sM", currentSizeStr, totalSize);
				progressLabel.setText(tip);
			} 
		}

		@Override
		protected void onPostExecute(Boolean result) {
			closeDialog();
			File file = new File(filename);
			// Installing needs both a successful download and a passing signature check; otherwise
			// notification 1 becomes a failure notice and a tip dialog is shown.
			if (result && isSignedLikeInstalledApp(context, file.getAbsolutePath())) {
				manager.cancel(1);
				SystemUtil.installPackage(context, file.getAbsolutePath());
			} else {
				String msg = context.getResources().getString(R.string.download_failed_dialog_message);
				builder.setContentTitle(context.getResources().getString(R.string.download_failed_dialog_title));
				builder.setContentText(msg);
				manager.notify(1, builder.build());
				UIHelper.popupTipDialog(msg, null);
			}
		}
		
		/**
		 * Clearing the views stops onProgressUpdate from updating the closed dialog while the
		 * download goes on.
		 */
		private void closeDialog(){
			if(dialog!=null){
				dialog.dismiss();
				progressBar = null;
				progressLabel = null;
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			String msg = context.getResources().getString(R.string.download_cancle_dialog_message);
			builder.setContentTitle(context.getResources().getString(R.string.download_cancle_dialog_title));
			builder.setContentText(msg);
			manager.notify(1, builder.build());
			UIHelper.popupTipDialog(msg, null);
		}
	}

	/**
	 * Parses the Updater's version array once, in its constructor. newest is the entry with the
	 * highest version above the installed versionCode, and message joins a header with each
	 * version's notes.
	 */
	static class UpdateInfoParser {

		Context context;
		JSONObject newest;
		ArrayList<JSONObject> sortedVersions;

		private String message;
		private String title;
		public String getMessage() {
			return message;
		}
		public String getTitle() {
			return title;
		}

		public UpdateInfoParser(Context context, String param) {
			this.context = context;
			loadVersions(param);
			sortVersions();
			String msgString = "";
			int len = getCount();
			// getCount gives two items per version: an even position gives a heading and an odd
			// one gives the notes. With two versions, positions 0 to 3 give the header, the first
			// notes, the second's Version line and the second notes.
			for (int i = 0; i < len; i++) 				msgString += getItem(i);
			
			message = msgString;
			
			title = app.getResources().getString(R.string.findNewVersion)+getVersionString();
		}

		private void loadVersions(String param) {
			// newest starts empty, so when no entry beats the installed version, getVersionString
			// returns " ()".
			newest = new JSONObject();
			try {
				JSONArray jArr = new JSONArray(param);
				sortedVersions = new ArrayList<JSONObject>();
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				int versionCode = pi.versionCode;
				for (int index = 0; index < jArr.length(); index++) {
					JSONObject json = jArr.getJSONObject(index);
					// versionCode rises with each newer entry, so newest ends as the highest, and
					// an equal version does not replace it. sortedVersions keeps every entry,
					// newer or not.
					if (json.getInt("version") > versionCode) {
						newest = json;
						versionCode = json.getInt("version");
					}
					sortedVersions.add(json);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

		private void sortVersions() {
			Collections.sort(sortedVersions, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject object1, JSONObject object2) {
					try {
						int ver1 = object1.getInt("version");
						int ver2 = object2.getInt("version");

					} catch (JSONException e) {
					}
					return 0;
				}
			});

		}

		private int getCount() {
			return sortedVersions.size() * 2;
		}

		/**
		 * The installed versionCode marks the matching entry [INSTALLED]; if the lookup fails it
		 * stays -1, which matches no entry.
		 */
		private Object getItem(int position) {
			int versionCode = -1;
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			JSONObject item = sortedVersions.get(position / 2);
			int version = 0;
			String shortversion = "";
			try {
				version = item.getInt("version");
				shortversion = item.getString("shortversion");
			} catch (JSONException e) {
			}
			String ret = null;
			switch (position % 2) {
			case 0:
				if (position == 0) {
					ret = "\u66f4\u65b0\u8bf4\u660e:\n";
				} else {
					ret = "Version " + shortversion + " (" + version + "): " + ((version == versionCode) ? "[INSTALLED]" : "");
				}
				break;
			case 1:
				ret = failSafeGetStringFromJSON(item, "notes", "");
				break;
			}

			return ret;
		}

		private String failSafeGetStringFromJSON(JSONObject param, String key, String def) {
			String res = def;

			try {
				res = param.getString(key);
			} catch (JSONException e) {
			}
			return res;
		}

		/**
		 * JSONObject.getString turns the numeric version into text, so shortversion 1.2 and
		 * version 12 give "1.2 (12)".
		 */
		private String getVersionString() {
			return failSafeGetStringFromJSON(newest, "shortversion", "") + " ("
					+ failSafeGetStringFromJSON(newest, "version", "") + ")";
		}

	}
}
