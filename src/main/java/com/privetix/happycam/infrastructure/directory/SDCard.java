/*
 * Finds writable storage: the primary external storage when it is mounted, and the secondary
 * volumes listed in the SECONDARY_STORAGE environment variable. The two public path methods differ
 * only in which one they try first.
 */
package com.privetix.happycam.infrastructure.directory;

import android.os.Environment;

import java.io.File;

/**
 * SD卡
 */
public class SDCard {

	public static boolean exist() {
		// True only for MEDIA_MOUNTED, so read-only or removed storage counts as absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 内置卡优先
	 */
	public static String getSDCardPathInOut() {
		String inner = getInnerPath();
		return inner != null ? inner : getOuterPath();
	}

	/**
	 * 外置卡优先
	 */
	public static String getSDCardPathOutIn() {
		String outer = getOuterPath();
		return outer != null ? outer : getInnerPath();
	}

	private static String getInnerPath() {
		return exist() ? Environment.getExternalStorageDirectory().getPath() : null;
	}

	private static String getOuterPath() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// The variable may hold several paths separated by colons; the first writable
			// directory wins, and null means none qualified.
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (dir.isDirectory() && dir.canWrite()) {
					return path;
				}
			}
		}
		return null;
	}
}
