/*
 * Reads text from files or raw resources as UTF-8 and parses it as JSON. Also offers null-tolerant
 * helpers that check whether a file exists, delete it, or save bytes to it.
 */
package com.privetix.happycam.infrastructure.utils;

import com.privetix.happycam.application.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {

	/**
	 * 读取raw资源中的json，失败返回null
	 */
	public static JSONObject readRawJsonTextFile(int resId) {
		// Any failure, from a missing resource to malformed JSON, is logged and yields null.
		try {
			return new JSONObject(readText(App.getApp().getResources().openRawResource(resId)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject readJsonFile(File file) throws JSONException {
		String text = "";
		try {
			// A read error is only logged, and parsing then goes ahead on the initial text.
			text = readText(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new JSONObject(text);
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are decoded only after the whole stream is collected, so a multibyte character
			// split across two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean deleteFile(File file) {
		// Returns false when file is null, does not exist, or cannot be deleted.
		return file != null && file.exists() && file.delete();
	}

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Overwrites file if it exists; returns true only when both the write and the close succeed.
	 */
	public static boolean saveFile(byte[] data, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
