/*
 * Tests the screen for a diary entry shared with the signed-in user. The first test takes the only
 * row of the share list, builds the screen from it, fetches the page directly to check its text,
 * and follows an attachment to its downloaded content. The other two feed buildHead hand-written
 * head JSON: one checks the title and the hidden right button when opts is empty, the other checks
 * that the loading head is hidden even when the title is missing.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** An entry shared with me (sharediaryview), opened from my share list as diarylist opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShareDiaryViewTest {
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

	@Test
	public void readsASharedEntryAndDownloadsItsAttachment() throws Exception {
		HttpRequest request = new HttpRequest();
		// The diary_share column lists entries others have shared with the user. The seed data
		// holds exactly one, which the next assertion pins.
		JSONArray rows = new JSONArray(request.getDataList(server.baseUrl() + server.path("url_diary"), session,
				"diary_share", "2"));
		assertEquals(1, rows.length());
		String url = request.getDetailAddress(server.baseUrl()) + rows.getJSONObject(0).getString("detail_url");
		sharediaryview screen = Robolectric.buildActivity(sharediaryview.class, new Intent().putExtra("detail_url", url))
				.setup().get();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		String page = DiaryPages.body(server, url, session);
		assertTrue(page.contains("李四2024-09-24工作日志"));
		assertTrue(page.contains("李四 2024-09-24 工作日志"));
		assertTrue(page.contains("修复考勤导出的日期错误，已交测试。"));

		String link = DiaryPages.click(web, server, session, DiaryPages.link(page, "bugfix-notes.txt"));
		// Here the first choice leads straight to the download, with no install prompt in between.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DiaryPages.download(screen, link);
		assertEquals("考勤导出：日期按本地时区输出。\n", DiaryPages.opened(screen));
	}

	@Test
	public void aHeadWithNoOptionsShowsItsTitleAndNoRightButton() {
		sharediaryview screen = Robolectric.buildActivity(sharediaryview.class,
				new Intent().putExtra("detail_url", server.baseUrl())).setup().get();
		// The head JSON has a left button with n as its label and a as its action, a title, and an
		// opts list. An empty opts list is what hides btnRight.
		screen.buildHead("{\"left\":{\"n\":\"返回\",\"a\":\"back\"},\"title\":\"日志详情\",\"opts\":[]}");
		ShadowLooper.idleMainLooper();

		assertEquals("日志详情", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btnRight).getVisibility());
	}

	@Test
	public void aHeadWithoutATitleStillHidesTheLoadingHead() {
		sharediaryview screen = Robolectric.buildActivity(sharediaryview.class,
				new Intent().putExtra("detail_url", server.baseUrl())).setup().get();
		// There is no title key here, and the loading head must still be hidden once buildHead has
		// run.
		screen.buildHead("{\"left\":{\"n\":\"返回\",\"a\":\"back\"},\"opts\":[]}");
		ShadowLooper.idleMainLooper();

		assertEquals(View.GONE, screen.findViewById(R.id.loadinghead).getVisibility());
	}
}
