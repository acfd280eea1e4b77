/*
 * Holds one audit step as five strings and carries it between activities through a Parcel.
 * writeToParcel and the private Parcel constructor must write and read the fields in the same
 * order. The CREATOR field is what Android uses to rebuild instances from a Parcel.
 */
package com.zalrofen.accidentreatment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 事故审核流程中的一步：审核结果、审核意见、审核人和审核时间。
 * 随 AccidentInfo 放进 Intent，所以可打包。
 */
public class AuditLogs implements Parcelable {

	private String id;
	private String audit_status;
	private String audit_suggestion;
	private String audit_user;
	private String audit_time;

	public AuditLogs() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a new field must be
	 * added at the same place in both.
	 */
	private AuditLogs(Parcel in) {
		id = in.readString();
		audit_status = in.readString();
		audit_suggestion = in.readString();
		audit_user = in.readString();
		audit_time = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAudit_status() {
		return audit_status;
	}

	public void setAudit_status(String audit_status) {
		this.audit_status = audit_status;
	}

	public String getAudit_suggestion() {
		return audit_suggestion;
	}

	public void setAudit_suggestion(String audit_suggestion) {
		this.audit_suggestion = audit_suggestion;
	}

	public String getAudit_user() {
		return audit_user;
	}

	public void setAudit_user(String audit_user) {
		this.audit_user = audit_user;
	}

	public String getAudit_time() {
		return audit_time;
	}

	public void setAudit_time(String audit_time) {
		this.audit_time = audit_time;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(audit_status);
		dest.writeString(audit_suggestion);
		dest.writeString(audit_user);
		dest.writeString(audit_time);
	}

	/**
	 * Required by Parcelable; the field must keep the name CREATOR for the platform to find it.
	 */
	public static final Parcelable.Creator<AuditLogs> CREATOR = new Parcelable.Creator<AuditLogs>() {
		@Override
		public AuditLogs createFromParcel(Parcel in) {
			return new AuditLogs(in);
		}

		@Override
		public AuditLogs[] newArray(int size) {
			return new AuditLogs[size];
		}
	};
}
