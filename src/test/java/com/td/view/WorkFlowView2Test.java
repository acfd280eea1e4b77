/*
 * Drives the workflow step screen (work_flowview2) and the finished-work screen
 * (work_flowview_done) against the test server. open builds either screen with detail_url, q_id
 * and ftype. load plays the WebView's part: it fetches the page with the session, fires the page
 * callbacks and passes the head to buildHead. It returns the HTML so tests can pull out the form
 * action and the Android.* calls the page makes. Because no script runs, post sends the form the
 * page would submit, and the test then calls the screen methods the answer page asks for. open and
 * load are static and package-visible so WriteSignatureTest can reuse them.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Handling a step of a work (work_flowview2) and reading a finished one (work_flowview_done). */
@RunWith(RobolectricTestRunner.class)
public class WorkFlowView2Test {
	/**
	 * One server per test, started in start and stopped in stop.
	 */
	private OaServer server;
	/**
	 * Session of the signed-in user; onlyTheHandlerOfTheStepTurnsIt replaces it with another
	 * user's.
	 */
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

	/** Opens a work as the lists do: the server's address in front of the row's detail_url. */
	static <T extends Activity> T open(OaServer server, Class<T> screenClass, String runId, String detailUrl) {
		// Same prefix the lists put before a row's detail_url, so the screen loads baseUrl
		// followed by the path.
		String url = new HttpRequest().getDetailAddress(server.baseUrl()) + detailUrl;
		Intent intent = new Intent().putExtra("detail_url", url).putExtra("q_id", runId).putExtra("ftype", "todo");
		return Robolectric.buildActivity(screenClass, intent).setup().get();
	}

	/** What the WebView does once the page is in: the page's onload hands its head to the screen. */
	static String load(OaServer server, String session, work_flowview screen) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		String page = PageFetch.body(server, url, session);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The head is handed over only after both callbacks, and idling applies the title and
		// right-button changes it brings.
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		return page;
	}

	/** Posts the page's form to path as the WebView does; the answer page. */
	private String post(String path, String form) throws Exception {
		HttpURLConnection conn = PageFetch.open(server, server.baseUrl() + path, session);
		// Redirects are not followed, so the body read below is the turn's own answer, which
		// carries the Android.showTips and Android.backToList calls.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String enc(String s) throws Exception {
		// Form values are URL-encoded as UTF-8 so that non-ASCII text reaches the server as the
		// page would send it.
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void fillsTheFormAndTurnsTheWorkOn() throws Exception {
		work_flowview2 screen = open(server, work_flowview2.class, "1", "/mobile/workflow/handle/id/1/processId/2/index");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/workflow/handle/id/1/processId/2/index", url);
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		// The screen registers itself as the JavaScript interface named Android, which the page's
		// onclick handlers call.
		assertSame(screen, shadowOf(web).getJavascriptInterface("Android"));

		String page = load(server, session, screen);
		assertTrue(page.contains("与市档案馆签订合作协议"));
		assertTrue(page.contains("当前步骤：第2步 部门审批（张三）"));
		assertTrue(page.contains("李四（第1步 2026-03-02 09:05）：请审批"));
		// The title and the right button's label and visibility come from the head passed to
		// buildHead.
		assertEquals("用印申请 No.1", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("转交", ((TextView) screen.findViewById(R.id.btnRight)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRight).getVisibility());

		// the date field asks the screen for a date, which goes back into the page
		assertTrue(page.contains("onclick=\"Android.mobileSelectDate(&quot;DATA_2&quot;, &quot;date&quot;)\""));
		screen.mobileSelectDate("DATA_2", "date");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 arrives in the page's setDate call as 03.
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2026, 2, 9);
		assertEquals("javascript:M.page.setDate('DATA_2','2026-03-09')", shadowOf(web).getLastLoadedUrl());

		// the right button runs the page's turn, which posts its form
		screen.findViewById(R.id.btnRight).performClick();
		assertEquals("javascript:M.page.run('turn')", shadowOf(web).getLastLoadedUrl());
		// The url for 'turn' is taken from the page's own script, so the test posts wherever the
		// page would; the fields repeat the form with the chosen date and a comment.
		String answer = post(PageFetch.find(page, "f.action = a == 'turn' \\? '([^']+)'"), "RUN_ID=1&PRCS_ID=2&DATA_1="
				+ enc("与市档案馆签订合作协议") + "&DATA_2=2026-03-09&CONTENT=" + enc("同意用印"));
		// Captures the tip text the answer asks the screen to show; showTips and backToList are
		// then called by hand as the answer's script would.
		String tips = PageFetch.find(answer, "Android.showTips\\(\"([^\"]+)\"\\)");
		assertTrue(answer.contains("Android.backToList()"));
		screen.showTips(tips);
		ShadowLooper.idleMainLooper();
		screen.backToList();
		assertTrue(screen.isFinishing());
		// The toast uses a custom layout, so its text is read from the toastinfo view rather than
		// from the toast itself.
		assertEquals("工作已转交给系统管理员",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());

		// After the turn the run is at step 3 with handler uid 1, keeps the date, lists uid 2
		// among its handlers, and has the new comment as entry 1 after the one already there.
		JSONObject run = server.store().find("workflow_runs", "run_id", 1);
		assertEquals(3, run.getInt("prcs_id"));
		assertEquals("1", run.getString("handler"));
		assertEquals("2026-03-09", run.getJSONObject("data").getString("DATA_2"));
		assertTrue(run.getJSONArray("handled_by").toString().contains("\"2\""));
		JSONObject comment = run.getJSONArray("comments").getJSONObject(1);
		assertEquals("2", comment.getString("uid"));
		assertEquals("同意用印", comment.getString("content"));
	}

	@Test
	public void downloadsAnAttachmentOfTheWork() throws Exception {
		work_flowview2 screen = open(server, work_flowview2.class, "1", "/mobile/workflow/handle/id/1/processId/2/index");
		String page = load(server, session, screen);
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// click returns the link it followed, and the same link is then handed to the download.
		String link = Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">合作协议.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Attachments.download(screen, link);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("合作协议：双方共建档案数字化平台。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFinishedWorkIsOnlyRead() throws Exception {
		// A finished run is opened on its over path with run id 2.
		work_flowview_done screen = open(server, work_flowview_done.class, "2", "/mobile/workflow/handle/id/2/processId/2/over");
		String page = load(server, session, screen);
		assertTrue(page.contains("已办结"));
		assertTrue(page.contains("系统上线"));
		assertTrue(page.contains("张三（第2步 2026-03-02 08:30）：同意"));
		// The page has no form, and the screen hides the right button, so there is nothing to hand
		// on.
		assertFalse(page.contains("<form"));
		assertEquals("加班申请 No.1", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btnRight).getVisibility());
		screen.findViewById(R.id.btnLeft).performClick();
		assertEquals("javascript:M.page.run('back')",
				shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void onlyTheHandlerOfTheStepTurnsIt() throws Exception {
		// Signs in as a user who is not the handler of step 2; load fetches with this session.
		session = SignIn.as(server, "lisi", "123456");
		work_flowview2 screen = open(server, work_flowview2.class, "1", "/mobile/workflow/handle/id/1/processId/2/index");
		String page = load(server, session, screen);
		assertFalse(page.contains("<form"));
		assertEquals(View.GONE, screen.findViewById(R.id.btnRight).getVisibility());

		// Posting the turn directly is refused, and the run keeps its step, its handler and its
		// single comment.
		String answer = post("/mobile/workflow/turn", "RUN_ID=1&PRCS_ID=2&CONTENT=" + enc("越权转交"));
		assertTrue(answer.contains("该工作已由他人办理或已办结"));
		JSONObject run = server.store().find("workflow_runs", "run_id", 1);
		assertEquals(2, run.getInt("prcs_id"));
		assertEquals("2", run.getString("handler"));
		assertEquals(1, run.getJSONArray("comments").length());
	}
}
