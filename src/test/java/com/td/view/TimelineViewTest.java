/*
 * Drives the event detail screen (timelineview) under Robolectric against a local test server that
 * is freshly started and signed into before each test. Each test builds the screen with a
 * detail_url made of the server's detail address plus a path. It then plays the WebView's part by
 * hand: it fetches the page with the session, fires onPageStarted and onPageFinished, and passes
 * the page head to buildHead. Attachment tests click a link and pick the first list choice. They
 * then answer the reader-install dialog either way and check the intent the screen starts.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TimelineViewTest {
	/**
	 * One server per test, started in start and stopped in stop, so no state carries from test to
	 * test.
	 */
	private OaServer server;
	/**
	 * Session id returned by sign-in; the screen is expected to put it on the loaded url as the
	 * GOASESSID cookie, and PageFetch uses it to fetch pages as the same user.
	 */
	private String session;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, so every address must be built from baseUrl()
		// rather than written out.
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens the event as timelinelist does: the server's address in front of the row's detail_url. */
	private timelineview open(String detailUrl) {
		// getDetailAddress gives the prefix the lists put before detail_url; the first test shows
		// that for this server the loaded url is baseUrl followed by the path.
		String url = new HttpRequest().getDetailAddress(server.baseUrl()) + detailUrl;
		// setup runs create, start and resume, so by the time get returns the screen has already
		// asked its WebView to load the url.
		return Robolectric.buildActivity(timelineview.class, new Intent().putExtra("detail_url", url)).setup().get();
	}

	/** Hands the page's attachment to the screen and picks the first choice; returns the office-reader dialog. */
	private AlertDialog pickDownload(timelineview screen, String page, String name) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// The pattern captures the href of the anchor whose text is exactly name followed by '<',
		// so a link named report.txt.bak would not match report.txt.
		Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">" + name + "<"));
		// Item 0 of the choice list leads to a dialog whose message is R.string.install, which is
		// checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// That dialog is shown from work posted to the main looper, so the looper is drained
		// before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog reader = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.install), shadowOf(reader).getMessage().toString());
		return reader;
	}

	@Test
	public void readsAnEventAndOpensItsAttachmentWithoutAReader() throws Exception {
		timelineview screen = open("/mobile/timeline/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/timeline/read?q_id=3", url);
		// Checks that the screen copied the signed-in session into the WebView cookie store for
		// exactly this url.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));

		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("新办公大楼投入使用"));
		assertTrue(page.contains("时间：2024-09-01"));
		assertTrue(page.contains("各部门按计划分批迁入"));
		// A Robolectric WebView loads nothing, so the client callbacks are fired by hand in the
		// order a real load would give them.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// buildHead receives the head the page would hand over on load; the title appears only
		// after the looper is idled.
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		assertEquals("大事记", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());

		AlertDialog reader = pickDownload(screen, page, "report.txt");
		// Declining the reader still lets the download go on; the test then downloads attachment 3
		// and expects an ACTION_VIEW intent whose data path is the local copy of the file.
		reader.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Attachments.download(screen, server.baseUrl() + server.downloadPath(3));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("Monthly report, plain text.\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theReaderDialogCanOpenTheReaderPage() throws Exception {
		timelineview screen = open("/mobile/timeline/read?q_id=3");
		String page = PageFetch.body(server, shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl(), session);

		// The positive button starts a browser intent on the url_olivephone string; only its path
		// is then fetched from the test server, without a session, to check that the server serves
		// the reader page there.
		pickDownload(screen, page, "report.txt").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(screen.getString(R.string.url_olivephone), browser.getDataString());
		String path = URI.create(browser.getDataString()).getPath();
		assertTrue(PageFetch.body(server, server.baseUrl() + path, null).contains("文档阅读软件"));
	}

	@Test
	public void anAttachmentNamedWithoutQuotesKeepsItsWholeName() throws Exception {
		timelineview screen = open("/mobile/timeline/read?q_id=3");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// Calls the download listener directly with an unquoted filename in the
		// Content-Disposition value, which the screen must keep whole.
		shadowOf(web).getDownloadListener().onDownloadStart(server.baseUrl() + server.downloadPath(3), "",
				"attachment;filename=FileName.txt", "text/plain", 100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// After the reader is declined, the started intent carries the parsed name in its filename
		// extra.
		assertEquals("FileName.txt", shadowOf(screen).getNextStartedActivity().getStringExtra("filename"));
	}

	/** The page has started loading and has handed over its head. */
	private timelineview started(String detailUrl) throws Exception {
		// Unlike the setup in the first test, this fires onPageStarted but not onPageFinished, so
		// the screen still treats the page as loading.
		timelineview screen = open(detailUrl);
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		screen.buildHead(PageFetch.head(PageFetch.body(server, url, session)));
		ShadowLooper.idleMainLooper();
		return screen;
	}

	@Test
	public void theLeftButtonClosesTheScreenUntilThePageHasLoaded() throws Exception {
		timelineview loading = started("/mobile/timeline/read?q_id=1");
		loading.findViewById(R.id.btnLeft).performClick();
		// While loading, the left button finishes the screen.
		assertTrue(loading.isFinishing());

		timelineview loaded = started("/mobile/timeline/read?q_id=1");
		WebView web = (WebView) loaded.findViewById(R.id.webView1);
		// Once the page has finished, the left button leaves the screen open and instead asks the
		// page's script to go back.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		loaded.findViewById(R.id.btnLeft).performClick();
		assertFalse(loaded.isFinishing());
		assertEquals("javascript:M.page.run('back')", shadowOf(web).getLastLoadedUrl());
	}
}
