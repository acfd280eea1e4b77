/*
 * Keeps downloaded chat attachments and their thumbnails in folders on external storage, and
 * fetches a file from the server only when no copy with the same name is already there. Both
 * download methods share the same folder paths and check the name with resolveAttachment so the
 * file stays inside its folder. They then post the session and attachment fields as a form and
 * buffer the whole reply through ReadInputStream before writing it to disk. Full files and
 * thumbnails sit in separate folders, so one name can be cached as both.
 */
package com.td.lib;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadFile {

	static String FirstFolder = "TongDa", SecondFolder = "MessageAttach",TempFolder = "Temp";
	/**
	 * ALBUM_PATH and the two paths built on it are fixed once, when the class loads, from the
	 * external storage directory at that moment.
	 */
	static String ALBUM_PATH = Environment.getExternalStorageDirectory()+ File.separator + FirstFolder + File.separator;
	static String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
	static String Temp_PATH = ALBUM_PATH + TempFolder + File.separator;
	/**
	 * Returns the local path of an attachment: the cached file if it exists, otherwise the
	 * downloaded one. A non-200 reply or a request exception leaves no stream and ends in an
	 * IOException. Once the HTTP client has been made, it is shut down on every path out of the
	 * method.
	 */
	public static String getmessagefile(String url, String Psession,String attachment_id,String attachment_name) throws Exception {
		String filepath = null;
		InputStream istream = null;
		// 初始化文件夹
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			// mkdir makes one level only, so the external storage root must already exist; the
			// attachment folder is then made inside this one.
			tongdaroot.mkdir();
		}
		File attachDir = new File(Second_PATH);
		if (!attachDir.exists()) {
			attachDir.mkdir();
		}
		// Throws before any request when the name resolves outside the folder, for example through
		// "../".
		File file = resolveAttachment(attachDir, attachment_name);
		// Any file with this name counts as a finished download; its content is not checked.
		if (file.exists()) { 
			filepath = file.getPath();
		} else {
			HttpPost request = new HttpPost(url+ "/ispirit/im/down.php");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("ATTACHMENT_ID",attachment_id ));
			params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
			HttpClient httpClient = new DefaultHttpClient();
			try {	
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				// Only status 200 yields a stream; any other status leaves istream null for the
				// check below.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					istream = httpResponse.getEntity().getContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (istream == null) {
				httpClient.getConnectionManager().shutdown();
				throw new IOException("Attachment download failed");
			}
			try {
				file.createNewFile();// 新建文件
				byte[] bytes = ReadInputStream(istream);
				FileOutputStream fileOutputStream = new FileOutputStream(file);// 建立一个可存取字节的文件
				try {
					fileOutputStream.write(bytes);// 将字节写入文件
				} finally {
					fileOutputStream.close();
				}
				istream.close(); // 关闭输入流
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			filepath = file.getPath();
		}

		return filepath;
	}

	/**
	 * Follows the same flow as getmessagefile, but adds THUMB set to 1 to the form and caches
	 * under Temp instead of MessageAttach.
	 */
	public static String getImageThumb(String url, String Psession,String attachment_id,String attachment_name) throws Exception {
		String filepath = null;
		InputStream istream = null;
		// 初始化文件夹
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdir();
		}
		File thumbDir = new File(Temp_PATH);
		if (!thumbDir.exists()) {
			thumbDir.mkdir();
		}
		File file = resolveAttachment(thumbDir, attachment_name);
		if (file.exists()) { 
			filepath = file.getPath();
		} else {
			HttpPost request = new HttpPost(url+ "/ispirit/im/down.php");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("ATTACHMENT_ID",attachment_id ));
			params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
			params.add(new BasicNameValuePair("THUMB", "1"));
			HttpClient httpClient = new DefaultHttpClient();
			try {	
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				request.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					istream = httpResponse.getEntity().getContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (istream == null) {
				httpClient.getConnectionManager().shutdown();
				throw new IOException("Thumbnail download failed");
			}
			try {
				file.createNewFile();// 新建文件
				byte[] bytes = ReadInputStream(istream);
				FileOutputStream fileOutputStream = new FileOutputStream(file);// 建立一个可存取字节的文件
				try {
					fileOutputStream.write(bytes);// 将字节写入文件
				} finally {
					fileOutputStream.close();
				}
				istream.close(); // 关闭输入流
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			filepath = file.getPath();
		}

		return filepath;
	}
	/**
	 * Builds dir/name and compares canonical paths, so "." and ".." segments and symbolic links
	 * are resolved before the check. With dir /sdcard/TongDa/Temp and name "../x.jpg", the
	 * canonical path /sdcard/TongDa/x.jpg lacks the prefix /sdcard/TongDa/Temp/, so an IOException
	 * is thrown. The separator appended to base also rejects a sibling such as
	 * /sdcard/TongDa/TempOld.
	 */
	private static File resolveAttachment(File dir, String name) throws IOException {
		File file = new File(dir.getPath() + "/" + name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}

	/**
	 * Copies the stream into memory in reads of up to 1024 bytes until read returns -1, then
	 * closes the stream. A 2500-byte body might arrive as 1024, 1024 and 452.
	 */
	public static byte[] ReadInputStream(InputStream inputStream)
			throws Exception {
		ByteArrayOutputStream outstream = new ByteArrayOutputStream(); // 新建一个内存输出流
		byte[] buffer = new byte[1024]; // 新建内存缓存数组
		int len = -1; // 输入流长度
		while ((len = inputStream.read(buffer)) != -1) // 循环读入数据，数据长度保留到len
		{
			outstream.write(buffer, 0, len); // 将缓存数组的数据输出到输出流
		}
		inputStream.close(); // 关闭输入流
		return outstream.toByteArray();
	}

}
