/*
 * Opens the web-app screen with a server page as its detail_url and checks three links of one
 * chain. The WebView loads that exact address, the cookie store holds the stored session for it,
 * and the page fetched with that session contains the expected heading.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.spiritxinxian.R;
import com.td.list.ListScreenCase;

import oaserver.PageFetch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web app of the grid (its detail_url is a page of the server): the page loads with the session. */
@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest extends ListScreenCase {

	@Test
	public void aWebAppsPageLoadsWithTheSession() throws Exception {
		String url = server.baseUrl() + "/mobile/webapp/page?id=2";
		MyWebView screen = Robolectric.buildActivity(MyWebView.class, new Intent().putExtra("detail_url", url)).setup().get();
		assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
		// The session is read from the app's login preferences under Psession, so the cookie check
		// compares against what the app itself keeps.
		String session = RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", "");
		assertTrue(CookieManager.getInstance().getCookie(url).contains(session));
		assertTrue(PageFetch.body(server, url, session).contains("办事指南"));
	}
}
