/*
 * Plain holder for one illegal-parking record: ten String fields, each with a getter and a setter.
 * There is no validation, no defaults and no derived value, so every field is null until set and
 * any string, including "" or null, is accepted as is.
 */
package com.zalrofen.Illegalparking;

/**
 * 一条违停记录：通知单号、车牌与车辆、违法时间地点、路段代码、路口桩号和公里数。
 */
public class IllegalParking {

	/**
	 * Fields are filled only through the setters, in any order, and read back unchanged.
	 */
	private String the_no;
	private String car_no;
	private String car_color;
	private String car_type;
	private String car_no_color;
	private String illegal_time;
	private String illegal_location;
	private String lkdm;
	private String lddm;
	private String mi;

	/**
	 * Getters return the stored reference, so an unset field reads as null and callers must allow
	 * for that.
	 */
	public String getThe_no() {
		return the_no;
	}

	public void setThe_no(String the_no) {
		this.the_no = the_no;
	}

	public String getCar_no() {
		return car_no;
	}

	public void setCar_no(String car_no) {
		this.car_no = car_no;
	}

	public String getCar_color() {
		return car_color;
	}

	public void setCar_color(String car_color) {
		this.car_color = car_color;
	}

	public String getCar_type() {
		return car_type;
	}

	public void setCar_type(String car_type) {
		this.car_type = car_type;
	}

	public String getCar_no_color() {
		return car_no_color;
	}

	public void setCar_no_color(String car_no_color) {
		this.car_no_color = car_no_color;
	}

	public String getIllegal_time() {
		return illegal_time;
	}

	public void setIllegal_time(String illegal_time) {
		this.illegal_time = illegal_time;
	}

	public String getIllegal_location() {
		return illegal_location;
	}

	public void setIllegal_location(String illegal_location) {
		this.illegal_location = illegal_location;
	}

	public String getLkdm() {
		return lkdm;
	}

	public void setLkdm(String lkdm) {
		this.lkdm = lkdm;
	}

	public String getLddm() {
		return lddm;
	}

	public void setLddm(String lddm) {
		this.lddm = lddm;
	}

	public String getMi() {
		return mi;
	}

	public void setMi(String mi) {
		this.mi = mi;
	}
}
