/*
 * Reads a video's duration and pixel size from its metadata, returning zeros for anything
 * unreadable.
 */
package com.privetix.happycam.infrastructure.utils;

import android.media.MediaMetadataRetriever;

public class MediaUtil {

	public static class MediaInfo {
		public long duration;
		public long width;
		public long height;
	}

	/**
	 * 读取视频的时长（毫秒）与宽高，读不到的为0
	 */
	public static MediaInfo getMediaInfo(String path) {
		MediaInfo info = new MediaInfo();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A bad path or unreadable file makes this throw a RuntimeException, caught below, so
			// all three values stay 0.
			retriever.setDataSource(path);
			info.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			info.width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			info.height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// release sits in finally so the retriever is freed on both paths; a failure in
				// release itself is only logged.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	private static long parse(String value) {
		try {
			// Null, which comes back for a key the file lacks, and non-numeric text both map to 0.
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
