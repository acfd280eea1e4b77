/*
 * Reads the device's image store through one shared instance. init must run before
 * getImagesBucketList, because the query uses the resolver that init stores, and a null resolver
 * there would throw NullPointerException. The query result is walked once and grouped into an
 * insertion-ordered map.
 */
package com.zalrofen.accidentreatment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 读手机相册的助手，全应用一个。init 取得查询相册用的 ContentResolver，getImagesBucketList
 * 读出相册里的照片。
 */
public class AlbumHelper {

	/**
	 * Created on the first getHelper call and reused by every caller after that.
	 */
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
		// Only the first context given is used; later init calls do nothing, even with a different
		// context.
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	/**
	 * 相册里的照片按所在文件夹（相册）分组：相册名 → 照片，新的在前；相册按其中最新一张的先后排列。
	 * 读不到相册时为空。
	 */
	public LinkedHashMap<String, ArrayList<ImageItem>> getImagesBucketList() {
		LinkedHashMap<String, ArrayList<ImageItem>> buckets = new LinkedHashMap<String, ArrayList<ImageItem>>();
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// Sorting by newest-modified first gives both orders in the result: each album's list
		// fills newest first, and an album enters the map when its newest photo is read.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cur == null) {
			return buckets;
		}
		try {
			int data = cur.getColumnIndex(MediaStore.Images.Media.DATA);
			int bucket = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			while (cur.moveToNext()) {
				String path = cur.getString(data);
				// Rows without a file path are skipped and create no album.
				if (path == null) {
					continue;
				}
				String name = cur.getString(bucket);
				// Photos with no album name are grouped together under one key instead of a null
				// key.
				if (name == null) {
					name = "";
				}
				// Example: rows A (Camera), B (Screens), C (Camera) give Camera→[A, C] then
				// Screens→[B]; Camera comes first because A was read first.
				ArrayList<ImageItem> images = buckets.get(name);
				if (images == null) {
					images = new ArrayList<ImageItem>();
					buckets.put(name, images);
				}
				ImageItem item = new ImageItem();
				item.imagePath = path;
				images.add(item);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			cur.close();
		}
		return buckets;
	}
}
