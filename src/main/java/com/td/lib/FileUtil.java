/*
 * Static file helpers rooted at a TongDa folder on external storage, plus reading a stream to
 * bytes and a recursive delete. The root path is computed once, when the class loads.
 */
package com.td.lib;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件读写：存储卡 TongDa 目录下的文件、读出整个流、删除目录。
 */
public class FileUtil {

	private static final String SDPATH = Environment.getExternalStorageDirectory()
			+ File.separator + "TongDa" + File.separator;

	/** TongDa 目录下名为 fileName 的文件（不一定存在） */
	public static File getFile(String fileName) {
		return new File(SDPATH + fileName);
	}

	/**
	 * 把 input 的内容写到 TongDa 目录下的 fileName，覆盖原有文件。
	 * input 为 null（没有取到数据）时原有文件不动，返回 null。
	 */
	public static File write2SDFromInput(String fileName, InputStream input) throws IOException {
		if (input == null) {
			return null;
		}
		File dir = new File(SDPATH);
		if (!dir.exists()) {
			// The mkdirs result isn't checked; a failure shows up as a FileNotFoundException when
			// the stream below is opened.
			dir.mkdirs();
		}
		File file = getFile(fileName);
		FileOutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			output.close();
			input.close();
		}
		return file;
	}

	/** TongDa 目录下 fileName 的输入流，文件不存在时为 null */
	public static InputStream readDataFromSD(String fileName) {
		try {
			return new FileInputStream(getFile(fileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 读出流的全部字节，读完关闭流 */
	public static byte[] getFileByte(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			input.close();
		}
		// An empty stream gives a zero-length array.
		return output.toByteArray();
	}

	/** 删除目录及其中的全部文件；目录不存在或全部删掉时为 true */
	public static boolean deleteDir(File dir) {
		if (!dir.exists()) {
			return true;
		}
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					// Depth-first: children go before the directory itself, and the first failure
					// stops the walk and leaves the rest in place.
					if (!deleteDir(child)) {
						return false;
					}
				}
			}
		}
		// A plain file passed in is deleted here directly.
		return dir.delete();
	}
}
