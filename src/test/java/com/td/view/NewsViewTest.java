/*
 * Opens newsview items the way the list does and follows the reading path. The WebView loads the
 * server page with the session cookie, and the page head sets the title. An attachment link is
 * downloaded and passed to a viewer. A download with no file name takes its name from the address,
 * and links either stay in the WebView or go to the browser.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import oaserver.OaServer;
import oaserver.PageFetch;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens the item as newslist does: the server's address in front of the row's detail_url. */
	private newsview open(String detailUrl) {
		// For this server, getDetailAddress of the base URL returns the base URL itself, as the
		// first test shows through the loaded address.
		String url = new HttpRequest().getDetailAddress(server.baseUrl()) + detailUrl;
		return Robolectric.buildActivity(newsview.class, new Intent().putExtra("detail_url", url)).setup().get();
	}

	@Test
	public void readsANewsItemAndOpensItsAttachment() throws Exception {
		newsview screen = open("/mobile/news/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/news/read?q_id=3", url);
		// The cookie for the page is exactly GOASESSID set to the signed-in session, and nothing
		// else.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));

		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("公司召开2024年度工作会议"));
		assertTrue(page.contains("发布人：张三"));
		assertTrue(page.contains("点击数：13"));
		// The store's click counter matches the count the page shows.
		assertEquals(13, server.store().find("news", "id", 3).getInt("click_count"));

		// The shadow WebView loads nothing, so the page start and finish callbacks are called by
		// hand. The head parsed from the fetched page goes to buildHead, and idling runs any UI
		// work that was posted.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		assertEquals("新闻", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());

		// A regular expression pulls out the href in front of the attachment's name. Item 0 of the
		// dialog that the click raises is chosen, and after the download the screen starts
		// ACTION_VIEW on the saved file, whose text must match exactly.
		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">会议纪要.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Attachments.download(screen, link);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("会议纪要：本周工作安排已确定。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anAttachmentSentWithoutAFileNameIsSavedUnderItsAddressName() {
		newsview screen = open("/mobile/news/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = server.baseUrl() + "/mobile/news/files/plan.doc";
		// An empty content disposition gives no file name. The address's last segment, plan.doc,
		// therefore becomes the filename extra of the downloadprogress screen.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", null, "application/msword", 100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), download.getComponent().getClassName());
		assertEquals("plan.doc", download.getStringExtra("filename"));
	}

	@Test
	public void linksToTheServerStayInThePageAndOthersOpenInTheBrowser() {
		newsview screen = open("/mobile/news/read?q_id=2");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String next = server.baseUrl() + "/mobile/news/read?q_id=1";

		// shouldOverrideUrlLoading returns true for both links. A server link is loaded in the
		// same WebView with its cookie set. An outside address leaves the last loaded URL
		// unchanged and becomes an ACTION_VIEW intent instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(next));

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/a.html"));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/a.html", browser.getDataString());
	}
}
