/*
 * Encodes bitmaps as JPEG bytes under a size limit, or writes them to a file.
 */
package com.privetix.happycam.infrastructure.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * 压缩为不超过maxBytes的JPEG
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle, int maxBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(CompressFormat.JPEG, quality, out);
		// Quality drops by 10 per try, from 100 down to 10. After the try at 10 the loop stops
		// even if the data is still over maxBytes, so the limit is not guaranteed.
		while (out.size() > maxBytes && quality > 10) {
			quality -= 10;
			out.reset();
			bmp.compress(CompressFormat.JPEG, quality, out);
		}
		if (needRecycle) {
			// Recycling happens after encoding; when needRecycle is true the caller must not use
			// bmp afterwards.
			bmp.recycle();
		}
		return out.toByteArray();
	}

	public static boolean saveBitmap2File(Bitmap bmp, File file, CompressFormat format) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality is fixed at 90; the method returns false when compress fails or when
				// opening or closing the file throws.
				return bmp.compress(format, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
