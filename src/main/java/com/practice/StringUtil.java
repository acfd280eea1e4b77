/*
 * Formats dates as zero-padded year-month-day text, with a new formatter per call.
 */
package com.practice;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 考勤日历用到的文字工具。
 */
public class StringUtil {

	/** 日期写成 "yyyy-MM-dd" */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
