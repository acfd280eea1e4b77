/*
 * Drives the file-detail activity under Robolectric against a local test server that is started
 * and signed in before each test and stopped after it. The session from setup is reused to fetch
 * the same page the WebView was pointed at, so the assertions check the served content rather than
 * anything rendered. The tests cover loading a file page and opening its attachment through the
 * download dialog, keeping the screen open when it is given a head with options, and showing the
 * not-found page for a file id the user may not see.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.spiritxinxian.R;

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
public class FileViewTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		// A new server for each test, stopped in stop(), so no test sees another's changes.
		server = OaServer.start(0);
		// The session is kept so the test can check the screen's cookie and fetch pages as the
		// same user.
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens file q_id as filelist does. */
	private fileview open(String qid) {
		return Robolectric.buildActivity(fileview.class, new Intent().putExtra("q_id", qid)).setup().get();
	}

	@Test
	public void readsAFileAndOpensItsAttachment() throws Exception {
		fileview screen = open("1");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// The WebView is not really rendered, so the shadow's last loaded URL is how the test sees
		// what the screen asked to load.
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/file/personal/Q_ID/1", url);
		// The screen must have stored the session in CookieManager under GOASESSID for this exact
		// URL.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));

		String page = PageFetch.body(server, url, session);
		assertTrue(page.contains("2024年工作计划"));
		assertTrue(page.contains("文件夹：工作文档"));
		assertTrue(page.contains("完成新办公系统推广"));

		// The regex captures the href of the anchor whose text is report.txt, and the click hands
		// that link to the screen's download handling.
		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">report.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Attachments.download(screen, link);
		// The download ends in a VIEW intent whose data path points at the saved file, so reading
		// it back shows the whole body arrived.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		assertEquals("Monthly report, plain text.\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aHeadWithAnOptionLeavesTheFileOpen() {
		fileview screen = open("1");
		screen.buildHead("{\"left\":{\"n\":\"返回\",\"a\":\"back\"},\"title\":\"文件\",\"opts\":[{\"n\":\"保存\",\"a\":\"save\"}]}");
		// Idling lets any work that buildHead posted to the main thread run before isFinishing is
		// checked.
		ShadowLooper.idleMainLooper();

		assertFalse(screen.isFinishing());
	}

	@Test
	public void anotherUsersFileIsNotShown() throws Exception {
		// The file with q_id 3 belongs to another user, so the page must carry the not-found text
		// and none of that file's content.
		fileview screen = open("3");
		String page = PageFetch.body(server, shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl(), session);
		assertTrue(page.contains("该内容不存在"));
		assertTrue(!page.contains("个人备忘"));
	}
}
