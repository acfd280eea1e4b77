/*
 * Tests the supervision item screen opened the way its list opens it. The first test checks the
 * loaded url and session cookie, fetches the page directly to check its text and that the read was
 * recorded, and replays the WebView callbacks and head. It then follows the attachment through the
 * choice dialog: the first choice downloads after one more dialog is dismissed with its negative
 * button. The second test checks that the second choice opens the link itself in a browser through
 * a view intent.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
public class SupervisionViewTest {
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

	/** Opens the item as supervisionlist does: the server's address in front of the row's detail_url. */
	private supervisionview open(String detailUrl) {
		// The detail url is prefixed exactly as the list prefixes it, so the screen loads the same
		// absolute address.
		String url = new HttpRequest().getDetailAddress(server.baseUrl()) + detailUrl;
		return Robolectric.buildActivity(supervisionview.class, new Intent().putExtra("detail_url", url)).setup().get();
	}

	@Test
	public void readsAnItemAndOpensItsAttachment() throws Exception {
		supervisionview screen = open("/mobile/supervision/read?q_id=2");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/supervision/read?q_id=2", url);
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));

		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("年度重点工作任务推进"));
		assertTrue(page.contains("督办类别：重点工作"));
		assertTrue(page.contains("办结时限：2024-12-31"));
		// Fetching the page with the session is what records the read. The item's readers array
		// then holds the string id 2 first.
		assertEquals("2", server.store().find("supervision_items", "id", 2).getJSONArray("readers").getString(0));
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// PageFetch.head extracts the head JSON from the fetched page, standing in for the page's
		// own call to buildHead.
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		assertEquals("督查督办", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());

		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">会议纪要.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Attachments.download(screen, link);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("会议纪要：本周工作安排已确定。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theSecondChoiceOpensTheAttachmentInTheBrowser() throws Exception {
		supervisionview screen = open("/mobile/supervision/read?q_id=2");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String page = PageFetch.body(server, shadowOf(web).getLastLoadedUrl(), session);

		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">会议纪要.txt<"));
		// The second choice skips the download and starts a view intent whose data is the
		// attachment link itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}
}
