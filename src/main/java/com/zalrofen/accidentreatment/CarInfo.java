/*
 * Holds one vehicle and its party as seven strings and moves it between activities through a
 * Parcel. Getters and setters only store and return values, with no checks, so any field may be
 * null; writeString and readString carry null values through the parcel.
 */
package com.zalrofen.accidentreatment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 事故中的一辆车：当事人、车牌、保险公司、保单号、碰撞部位和驾驶证号。
 * 随 AccidentInfo 放进 Intent，所以可打包。
 */
public class CarInfo implements Parcelable {

	private String uid;
	private String name;
	private String car_no;
	private String insurance_company;
	private String insurance_no;
	private String hit_part;
	private String driver_licence;

	public CarInfo() {
	}

	/**
	 * Field order here must match writeToParcel exactly: uid, name, car_no, insurance_company,
	 * insurance_no, hit_part, driver_licence. A swap, or a new field on one side only, would shift
	 * every later value into the wrong field.
	 */
	private CarInfo(Parcel in) {
		uid = in.readString();
		name = in.readString();
		car_no = in.readString();
		insurance_company = in.readString();
		insurance_no = in.readString();
		hit_part = in.readString();
		driver_licence = in.readString();
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCar_no() {
		return car_no;
	}

	public void setCar_no(String car_no) {
		this.car_no = car_no;
	}

	public String getInsurance_company() {
		return insurance_company;
	}

	public void setInsurance_company(String insurance_company) {
		this.insurance_company = insurance_company;
	}

	public String getInsurance_no() {
		return insurance_no;
	}

	public void setInsurance_no(String insurance_no) {
		this.insurance_no = insurance_no;
	}

	public String getHit_part() {
		return hit_part;
	}

	public void setHit_part(String hit_part) {
		this.hit_part = hit_part;
	}

	public String getDriver_licence() {
		return driver_licence;
	}

	public void setDriver_licence(String driver_licence) {
		this.driver_licence = driver_licence;
	}

	@Override
	public int describeContents() {
		// Zero means the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(car_no);
		dest.writeString(insurance_company);
		dest.writeString(insurance_no);
		dest.writeString(hit_part);
		dest.writeString(driver_licence);
	}

	/**
	 * Used by Android to rebuild CarInfo objects, one at a time or as arrays, from a Parcel;
	 * newArray only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<CarInfo> CREATOR = new Parcelable.Creator<CarInfo>() {
		@Override
		public CarInfo createFromParcel(Parcel in) {
			return new CarInfo(in);
		}

		@Override
		public CarInfo[] newArray(int size) {
			return new CarInfo[size];
		}
	};
}
