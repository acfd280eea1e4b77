package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import oaserver.OaServer;
import oaserver.PageFetch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;

/**
 * Test helper for the detail screens: an attachment link of a page is handed to the screen's
 * DownloadListener with the headers the server sends, as the WebView does; the download the screen
 * then starts runs in downloadprogress and its result goes back to the screen.
 */
final class Attachments {

	private Attachments() {
	}

	/** Hands the link (a path of the page) to the WebView's DownloadListener; returns the full url. */
	static String click(WebView web, OaServer server, String session, String link) throws Exception {
		String url = server.baseUrl() + link;
		HttpURLConnection conn = PageFetch.open(server, url, session);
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
}
