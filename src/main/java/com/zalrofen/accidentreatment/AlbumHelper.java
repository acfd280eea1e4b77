package com.zalrofen.accidentreatment;

import android.content.ContentResolver;
import android.content.Context;

/**
 * 读手机相册的助手，全应用一个。init 取得查询相册用的 ContentResolver。
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private ContentResolver cr;

	private AlbumHelper() {
	}

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/** 传入应用的 Context（不要传 Activity，助手比页面活得久） */
	public void init(Context context) {
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}
}
