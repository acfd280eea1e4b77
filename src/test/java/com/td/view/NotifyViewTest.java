/*
 * Opens notifyview notices the way the list does and follows one notice from load to attachment.
 * The test checks the WebView's cookie and JavaScript bridge, and fetches the page with the
 * session. It then checks the reader recorded in the store, the header applied to the title bar,
 * and the attachment opened as plain text. Two more cases cover an attachment deleted between the
 * tap and the download, and a notice that no longer exists.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import oaserver.OaServer;
import oaserver.PageFetch;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotifyViewTest {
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

	/** Opens the notice as notifylist does: the server's address in front of the row's detail_url. */
	private notifyview open(String detailUrl) {
		String url = new HttpRequest().getDetailAddress(server.baseUrl()) + detailUrl;
		return Robolectric.buildActivity(notifyview.class, new Intent().putExtra("detail_url", url)).setup().get();
	}

	@Test
	public void readsANoticeAndOpensItsAttachment() throws Exception {
		notifyview screen = open("/mobile/notify/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/notify/read?q_id=3", url);
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		// The screen registers itself as the page's JavaScript object named Android, so page
		// scripts call its methods directly.
		assertSame(screen, shadowOf(web).getJavascriptInterface("Android"));

		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("关于国庆节放假安排的通知"));
		assertTrue(page.contains("发布人：系统管理员"));
		assertTrue(page.contains("发布时间：2024-09-25 10:00"));
		assertTrue(page.contains("10月1日至7日放假调休"));
		JSONObject notice = server.store().find("notices", "id", 3);
		// Fetching the page as the signed-in user records uid 2 as the first entry in the notice's
		// readers.
		assertEquals("2", notice.getJSONArray("readers").getString(0));

		// The shadow WebView loads nothing, so the client callbacks are called by hand and the
		// fetched page's head is passed to buildHead.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		// After buildHead, the linearLayout1 bar is hidden, the title text is set and the left
		// button is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals("公告通知", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLeft).getVisibility());

		// Item 0 of the dialog that the link raises starts the download. The saved file then opens
		// through ACTION_VIEW typed text/plain, and its text must match exactly.
		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">通知附件.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Attachments.download(screen, link);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		assertEquals("通知附件：请各部门按时提交月报。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anAttachmentRemovedBeforeItsDownloadFails() throws Exception {
		notifyview screen = open("/mobile/notify/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String page = PageFetch.body(server, shadowOf(web).getLastLoadedUrl(), session);
		String url = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">通知附件.txt<"));
		// File 2 is deleted after the link tap but before the dialog choice. The download then
		// fails, and download_failed is shown as a toast.
		server.store().remove("files", "id", 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Attachments.download(screen, url);
		assertEquals(screen.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNoticeThatIsGoneShowsAPageThatLeadsBack() throws Exception {
		notifyview screen = open("/mobile/notify/read?q_id=99");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String page = PageFetch.body(server, shadowOf(web).getLastLoadedUrl(), session);
		assertTrue(page.contains("该内容不存在"));

		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		// For a missing notice, the left button loads the page's own back script into the WebView.
		screen.findViewById(R.id.btnLeft).performClick();
		assertEquals("javascript:M.page.run('back')", shadowOf(web).getLastLoadedUrl());
	}
}
