package com.td.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 用手机上的其他应用打开已下载的文件，按扩展名决定文件类型。
 */
public class OpenFileUseOtherAPP {

	/**
	 * Keys are lowercase extensions without the dot. The map is filled once in the static block
	 * and only read afterwards.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("doc", "application/msword");
		MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES.put("xls", "application/vnd.ms-excel");
		MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		MIME_TYPES.put("pdf", "application/pdf");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("bmp", "image/bmp");
		MIME_TYPES.put("amr", "audio/amr");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("wav", "audio/x-wav");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("rar", "application/x-rar-compressed");
		MIME_TYPES.put("apk", "application/vnd.android.package-archive");
	}

	/**
	 * 以 ACTION_VIEW 打开 filepath；没有能打开这种文件的应用时给出提示。
	 */
	public static void openFile(Context context, String filepath) {
		File file = new File(filepath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets context be something other than an Activity, such as an application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the name part is inspected, so dots in directory names don't change the type.
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}

	/** 扩展名对应的类型，不认识的扩展名为任意类型 */
	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return "*/*";
		}
		// Locale.ROOT keeps the lowercasing the same whatever the device language is, so "JPG"
		// always becomes "jpg".
		String type = MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type != null ? type : "*/*";
	}
}
