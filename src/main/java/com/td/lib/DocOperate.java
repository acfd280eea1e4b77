/*
 * Reads a whole file into a byte array and writes a byte array to a path, reporting failures
 * through printed stack traces and return values instead of exceptions.
 */
package com.td.lib;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DocOperate {
	private static final String SDPATH = Environment.getExternalStorageDirectory()+"/dianju/";
	
	public static byte[] getDoc(String docName){//获取字节数组
		return openDoc(docName);
	}
	
	/**
	 * Returns null when the file cannot be opened or read.
	 */
	private static byte[] openDoc(String docName) { // 读取array数组
		byte[] doc = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(new File(docName));
			doc = FileUtil.getFileByte(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	/**
	 * Returns the strings "true" or "false"; an existing file is truncated and overwritten, and a
	 * null doc makes write throw, which yields "false".
	 */
	public static String saveDoc(String pathName,byte[] doc){
		System.out.println("函数-DocOperate()-文件已保存在======"+pathName);
		String statue;
		try {
			File file = new File(pathName);
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(doc);
			} finally {
				out.close();
			}
			statue = "true";
		} catch (Exception e) {
			e.printStackTrace();
			statue = "false";
		}
		return statue;
	}
	
}
