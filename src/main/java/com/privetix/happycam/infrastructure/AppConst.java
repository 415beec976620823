package com.privetix.happycam.infrastructure;

/**
 * 应用常量
 */
public class AppConst {
	/**
	 * 版本标记，正式版为null（由raw/version.json决定）
	 */
	public static String VERSION_TAG = null;

	/**
	 * 最短录制时长（秒）
	 */
	public static final int MIN_DURATIONO = 3;

	/**
	 * 最长录制时长（秒）
	 */
	public static final int MAX_DURATION = 60;

	/**
	 * 录像码率（bit/s）
	 */
	public static final int VIDEO_BITRATE = 1500 * 1000;

	/**
	 * 录像帧率（帧/s）
	 */
	public static final int VIDEO_FRAMERATE = 25;
}
