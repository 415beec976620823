/*
 * Resolves the app's storage folders: getSaveRootPath picks a card root, falling back to the app's
 * internal files directory, and appends the happycam folder. The named subfolders are then built
 * beneath it. Nothing is cached, so each getter re-resolves the root on every call.
 */
package com.privetix.happycam.infrastructure.directory;

import android.content.Context;

import com.privetix.happycam.application.App;

import java.io.File;

/**
 * 应用程序目录
 */
public class AppDirectory {

	/**
	 * 应用根目录名
	 */
	private static final String APP_ROOT_NAME = "happycam";

	private static App sApp = App.getApp();
	private static final boolean INNER_CARD_FIRST = false;

	/**
	 * 获取存储根目录
	 */
	public static File getSaveRootPath() {
		String sdc = null;
		if (SDCard.exist()) {
			sdc = _getSDCardRootPath(INNER_CARD_FIRST);
		}
		// Reached when no card exists or when the card lookup returned null.
		if (sdc == null) {
			sdc = sApp.getFilesDir().getPath();
		}

		String path = sdc + "/" + APP_ROOT_NAME;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	/**
	 * 获取本用户数据的存储目录
	 */
	public static File getUserDir() {
		return sApp.getDir("user", Context.MODE_PRIVATE);
	}

	/**
	 * 获取本用的作品数据库目录
	 */
	public static File getDBDir() {
		return _getOrMakePath("db");
	}

	/**
	 * 获取视频缩略图目录
	 */
	public static File getThumbDir() {
		File file = new File(getVideoDir().getAbsolutePath() + "/thumb/");
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	/**
	 * 获取cache目录
	 */
	public static File getCacheDir() {
		return sApp.getCacheDir();
	}

	/**
	 * With inner-first false, the outer card wins unless only the inner card already holds a
	 * happycam folder. For example, if the outer card lacks the folder and the inner one has it,
	 * the inner root is returned; if neither has it, the outer root is returned, which may be
	 * null.
	 */
	private static String _getSDCardRootPath(boolean bInnerCardFirst) {
		String rootPath;
		if (bInnerCardFirst) {
			rootPath = SDCard.getSDCardPathInOut();
		} else {
			boolean innerHaddata = false;
			boolean outerHadData = false;

			rootPath = SDCard.getSDCardPathOutIn();
			String outRootPath = rootPath;
			String appPath = rootPath + "/" + APP_ROOT_NAME;
			if (rootPath != null) {
				File f = new File(appPath);
				outerHadData = f.exists();
			}
			if (!outerHadData) {
				rootPath = SDCard.getSDCardPathInOut();
				appPath = rootPath + "/" + APP_ROOT_NAME;
				if (rootPath != null) {
					File f = new File(appPath);
					innerHaddata = f.exists();
				}
				if (!innerHaddata) {
					rootPath = outRootPath;
				}
			}
		}
		return rootPath;
	}

	/**
	 * 获取发布视频目录
	 */
	public static File getPublishPath() {
		return _getOrMakePath("publish");
	}

	/**
	 * 获取照片目录
	 */
	public static File getPhotoPath() {
		return _getOrMakePath("photo");
	}

	/**
	 * 获取视频目录
	 */
	public static File getVideoDir() {
		return _getOrMakePath("video");
	}

	/**
	 * 获取下载目录
	 */
	public static File getDownloadDir() {
		return _getOrMakePath("download");
	}

	/**
	 * 获取拍摄缓存文件
	 */
	public static File getTempVideoFile() {
		return new File(getVideoDir().getPath(), "record_temp.mp4");
	}

	public static File getWorkPath() {
		return _getOrMakePath("work");
	}

	/**
	 * mkdir creates just one level, so this depends on getSaveRootPath having already made the
	 * happycam parent; getThumbDir likewise nests under video.
	 */
	private static File _getOrMakePath(String path) {
		String fullPath = getSaveRootPath().getPath() + '/' + path;
		File dir = new File(fullPath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}

}
