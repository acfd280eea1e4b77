/*
 * Posts a multipart form with FORM_ID, DATA_ID and ITEM_ID, plus either BIND_DATA or the three
 * task fields, then the image as a PNG part named uploadedfile_1. post sends the form with the
 * session cookie and reads the reply as UTF-8. Each call creates its own HTTP client and shuts it
 * down afterwards, and the image stream is closed on every path.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 以 multipart/form-data 上传手写签名图片（PNG），连同它所属表单的位置。
 * 会话放在 Cookie 里。返回服务器的应答；连不上或应答不是 200 时为空串。
 */
public class UploadBitmap {

	/** 会话 Cookie 的名字，即 R.string.sessid_name 的值（这些静态方法拿不到 Context） */
	private static final String SESSID_NAME = "GOASESSID";

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Text parts are declared as UTF-8, so non-ASCII values are sent as UTF-8 bytes.
	 */
	private static final ContentType TEXT = ContentType.create("text/plain", UTF_8);

	/** 表单签名：签在表单 form_id 的数据 data_id 的字段 item_id 上 */
	public static String uploadBitmap(String url, String Psession, InputStream image, String form_id, String data_id,
			String item_id, String bind_data) {
		MultipartEntityBuilder builder = newBuilder(form_id, data_id, item_id);
		builder.addTextBody("BIND_DATA", text(bind_data), TEXT);
		return post(url, Psession, builder, image);
	}

	/** 会签签名：签在会签任务 taskPk 的第 signOrder 位 */
	public static String uploadBitmap2(String url, String Psession, InputStream image, String form_id, String data_id,
			String item_id, String taskPk, String signOrder, String keyId) {
		MultipartEntityBuilder builder = newBuilder(form_id, data_id, item_id);
		builder.addTextBody("TASK_PK", text(taskPk), TEXT);
		builder.addTextBody("SIGN_ORDER", text(signOrder), TEXT);
		builder.addTextBody("KEY_ID", text(keyId), TEXT);
		return post(url, Psession, builder, image);
	}

	private static MultipartEntityBuilder newBuilder(String form_id, String data_id, String item_id) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Browser-compatible mode writes only the Content-Disposition and Content-Type headers for
		// each part.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		builder.addTextBody("FORM_ID", text(form_id), TEXT);
		builder.addTextBody("DATA_ID", text(data_id), TEXT);
		builder.addTextBody("ITEM_ID", text(item_id), TEXT);
		return builder;
	}

	/** 没有值时发空串 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	private static String post(String url, String Psession, MultipartEntityBuilder builder, InputStream image) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The file part is added after the text fields, so it always comes last in the body,
			// under the fixed file name img.png.
			builder.addBinaryBody("uploadedfile_1", image, ContentType.create("image/png"), "img.png");
			HttpEntity entity = builder.build();
			HttpPost post = new HttpPost(url);
			if (Psession != null) {
				// A null session sends no Cookie header at all.
				post.setHeader("Cookie", SESSID_NAME + "=" + Psession);
			}
			post.setEntity(entity);
			HttpResponse response = httpClient.execute(post);
			// Any status other than 200, including redirects, falls through to the empty-string
			// return without reading the body.
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			// Any exception, network errors included, is printed and treated as a failed upload.
			e.printStackTrace();
		} finally {
			// The reply body has already been read into a string before the connections are
			// released here.
			httpClient.getConnectionManager().shutdown();
			try {
				// The stream the caller passed in is closed here, so the caller cannot reuse it
				// after the call.
				image.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
}
