/*
 * Streams a URL into a file on the calling thread, reporting the length, then running progress,
 * then an outcome through the callback. cancel may be called from another thread; the flag is
 * volatile so the read loop sees it.
 */
package com.privetix.happycam.infrastructure.base;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 阻塞式下载器，在调用线程中下载，cancel()可从任意线程中止
 */
public class Downloader {

	public interface IDownloadCallBack {
		void onContentLength(int length);

		void onProgress(int downSize, int totalSize);

		void onFinish();

		void onFaild();

		void onCancel();
	}

	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	/**
	 * timeout is in milliseconds and applies separately to connecting and to each read.
	 */
	public void download(String url, String path, int timeout, IDownloadCallBack callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// Any status other than 200 fails here, before onContentLength is called.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				callBack.onFaild();
				return;
			}
			// This is -1 when the server sends no length, and onProgress then receives -1 as the
			// total.
			int total = conn.getContentLength();
			callBack.onContentLength(total);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int done = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					callBack.onProgress(done, total);
					// Checked after each chunk is written and counted, so at least one chunk
					// reaches the file. The flag is only ever set, so a cancelled instance also
					// stops any later download after its first chunk.
					if (cancelled) {
						callBack.onCancel();
						return;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Reached only when the loop hits the end of the stream.
			callBack.onFinish();
		} catch (Exception e) {
			e.printStackTrace();
			callBack.onFaild();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
