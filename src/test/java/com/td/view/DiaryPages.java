package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import oaserver.OaServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the diary screens: fetches a page as their WebView does (with the session cookie),
 * hands an attachment link to the WebView's DownloadListener with the headers the server sends, runs
 * the download the screen then starts and gives its result back to the screen.
 */
final class DiaryPages {

	private DiaryPages() {
	}

	static HttpURLConnection open(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		return conn;
	}

	/** The body of the page at url (also of an error page). */
	static String body(OaServer server, String url, String session) throws Exception {
		HttpURLConnection conn = open(server, url, session);
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The first group of pattern in page; fails when it's missing. */
	static String find(String page, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(page);
		if (!m.find()) {
			throw new AssertionError("no " + pattern + " in " + page);
		}
		return m.group(1);
	}

	/** The link of the attachment shown as name. */
	static String link(String page, String name) {
		return find(page, "href=\"([^\"]+)\">" + Pattern.quote(name) + "<");
	}

	/** The head JSON that the page hands to Android.buildHead once loaded. */
	static String head(String page) throws Exception {
		String literal = find(page, "Android\\.buildHead\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)");
		return new org.json.JSONArray("[" + literal + "]").getString(0);
	}

	/** Hands the link (a path of the server) to the WebView's DownloadListener; returns the full url. */
	static String click(WebView web, OaServer server, String session, String link) throws Exception {
		String url = server.baseUrl() + link;
		HttpURLConnection conn = open(server, url, session);
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", conn.getHeaderField("Content-Disposition"),
				conn.getContentType(), conn.getContentLengthLong());
		ShadowLooper.idleMainLooper();
		return url;
	}

	/** Runs the download the screen started for url and hands its result back to the screen. */
	static void download(Activity screen, String url) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(downloadprogress.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(url, started.intent.getStringExtra("url"));
		downloadprogress loader = Robolectric.buildActivity(downloadprogress.class, started.intent).setup().get();
		for (int i = 0; i < 100 && !loader.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(loader.isFinishing());
		shadowOf(screen).receiveResult(started.intent, shadowOf(loader).getResultCode(), shadowOf(loader).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The text of the file that the screen handed to another app to open. */
	static String opened(Activity screen) throws Exception {
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8);
	}
}
