/*
 * Reads and writes cache files under TongDa/Cache on external storage: single PNG images, and app
 * lists in a binary layout. saveAppInfoArrayList writes that layout and getAppInfoArrayList reads
 * it back field by field in the same order. Every public method passes its name through resolve,
 * which returns null for names that would leave the cache directory. Readers then throw or report
 * the file as absent, while writers return without writing. Writers go through resolveForWrite so
 * the directory exists first, and their I/O errors are printed, not thrown.
 */
package com.td.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.td.list.myAppList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 存储卡上的缓存文件（TongDa/Cache 目录）：登录页的单位标志、应用图标和主页的应用列表。
 * 文件名由服务器数据拼成，只接受落在缓存目录里的名字。
 */
public class MySDcardFile {

	/**
	 * Computed once when the class loads, and ends with a separator so a bare file name can be
	 * appended directly.
	 */
	private static final String CACHE_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "TongDa" + File.separator + "Cache" + File.separator;

	public boolean hasFile(String fileName) {
		File file = resolve(fileName);
		return file != null && file.isFile();
	}

	/** 读出缓存的图片；文件不存在时抛 FileNotFoundException */
	public Bitmap getBitmap(String fileName) throws FileNotFoundException {
		File file = resolve(fileName);
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(fileName);
		}
		// decodeFile yields null for data it cannot decode, so an unreadable file throws the same
		// exception type as a missing one and callers handle both the same way.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			throw new FileNotFoundException("not an image: " + fileName);
		}
		return bitmap;
	}

	/** 以 PNG 保存图片，覆盖同名文件 */
	public void saveBitMap(String fileName, Bitmap bitmap) {
		File file = resolveForWrite(fileName);
		if (file == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// The quality argument has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws; that
				// exception then reaches the outer catch and is printed.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 保存应用列表：名称、包名、版本、下载地址、图标地址和图标图片 */
	public void saveAppInfoArrayList(ArrayList<myAppList.AppInfo> appList, String fileName) {
		File file = resolveForWrite(fileName);
		if (file == null) {
			return;
		}
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				// Layout: the entry count, then for each entry five UTF strings and the version
				// int in the order below, then the icon's PNG byte length and bytes. A length of 0
				// means there is no icon. getAppInfoArrayList must read in exactly this order.
				out.writeInt(appList.size());
				for (myAppList.AppInfo info : appList) {
					// writeUTF cannot take null, so text() stores a missing field as an empty
					// string, and reading it back gives "" rather than null.
					out.writeUTF(text(info.appName));
					out.writeUTF(text(info.packageName));
					out.writeUTF(text(info.versionName));
					out.writeInt(info.versionCode);
					out.writeUTF(text(info.apkDownloadUrl));
					out.writeUTF(text(info.image_url));
					if (info.appBitMap != null) {
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						info.appBitMap.compress(Bitmap.CompressFormat.PNG, 100, png);
						byte[] bytes = png.toByteArray();
						out.writeInt(bytes.length);
						out.write(bytes);
					} else {
						out.writeInt(0);
					}
				}
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 读出 saveAppInfoArrayList 保存的应用列表；文件损坏时抛 IOException */
	public ArrayList<myAppList.AppInfo> getAppInfoArrayList(String fileName) throws IOException {
		File file = resolve(fileName);
		// A null here only means the name escapes the cache directory; a plain missing file is
		// reported by the FileInputStream constructor, also as FileNotFoundException.
		if (file == null) {
			throw new FileNotFoundException(fileName);
		}
		ArrayList<myAppList.AppInfo> appList = new ArrayList<myAppList.AppInfo>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// On a truncated file, readInt, readUTF or readFully throws EOFException, which is an
			// IOException; the finally block still closes the stream.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				myAppList.AppInfo info = new myAppList.AppInfo();
				info.appName = in.readUTF();
				info.packageName = in.readUTF();
				info.versionName = in.readUTF();
				info.versionCode = in.readInt();
				info.apkDownloadUrl = in.readUTF();
				info.image_url = in.readUTF();
				int length = in.readInt();
				// A length of 0 leaves appBitMap null, which mirrors the writer. decodeByteArray
				// returns null for bytes it cannot decode.
				if (length > 0) {
					byte[] bytes = new byte[length];
					in.readFully(bytes);
					info.appBitMap = BitmapFactory.decodeByteArray(bytes, 0, length);
				}
				appList.add(info);
			}
		} finally {
			in.close();
		}
		return appList;
	}

	public void deleteSDFile(String fileName) {
		File file = resolve(fileName);
		if (file != null && file.isFile()) {
			file.delete();
		}
	}

	/** 没有值的字段存为空串 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	/** 缓存目录下的文件；名字会跑出缓存目录（如含 "../"）时为 null */
	private File resolve(String fileName) {
		// Example: for "../x", the canonical path resolves to .../TongDa/x, which does not start
		// with .../TongDa/Cache/, so null is returned. The trailing separator on base also rejects
		// "../CacheX/y": that canonical path starts with .../TongDa/Cache but not with
		// .../TongDa/Cache/.
		File file = new File(CACHE_PATH + fileName);
		try {
			String base = new File(CACHE_PATH).getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				return null;
			}
		} catch (IOException e) {
			// A name whose canonical path cannot be computed is rejected the same way as an
			// escaping name.
			return null;
		}
		return file;
	}

	private File resolveForWrite(String fileName) {
		File dir = new File(CACHE_PATH);
		if (!dir.exists()) {
			// If the directory cannot be created, the FileOutputStream opened later throws, and
			// the writer's catch prints the error.
			dir.mkdirs();
		}
		return resolve(fileName);
	}
}
