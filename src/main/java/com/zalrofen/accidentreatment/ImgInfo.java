/*
 * Three string fields carried through a Parcel so photo records can be passed between screens.
 * MyGridAdapter uses file_name both as the address to download and as the cache key.
 */
package com.zalrofen.accidentreatment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一张事故（违停）照片：服务器上的编号、完整地址和所属的照片类别。
 * 可放进 Intent，供图片查看页使用。
 */
public class ImgInfo implements Parcelable {

	private String id;
	private String file_name;
	private String category;

	public ImgInfo() {
	}

	/**
	 * Read order must match the write order in writeToParcel: id, file_name, category.
	 */
	private ImgInfo(Parcel in) {
		id = in.readString();
		file_name = in.readString();
		category = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(file_name);
		dest.writeString(category);
	}

	/**
	 * Android finds this field by name to rebuild ImgInfo objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ImgInfo> CREATOR = new Parcelable.Creator<ImgInfo>() {
		@Override
		public ImgInfo createFromParcel(Parcel in) {
			return new ImgInfo(in);
		}

		@Override
		public ImgInfo[] newArray(int size) {
			return new ImgInfo[size];
		}
	};
}
