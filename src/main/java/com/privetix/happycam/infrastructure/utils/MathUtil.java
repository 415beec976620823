/*
 * Formats millisecond durations as text and rounds decimals.
 */
package com.privetix.happycam.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class MathUtil {
	/**
	 * 毫秒转为 "mm:ss"
	 */
	public static String timeFormat(int ms) {
		// The sub-second remainder is dropped and minutes are not capped: 61500 ms gives "01:01",
		// and 3600000 ms gives "60:00".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 四舍五入保留digits位小数
	 */
	public static float round(double value, int digits) {
		// valueOf uses the double's shortest decimal text, so 2.345 at 2 digits rounds half up to
		// 2.35 before conversion to float.
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).floatValue();
	}
}
