/*
 * Tracks the time of the last update in milliseconds and reports whether too long has passed
 * since.
 */
package com.privetix.happycam.infrastructure.utils;

/**
 * 超时检测：未更新过或距上次更新超过timeout毫秒即为超时
 */
public class TimeoutChecker {
	private long timeout;
	private long lastUpdateTime = 0;

	public TimeoutChecker(long timeout) {
		this.timeout = timeout;
	}

	public void updateLastUpdateTime() {
		lastUpdateTime = System.currentTimeMillis();
	}

	public boolean isTimeout() {
		// 0 marks "never updated", so a new checker is already timed out. With timeout 5000, an
		// update 5000 ms ago is not yet timed out, but one 5001 ms ago is.
		return lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime > timeout;
	}
}
