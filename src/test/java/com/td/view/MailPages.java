package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.td.lib.HttpRequest;

import oaserver.OaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the mail detail screens: the list rows as the mail lists fetch them, the page a
 * screen's WebView loads (fetched with the session the screen hands to the cookie store), and an
 * attachment link handed to the screen's DownloadListener and downloaded as the screen asks.
 */
final class MailPages {

	private MailPages() {
	}

	/** Polls the main looper until done holds (at most 5 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The first page of a mail list (listString: url_email, url_email_outbox, url_email_draftbox), as the lists ask it. */
	static JSONArray rows(OaServer server, String listString, String session) throws Exception {
		return new JSONArray(new HttpRequest().getDataList(server.baseUrl() + server.path(listString), session, "email", "2"));
	}

	/** The row with this subject. */
	static JSONObject row(JSONArray rows, String subject) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("subject").equals(subject)) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError("no row " + subject + " in " + rows);
	}

	/** The position of the row with this subject. */
	static int position(JSONArray rows, String subject) throws Exception {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("subject").equals(subject)) {
				return i;
			}
		}
		throw new AssertionError("no row " + subject);
	}

	/** The page at url with the session cookie (also an error page's body). */
	static String body(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = open(server, url, session);
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first group of pattern in page. */
	static String find(String page, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(page);
		if (!m.find()) {
			throw new AssertionError("no " + pattern + " in " + page);
		}
		return m.group(1);
	}

	/** The head JSON that the page hands to Android.buildHead once loaded. */
	static String head(String page) throws Exception {
		String literal = find(page, "Android\\.buildHead\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)");
		return new JSONArray("[" + literal + "]").getString(0);
	}

	/** Hands the attachment link of the page to the WebView's DownloadListener, with the server's headers; the full url. */
	static String click(WebView web, OaServer server, String session, String link) throws Exception {
		String url = server.baseUrl() + link;
		HttpURLConnection conn = open(server, url, session);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", conn.getHeaderField("Content-Disposition"),
				conn.getContentType(), conn.getContentLengthLong());
		ShadowLooper.idleMainLooper();
		return url;
	}

	/** Runs the download the screen started for url in downloadprogress and hands the result back. */
	static void download(Activity screen, String url) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(downloadprogress.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(url, started.intent.getStringExtra("url"));
		downloadprogress loader = Robolectric.buildActivity(downloadprogress.class, started.intent).setup().get();
		waitFor(loader::isFinishing);
		shadowOf(screen).receiveResult(started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static HttpURLConnection open(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		return conn;
	}

	/** Sends a newemail screen's mail and waits for the screen to finish. */
	static void send(Activity newemail) throws Exception {
		newemail.findViewById(com.android.spiritxinxian.R.id.btnSend).performClick();
		waitFor(newemail::isFinishing);
	}
}
