/*
 * Pairs a day of the month with a status word, both as text, so a numeric comparison needs parsing
 * first.
 */
package com.td.model;

/**
 * 考勤月历里一天的签到状态：day 是当月的第几天（"5"），name 是状态（正常、迟到、早退、假期）。
 */
public class SignInfo {
	private String day;
	private String name;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
