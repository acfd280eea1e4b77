/*
 * Static helpers that build a new SimpleDateFormat on every call and use the device's default time
 * zone.
 */
package com.td.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间的解析与格式化。
 */
public class DateUtils {

	/**
	 * 把 "时:分"（如 "09:05"、"9:5"）解析为 Date（1970-01-01 当天的该时刻）。
	 * 空串、null 或格式不对时为 null。
	 */
	public static Date parseHourSecondToDate(String time) {
		if (time == null || time.length() == 0) {
			return null;
		}
		try {
			// The parser is lenient by default, so "25:70" rolls over to the next day's 02:10
			// instead of failing.
			return new SimpleDateFormat("HH:mm").parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** "时:分" 换算成的毫秒数，可用来比较先后；解析不了时为 0 */
	public static long parseHourSecondToLong(String time) {
		Date date = parseHourSecondToDate(time);
		// 0 is not reserved for failure: a valid "00:00" also parses to 0 where the default zone
		// is UTC.
		return date == null ? 0 : date.getTime();
	}

	/**
	 * 把毫秒时间戳字符串（如 "1700000000000"）格式化为 "yyyy-MM-dd HH:mm"。
	 * 不是数字的字符串原样返回。
	 */
	public static String formatDate3(String millis) {
		try {
			// millis must not be null, because trim() throws before the NumberFormatException
			// catch can apply.
			long time = Long.parseLong(millis.trim());
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
		} catch (NumberFormatException e) {
			return millis;
		}
	}

	/** 今天的日期 "yyyy-MM-dd" */
	public static String getSystemDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
