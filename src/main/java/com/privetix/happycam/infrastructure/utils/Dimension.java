/*
 * Converts dp to pixels with rounding; for example, 3dp at density 1.5 gives 4.5, which rounds up
 * to 5.
 */
package com.privetix.happycam.infrastructure.utils;

import android.content.Context;

public class Dimension {
	public static int dp(int dp, Context context) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
