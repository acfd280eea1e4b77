/*
 * Tests open the diary entry screen with a detail url built the way the list builds it, and then
 * drive its WebView by hand. They fetch the page body from the server directly, replay the page
 * start and finish callbacks, and pass the head JSON taken from the page to buildHead, since the
 * shadowed WebView only records the urls it is asked to load. The first test follows an attachment
 * through the choice dialog and the install prompt to the download. The second checks that an
 * entry not shared with the user still gets a working back action.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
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

/** My diary entry's page (personaldiaryview), opened from the first row of my list as diarylist opens it. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDiaryViewTest {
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

	/** The address diarylist opens for a row: the server's address in front of the row's detail_url. */
	private String detailUrl(String column, int row) throws Exception {
		HttpRequest request = new HttpRequest();
		// column picks which list is fetched, and row is a zero-based index, so 1 means the second
		// row.
		String list = request.getDataList(server.baseUrl() + server.path("url_diary"), session, column, "2");
		// The row's detail_url is relative, so it is appended to what getDetailAddress returns for
		// the server's base url.
		return request.getDetailAddress(server.baseUrl()) + new JSONArray(list).getJSONObject(row).getString("detail_url");
	}

	private static personaldiaryview open(String url) {
		return Robolectric.buildActivity(personaldiaryview.class, new Intent().putExtra("detail_url", url)).setup().get();
	}

	@Test
	public void readsMyEntryAndDownloadsItsAttachmentWithoutAReader() throws Exception {
		String url = detailUrl("diary_personal", 1);
		personaldiaryview screen = open(url);
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The screen must set the GOASESSID cookie for the entry url before loading it. The cookie
		// manager is process-wide, so this reads back what the screen wrote.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		// The screen itself is the object exposed to page scripts under the name Android.
		assertSame(screen, shadowOf(web).getJavascriptInterface("Android"));

		String page = DiaryPages.body(server, url, session);
		assertTrue(page.contains("张三2024-09-23工作日志"));
		assertTrue(page.contains("张三 2024-09-23 工作日志"));
		assertTrue(page.contains("共享给：李四"));
		assertTrue(page.contains("整理本周工作计划，完成行政部九月考勤汇总。"));
		// The callbacks are replayed in the order a real load delivers them, with start before
		// finish.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		screen.buildHead(DiaryPages.head(page));
		// buildHead posts its view changes, so the looper is idled before linearLayout1 and the
		// title are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals("工作日志", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());

		String link = DiaryPages.click(web, server, session, DiaryPages.link(page, "weekly-plan.txt"));
		// The first choice in the dialog leads, with no app to open the file, to an install
		// prompt. Its negative button declines the install and lets the download go on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.install), shadowOf(install).getMessage());
		install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		DiaryPages.download(screen, link);
		// DiaryPages.opened returns the text of the file the screen handed on, so this checks the
		// downloaded attachment byte for byte.
		assertEquals("周一：考勤汇总\n周二：会议室排期\n", DiaryPages.opened(screen));
	}

	@Test
	public void anEntryNotSharedWithMeShowsAPageThatLeadsBack() throws Exception {
		// Entry 4 is not shared with the signed-in user, so the server returns a not-found page in
		// place of the entry.
		String url = server.baseUrl() + "/mobile/diary/detail?q_id=4";
		personaldiaryview screen = open(url);
		String page = DiaryPages.body(server, url, session);
		assertTrue(page.contains("该日志不存在"));
		assertTrue(!page.contains("王五2024-09-25工作日志"));

		screen.buildHead(DiaryPages.head(page));
		ShadowLooper.idleMainLooper();
		// The left head button runs the head's back action through the page by loading a
		// javascript: url into the WebView.
		screen.findViewById(R.id.btnLeft).performClick();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		assertEquals("javascript:M.page.run('back')", shadowOf(web).getLastLoadedUrl());
	}
}
