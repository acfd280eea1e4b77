/*
 * Sends files to the server as multipart/form-data POSTs: a voice or image message to one user, an
 * image to a group, or a signed document. Each public method fills a builder from newBuilder with
 * text fields and one binary part named uploadedfile_1. It then hands the built entity to post,
 * which attaches the session cookie, sends it on a fresh client and returns the body of a 200
 * reply, or an empty string otherwise.
 */
package com.td.lib;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 以 multipart/form-data 上传文件：微讯的语音和图片、签章后的公文。
 * 会话放在 Cookie 里。返回服务器的应答；连不上或应答不是 200 时为空串。
 */
public class UploadFile {

	/** 会话 Cookie 的名字，即 R.string.sessid_name 的值（这些静态方法拿不到 Context） */
	private static final String SESSID_NAME = "GOASESSID";

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Text parts are labelled text/plain in UTF-8, so non-ASCII values such as a user or group id
	 * are sent as UTF-8 bytes.
	 */
	private static final ContentType TEXT = ContentType.create("text/plain", UTF_8);

	/**
	 * 给 destUid 发一条语音微讯。
	 *
	 * @param duration 录音时长，毫秒
	 * @param filePath 录音文件（amr）
	 */
	public static String uploadVoice(String url, int duration, String Psession, String destUid, String filePath) {
		File file = new File(filePath);
		MultipartEntityBuilder builder = newBuilder();
		// The voice and direct-image uploads send UPLOAD_MODE and DEST_UID, while the group upload
		// sends A=send and GROUP_ID instead.
		builder.addTextBody("UPLOAD_MODE", "1", TEXT);
		builder.addTextBody("DEST_UID", text(destUid), TEXT);
		builder.addTextBody("DURATION", String.valueOf(duration), TEXT);
		builder.addTextBody("P_VER", "6", TEXT);
		builder.addTextBody("MSG_CATE", "voice", TEXT);
		// The part's file name is the file's own name, without its directory.
		builder.addBinaryBody("uploadedfile_1", file, ContentType.DEFAULT_BINARY, file.getName());
		// Replies to message uploads that declare no charset are read as GBK; only
		// document_signature falls back to UTF-8.
		return post(url, Psession, builder.build(), "GBK");
	}

	/**
	 * 给 destUid 发一张图片微讯。
	 *
	 * @param image    压缩后的图片数据
	 * @param filePath 原图路径，只取文件名
	 */
	public static String uploadImage2(String url, String Psession, String destUid, InputStream image, String filePath) {
		MultipartEntityBuilder builder = newBuilder();
		builder.addTextBody("UPLOAD_MODE", "1", TEXT);
		builder.addTextBody("DEST_UID", text(destUid), TEXT);
		builder.addTextBody("P_VER", "6", TEXT);
		builder.addTextBody("MSG_CATE", "image", TEXT);
		builder.addBinaryBody("uploadedfile_1", image, ContentType.DEFAULT_BINARY, fileName(filePath));
		return post(url, Psession, builder.build(), "GBK");
	}

	/**
	 * 在群 groupId 里发一张图片。
	 *
	 * @param image    压缩后的图片数据
	 * @param filePath 原图路径，只取文件名
	 */
	public static String uploadImage3(String url, String Psession, String groupId, InputStream image, String filePath) {
		MultipartEntityBuilder builder = newBuilder();
		builder.addTextBody("A", "send", TEXT);
		builder.addTextBody("GROUP_ID", text(groupId), TEXT);
		builder.addTextBody("P_VER", "6", TEXT);
		builder.addTextBody("MSG_CATE", "image", TEXT);
		builder.addBinaryBody("uploadedfile_1", image, ContentType.DEFAULT_BINARY, fileName(filePath));
		return post(url, Psession, builder.build(), "GBK");
	}

	/** 上传签章后的公文 filePath，应答是 {"code":"ok"} 或带 "tips" 的失败说明 */
	public static String document_signature(String url, String Psession, String filePath) {
		File file = new File(filePath);
		MultipartEntityBuilder builder = newBuilder();
		builder.addBinaryBody("uploadedfile_1", file, ContentType.DEFAULT_BINARY, file.getName());
		return post(url, Psession, builder.build(), "UTF-8");
	}

	private static MultipartEntityBuilder newBuilder() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Browser-compatible mode with the UTF-8 charset lets part headers, file names included,
		// carry non-ASCII text as UTF-8.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		return builder;
	}

	/** 没有值时发空串 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String fileName(String filePath) {
		// Keeps everything after the last slash, e.g. "/sdcard/a.jpg" gives "a.jpg"; with no slash
		// lastIndexOf gives -1, so the whole string is kept.
		return filePath.substring(filePath.lastIndexOf("/") + 1);
	}

	/** 应答没有声明字符集时按 defaultCharset 解码 */
	private static String post(String url, String Psession, HttpEntity entity, String defaultCharset) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			if (Psession != null) {
				post.setHeader("Cookie", SESSID_NAME + "=" + Psession);
			}
			post.setEntity(entity);
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				// EntityUtils uses the reply's declared charset when it has one and defaultCharset
				// otherwise; any other status falls through to the empty result.
				return EntityUtils.toString(response.getEntity(), defaultCharset);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call builds its own client, so shutting down its connection manager here
			// releases the connection whether the call succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}
}
