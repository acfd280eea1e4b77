/*
 * Stateless static helpers; each call builds its own formatter and uses the device's default time
 * zone.
 */
package com.zalrofen.gis;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 足迹计时用到的时间：当前时间的毫秒数与 "yyyy-MM-dd HH:mm" 文字。
 */
public class Compare_Time {

	/** 当前时间，毫秒 */
	public static long getLongSystemTime() {
		return System.currentTimeMillis();
	}

	/** 当前时间 "yyyy-MM-dd HH:mm" */
	public static String getSystemTime() {
		// Truncates to the minute, so two calls within the same minute return the same text.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(getLongSystemTime()));
	}

	/**
	 * 把毫秒时间戳字符串（如 "1700000000000"）格式化为 "yyyy-MM-dd HH:mm"。
	 * 不是数字的字符串原样返回。
	 */
	public static String formatDate3(String millis) {
		try {
			// Only NumberFormatException is caught, so input such as "abc" comes back unchanged.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(millis.trim())));
		} catch (NumberFormatException e) {
			return millis;
		}
	}
}
