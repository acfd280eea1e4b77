package oaserver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: fetches a page or an attachment as a detail screen's WebView would, with the session
 * cookie that the screen hands to the WebView's cookie store.
 */
public final class PageFetch {

	private PageFetch() {
	}

	/** Opens url with the session cookie (none when session is null). */
	public static HttpURLConnection open(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (session != null) {
			conn.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		}
		return conn;
	}

	/** The body of the page at url (also of an error page). */
	public static String body(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = open(server, url, session);
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first group of pattern in page; fails when it's missing. */
	public static String find(String page, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(page);
		if (!m.find()) {
			throw new AssertionError("no " + pattern + " in " + page);
		}
		return m.group(1);
	}

	/** The head JSON that the page hands to Android.buildHead once loaded. */
	public static String head(String page) throws Exception {
		String literal = find(page, "Android\\.buildHead\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)");
		return new org.json.JSONArray("[" + literal + "]").getString(0);
	}
}
