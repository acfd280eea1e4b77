/*
 * Carries one accident record (identifying strings, form, claims text, cars involved, audit log
 * entries and grouped images) and lets Android pass it between components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same order: six strings, then the car
 * list, the audit log list and the image list. CREATOR rebuilds instances through that
 * constructor.
 */
package com.zalrofen.accidentreatment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AccidentInfo implements Parcelable {

	private String accident_no;

	private String accident_id;

	private String accident_time;

	private String location;

	private String form;

	private List<CarInfo> carInfolist;

	private List<AuditLogs> auditLogslist;

	/**
	 * Images grouped in inner lists; the outer list is written and read as a list of lists.
	 */
	private List<List<ImgInfo>> imgInfolist;
	
	private String accident_claims;

	public AccidentInfo() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so swapping any two reads would
	 * put values into the wrong fields. Each list is created empty and filled by readList, which
	 * resolves element classes with this class's class loader.
	 */
	public AccidentInfo(Parcel in) {

		this.accident_no = in.readString();
		this.accident_id = in.readString();
		this.accident_time = in.readString();
		this.location = in.readString();
		this.form = in.readString();
		this.accident_claims = in.readString();
		carInfolist = new ArrayList<CarInfo>();
		in.readList(carInfolist, getClass().getClassLoader());

		auditLogslist = new ArrayList<AuditLogs>();
		in.readList(auditLogslist, getClass().getClassLoader());

		imgInfolist = new ArrayList<List<ImgInfo>>();
		in.readList(imgInfolist, getClass().getClassLoader());
	}

	public String getAccident_no() {
		return accident_no;
	}

	public void setAccident_no(String accident_no) {
		this.accident_no = accident_no;
	}

	public String getAccident_id() {
		return accident_id;
	}

	public void setAccident_id(String accident_id) {
		this.accident_id = accident_id;
	}

	public String getAccident_time() {
		return accident_time;
	}

	public void setAccident_time(String accident_time) {
		this.accident_time = accident_time;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}


	public List<CarInfo> getCarInfolist() {
		return carInfolist;
	}

	public void setCarInfolist(List<CarInfo> carInfolist) {
		this.carInfolist = carInfolist;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public List<AuditLogs> getAuditLogslist() {
		return auditLogslist;
	}

	public void setAuditLogslist(List<AuditLogs> auditLogslist) {
		this.auditLogslist = auditLogslist;
	}

	public List<List<ImgInfo>> getImgInfolist() {
		return imgInfolist;
	}

	public void setImgInfolist(List<List<ImgInfo>> imgInfolist) {
		this.imgInfolist = imgInfolist;
	}

	public String getAccident_claims() {
		return accident_claims;
	}

	public void setAccident_claims(String accident_claims) {
		this.accident_claims = accident_claims;
	}

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {

		return 0;
	}

	/**
	 * Android looks up this static CREATOR field to unparcel AccidentInfo; newArray supplies typed
	 * arrays.
	 */
	public static final Parcelable.Creator<AccidentInfo> CREATOR = new Creator<AccidentInfo>() {

		@Override
		public AccidentInfo createFromParcel(Parcel source) {
			return new AccidentInfo(source);
		}

		@Override
		public AccidentInfo[] newArray(int size) {

			return new AccidentInfo[size];
		}
	};

	public static Parcelable.Creator<AccidentInfo> getCreator() {
		return CREATOR;
	}

	/**
	 * Every list element is written with Parcel.writeValue, so elements must be types it can
	 * write, such as Parcelable or Serializable objects, or writing throws at runtime.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accident_no);
		dest.writeString(accident_id);
		dest.writeString(accident_time);
		dest.writeString(location);
		dest.writeString(form);
		dest.writeString(accident_claims);
		dest.writeList(carInfolist);
		dest.writeList(auditLogslist);
		dest.writeList(imgInfolist);
	}

}
