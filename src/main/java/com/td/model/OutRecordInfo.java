/*
 * Mutable bean of twelve strings for one field-work record, filled by CheckOutRecord.toJson from
 * each object in the server's record array. The arrive_* group holds the check-in side and the
 * leave_* group the check-out side, matching the "arrive" and "leave" types that
 * CheckOutRecord.singIn posts.
 */
package com.td.model;

/**
 * 一条外勤记录：标题、创建时间，到达（签到）和离开（签退）的时间、地址、经纬度，详情页地址。
 * 时间是毫秒数的字符串，没有的值是空串。
 */
public class OutRecordInfo {
	private String id;
	/**
	 * Set from the record's "title" key; toJson throws on a missing key, so every parsed record
	 * has a non-null title.
	 */
	private String title;
	private String create_time;
	private String detail_url;
	/**
	 * Kept as text rather than a number; DateUtils.formatDate3 turns such millisecond strings into
	 * "yyyy-MM-dd HH:mm" and returns non-numeric ones, including the empty string, as they are.
	 */
	private String arrive_time;
	private String arrive_address;
	private String arrive_latitude;
	private String arrive_longitude;
	private String leave_time;
	private String leave_address;
	private String leave_latitude;
	private String leave_longitude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public String getArrive_time() {
		return arrive_time;
	}

	public void setArrive_time(String arrive_time) {
		this.arrive_time = arrive_time;
	}

	public String getArrive_address() {
		return arrive_address;
	}

	public void setArrive_address(String arrive_address) {
		this.arrive_address = arrive_address;
	}

	public void setArrive_latitude(String arrive_latitude) {
		this.arrive_latitude = arrive_latitude;
	}

	public void setArrive_longitude(String arrive_longitude) {
		this.arrive_longitude = arrive_longitude;
	}

	public String getLeave_time() {
		return leave_time;
	}

	public void setLeave_time(String leave_time) {
		this.leave_time = leave_time;
	}

	public String getLeave_address() {
		return leave_address;
	}

	public void setLeave_address(String leave_address) {
		this.leave_address = leave_address;
	}

	public void setLeave_latitude(String leave_latitude) {
		this.leave_latitude = leave_latitude;
	}

	public void setLeave_longitude(String leave_longitude) {
		this.leave_longitude = leave_longitude;
	}
}
