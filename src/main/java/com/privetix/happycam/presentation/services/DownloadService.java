package com.privetix.happycam.presentation.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.privetix.happycam.R;
import com.privetix.happycam.infrastructure.base.Downloader;
import com.privetix.happycam.infrastructure.base.UIHelper;
import com.privetix.happycam.infrastructure.utils.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs queued downloads one at a time as a bound service. Clients get the service through the
 * binder and call addQueue. startDownLoad removes the head job, shows an ongoing notification
 * under the job's id and downloads on a new thread to outPath plus "temp". When the download
 * finishes, fails or is cancelled, the callback clears isDownloading and calls startDownLoad
 * again. That call is what chains to the next job.
 */
public class DownloadService extends Service {
	
	private final static int MAX_DOWNLOAD_NO = 1;
	private List<DownLoadQueue> downLoadQueue = new ArrayList<DownLoadQueue>();
	private Binder serviceBinder = new DownLoadServiceBinder();
	private boolean isDownloading = false;
	private NotificationManager manager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
	private synchronized void startDownLoad(){
		// The isDownloading flag limits the service to one active job; jobs added meanwhile wait
		// in the list.
		if(!isDownloading && downLoadQueue.size() > 0){
			isDownloading = true;
			// Jobs are taken from the head of the list, so they run in the order they were added.
			final DownLoadQueue q = downLoadQueue.remove(0);
			new Thread(){
				@Override
				public void run() {
					PendingIntent pi = getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT);
					final NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(q.name)
					.setContentText(getResources().getString(R.string.downloading)+"...0%")
					.setContentIntent(pi)
					.setProgress(100, 0, false)
					.setOngoing(true);
					// The same q.id is reused for every update and for the final cancel, so each
					// job needs its own id or two jobs will share one notification.
					manager.notify(q.id,builder.build());
					UIHelper.toast(String.format("正在下载%s...", q.name));
					final Downloader downlader = new Downloader();
					// Writing to a temporary name means outPath only appears once the file is
					// complete; for example "/dl/app.apk" is downloaded as "/dl/app.apktemp".
					final String tempPath = q.outPath + "temp";
					downlader.download(q.url, tempPath, 5*1000, new Downloader.IDownloadCallBack() {
						long lastUpdateTime = 0;
						
						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							// Cancelling is checked only here, so setting isCancel takes effect at
							// the running job's next progress callback.
							if(q.isCancel){
								downlader.cancel();
							}
							// Notification updates are limited to about once a second; for example
							// 1,500,000 of 6,000,000 bytes shows 25%.
							if(totalSize > 0 && System.currentTimeMillis() - lastUpdateTime > 1000){
								int progress = (int) (bytesWritten * 100L/totalSize);
								builder.setContentText(getResources().getString(R.string.downloading)+"..."+progress+"%");
								builder.setProgress(100, progress, false);
								manager.notify(q.id, builder.build());
								lastUpdateTime = System.currentTimeMillis();
							}
						}
						
						@Override
						public void onFinish() {
							manager.cancel(q.id);
							File file = new File(tempPath);
							// Rename and install happen before the flag is cleared, so the next
							// job does not start until this one's file is in place.
							file.renameTo(new File(q.outPath));
							SystemUtil.installPackage(DownloadService.this, q.outPath);
							// The flag must be cleared before startDownLoad is called, or its
							// check would skip the next job.
							isDownloading = false;
							startDownLoad();
						}
						
						@Override
						public void onFaild() {
							builder.setContentText("下载失败！");
							manager.notify(q.id,builder.build());
							UIHelper.toast(String.format("%s下载失败！", q.name));
							isDownloading = false;
							startDownLoad();
						}
						
						@Override
						public void onContentLength(int length) {
						}
						
						@Override
						public void onCancel() {
							builder.setContentText("下载取消！");
							manager.notify(q.id,builder.build());
							isDownloading = false;
							startDownLoad();
						}
					});
				}
			}.start();
		}
	}
	
	private PendingIntent getDefalutIntent(int flags){
		// Builds a PendingIntent from an empty Intent with request code 1; tapping the
		// notification does not point it at any component.
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	}
	
	public synchronized void addQueue(DownLoadQueue queue){
		downLoadQueue.add(queue);
		startDownLoad();
	}
	public List<DownLoadQueue> getQueueList(){
		// Returns the live list itself, which holds only jobs still waiting, because the running
		// job has already been removed.
		return downLoadQueue;
	}
	
	public class DownLoadServiceBinder extends Binder{
		public DownloadService getService(){
			// Clients that bind get this service instance directly and call addQueue on it.
			return DownloadService.this;
		}
	}
	
}
