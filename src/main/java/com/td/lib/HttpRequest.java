package com.td.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.android.spiritxinxian.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the office server. The session travels as a cookie; list requests follow the
 * server's list protocol (ATYPE=refreshList, A=loadList / getNew / getMore).
 */
public class HttpRequest {

	/** Name of the session cookie, the value of R.string.sessid_name. */
	private static final String SESSID_NAME = "GOASESSID";

	/** 第一页列表 */
	public String getDataList(String url, String Psession, String type, String uid) {
		List<NameValuePair> params = listParams("loadList", type);
		params.add(new BasicNameValuePair("UID", uid));
		return post(url, Psession, params);
	}

	/** 下拉刷新：比 LATEST_ID 新的条目 */
	public String getDataRefresh(String url, String Psession, String type, String latestId) {
		List<NameValuePair> params = listParams("getNew", type);
		params.add(new BasicNameValuePair("LATEST_ID", latestId));
		return post(url, Psession, params);
	}

	/** 加载更多：已有 count 条之后的条目 */
	public String getDataMore(String url, String Psession, String type, String count) {
		List<NameValuePair> params = listParams("getMore", type);
		params.add(new BasicNameValuePair("CURRITERMS", count));
		return post(url, Psession, params);
	}

	/** A plain post with only the session: the server's answer, or "" when it can't be reached. */
	public String putRequest(String url, String Psession) {
		return post(url, Psession, new ArrayList<NameValuePair>());
	}

	/** The scheme, host and port of an address, to which the server's relative urls are appended. */
	public String getDetailAddress(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	/** Counts by name (e.g. inbox, outbox), in the order asked; empty when the server can't answer. */
	public List<String> getMessageNumList(String url, String Psession, List<String> names) {
		List<String> nums = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(putRequest(url, Psession));
			for (String name : names) {
				nums.add(json.optString(name, "0"));
			}
		} catch (Exception e) {
			nums.clear();
		}
		return nums;
	}

	/** ["OK", download path] when the server has a newer version, otherwise an empty list. */
	public List<String> isNewVersions(String url) {
		List<String> result = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(execute(new HttpGet(url), null));
			if ("OK".equals(json.optString("status"))) {
				result.add("OK");
				result.add(json.optString("download_url"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Bitmap GetImageBitmap(String url, String Psession) {
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", SESSID_NAME + "=" + Psession);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			InputStream in = response.getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The file name of a download: from its Content-Disposition, skipping `filename="` (8 letters,
	 * '=' and the quote) and dropping the last character, the closing quote
	 * (`attachment; filename="a.pdf"` gives a.pdf); without a header or a quoted name in it, the
	 * name URLUtil guesses (from an unquoted `attachment;filename=a.pdf`, else from the url).
	 */
	public static String fileName(String url, String contentDisposition, String mimetype) {
		int nameIndex = contentDisposition == null ? -1 : contentDisposition.indexOf("filename");
		if (nameIndex >= 0 && contentDisposition.startsWith("=\"", nameIndex + 8)
				&& nameIndex + 10 <= contentDisposition.length() - 1) {
			return contentDisposition.substring(nameIndex + 10, contentDisposition.length() - 1);
		}
		return URLUtil.guessFileName(url, contentDisposition, mimetype);
	}

	/** Hands the session to the WebView's cookie store for the given page. */
	public void synCookies(Context context, String url, String Psession) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, context.getString(R.string.sessid_name) + "=" + Psession);
		cookieManager.flush();
	}

	public void setCookie(Context context, String url, String Psession) {
		synCookies(context, url, Psession);
	}

	private List<NameValuePair> listParams(String action, String type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", action));
		params.add(new BasicNameValuePair("TYPE", type));
		return params;
	}

	private String post(String url, String Psession, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return execute(post, Psession);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private String execute(HttpUriRequest request, String Psession) throws Exception {
		if (Psession != null) {
			request.setHeader("Cookie", SESSID_NAME + "=" + Psession);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				return "";
			}
			return EntityUtils.toString(entity, "UTF-8").trim();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
