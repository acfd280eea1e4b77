/*
 * Exercises the official document screens against a local OaServer signed in as zhangsan, whose
 * uid is 2 in the stored records. The tests go through DocumentPages to open a screen from its
 * list row, fetch the page its WebView loaded, read the arguments of the page's Android.* calls,
 * and post its forms. The page's scripts do not run here, so each test plays both sides. It checks
 * the fetched HTML, calls the screen's JavaScript-facing methods by hand, and posts the form the
 * page would submit. Server state is then checked through store() and through the list urls, which
 * show a document moving from one list to another.
 */
package com.td.view;

import static com.td.view.DocumentPages.args;
import static com.td.view.DocumentPages.page;
import static com.td.view.DocumentPages.post;
import static com.td.view.DocumentPages.row;
import static com.td.view.DocumentPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.PageFetch;
import oaserver.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Handling an official document (documentview2 from the list to handle, documentview from the list
 * to sign for, both documentview_agent's screen): its page with the form, body, attachments, flow
 * and comments; a comment and turning it on; a hand signature on the form; signing for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewTest {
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

	private documentview2 openToHandle() throws Exception {
		return DocumentPages.open(server, documentview2.class, row(server, session, "url_document_todo", "18"), "todo");
	}

	private JSONObject document(int id) {
		// Reads the stored record straight from the server's store, matched by numeric id.
		return server.store().find("official_documents", "id", id);
	}

	@Test
	public void showsTheDocumentAndTurnsItOnWithAComment() throws Exception {
		documentview2 screen = openToHandle();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/document/view/id/18/todo", url);
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		// The screen registers itself under the name Android, the object that the page's Android.*
		// calls reach.
		assertSame(screen, shadowOf(web).getJavascriptInterface("Android"));
		// Tab labels come from the row's tabconfig, which DocumentPages.open passes on in the
		// intent.
		assertEquals("发文单", ((TextView) screen.findViewById(R.id.tabtext1)).getText().toString());
		assertEquals("意见", ((TextView) screen.findViewById(R.id.tabtext4)).getText().toString());

		String page = page(server, session, screen);
		assertTrue(page.contains("<h3>关于开展2024年度安全生产检查的通知</h3>"));
		assertTrue(page.contains("<input id=\"DOC_NO\" name=\"DOC_NO\" value=\"行政〔2024〕18号\">"));
		assertTrue(page.contains(">正文.aip</a> <button"));
		assertTrue(page.contains("第1步 拟稿（李四） 开始于：2024-10-08 09:30 结束于：2024-10-08 10:05"));
		assertTrue(page.contains("李四（第1步 2024-10-08 10:05）：请张经理核稿。"));
		assertTrue(page.contains(">安全检查表.docx</a>"));

		// buildHead receives the JSON string the page would pass once loaded; it sets the title
		// and the right button's label, here the turn label.
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		assertEquals("关于开展2024年度安全生产检查的通知", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("转交", ((TextView) screen.findViewById(R.id.btnRight)).getText().toString());
		// The right button posts nothing itself. It loads a javascript: url that asks the page to
		// run turn, so the test posts that form next.
		screen.findViewById(R.id.btnRight).performClick();
		assertEquals("javascript:M.page.run('turn')", shadowOf(web).getLastLoadedUrl());

		// the page posts its form to the turn path; the answer tells the screen and goes back
		String answer = post(server, session, "/mobile/document/turn", "DOC_ID", "18", "DEADLINE", "2024-10-25",
				"CONTENT", "已核稿，请领导签发。");
		// The answer carries script calls to showTips and backToList, which the test then makes on
		// the screen itself.
		assertTrue(answer.contains("Android.showTips(\"公文已转交给系统管理员\");"));
		assertTrue(answer.contains("Android.backToList();"));
		screen.showTips("公文已转交给系统管理员");
		ShadowLooper.idleMainLooper();
		// DocumentPages.toast reads the screen's own toast layout (toastinfo) when the toast has
		// one.
		assertEquals("公文已转交给系统管理员", DocumentPages.toast());
		screen.backToList();
		assertTrue(screen.isFinishing());

		JSONObject doc = document(18);
		// After the turn, the handler is uid 1 and the step id is 3. The deadline is saved into
		// the form data, and the comment is appended after the existing one at index 1.
		assertEquals("1", doc.getString("handler"));
		assertEquals(3, doc.getInt("prcs_id"));
		assertEquals("2024-10-25", doc.getJSONObject("data").getString("DEADLINE"));
		JSONObject comment = doc.getJSONArray("comments").getJSONObject(1);
		assertEquals("2", comment.getString("uid"));
		assertEquals("已核稿，请领导签发。", comment.getString("content"));
		// now among the documents handled, no longer to handle
		assertEquals("\"NODATA\"", new com.td.lib.HttpRequest().getDataList(server.baseUrl() + "/mobile/document/todo",
				session, "document", ""));
		assertEquals("18", row(server, session, "url_document_over", "18").getString("q_id"));
	}

	@Test
	public void theBodyTabShowsThePreviewPicture() throws Exception {
		documentview2 screen = openToHandle();
		// layout2 is the body tab. It hides the WebView and shows the download layout, whose
		// preview image arrives asynchronously, so the test waits for a drawable; layout1 brings
		// the WebView back.
		screen.findViewById(R.id.layout2).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.webView1).getVisibility());
		android.widget.ImageView preview = (android.widget.ImageView) screen.findViewById(R.id.imageView1);
		waitFor(() -> preview.getDrawable() != null);
		screen.findViewById(R.id.layout1).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.webView1).getVisibility());
	}

	@Test
	public void signsTheFormByHandAndShowsTheSignature() throws Exception {
		documentview2 screen = openToHandle();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// The four arguments come from the page's first Android.WriteSignature call, with HTML
		// entities decoded, and are passed on as the page would pass them.
		String[] sign = args(page(server, session, screen), "WriteSignature");
		screen.WriteSignature(sign[0], sign[1], sign[2], sign[3]);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(write_signature.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("sign", started.intent.getStringExtra("type"));
		assertEquals("CHECK_SIGN", started.intent.getStringExtra("item_id"));

		write_signature pad = Robolectric.buildActivity(write_signature.class, started.intent).setup().get();
		// The drawing view is the first child of the pad's layout; a down, a move and an up give
		// it one stroke before button1 is pressed.
		View tuya = ((ViewGroup) pad.findViewById(R.id.layout)).getChildAt(0);
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 120, 0));
		pad.findViewById(R.id.button1).performClick();
		waitFor(pad::isFinishing);
		// The pad's result is delivered back by hand. The screen then asks the page to load the
		// CHECK_SIGN image for document 18 and reloads the WebView exactly once.
		shadowOf(screen).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		assertEquals("javascript:Forms.loadImage('document','18','CHECK_SIGN')", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// The saved signature is stored under form_id document, with data_id 18 and the signer's
		// uid 2.
		JSONObject stored = server.store().findAll("form_signatures", "form_id", "document").get(0);
		assertEquals("18", stored.getString("data_id"));
		assertEquals("2", stored.getString("uid"));
		String page = PageFetch.body(server, server.baseUrl() + "/mobile/document/view/id/18/todo", session);
		// The refreshed page calls Android.ShowSignature with the download path of that file;
		// ShowSignature opens signatureview with the server address put in front of that path.
		String picture = args(page, "ShowSignature")[0];
		assertEquals(server.downloadPath(stored.getString("file_id")), picture);
		screen.ShowSignature(picture);
		Intent show = shadowOf(screen).getNextStartedActivity();
		assertEquals(signatureview.class.getName(), show.getComponent().getClassName());
		assertEquals(server.baseUrl() + picture, show.getStringExtra("picurl"));
	}

	@Test
	public void signsForADocumentSentToTheUser() throws Exception {
		JSONObject row = row(server, session, "url_document_agent", "17");
		assertEquals("市政府关于做好冬季供暖工作的通知", row.getString("subject"));
		assertEquals("系统管理员", row.getString("from_name"));
		assertEquals("0", row.getString("read_flag"));
		// Document 17 comes from the sign-for list (url_document_agent), unread, and opens in
		// documentview with ftype agent.
		documentview screen = DocumentPages.open(server, documentview.class, row, "agent");
		String page = page(server, session, screen);
		assertTrue(page.contains("<p class=\"info\">状态：已办结</p>"));
		// This page has no Android.Signature call; after buildHead the right button reads as the
		// sign-for label.
		assertFalse(page.contains("Android.Signature("));
		screen.buildHead(PageFetch.head(page));
		ShadowLooper.idleMainLooper();
		assertEquals("签收", ((TextView) screen.findViewById(R.id.btnRight)).getText().toString());

		// Posting to /mobile/document/sign marks the first receiver as signed and read. The
		// document then appears under url_document_alreadysign with a /sign detail url.
		String answer = post(server, session, "/mobile/document/sign", "DOC_ID", "17");
		assertTrue(answer.contains("Android.showTips(\"签收成功\");"));
		screen.backToList();
		assertTrue(screen.isFinishing());
		JSONObject receiver = document(17).getJSONArray("receivers").getJSONObject(0);
		assertEquals("1", receiver.getString("signed"));
		assertEquals("1", receiver.getString("read"));
		JSONObject signed = row(server, session, "url_document_alreadysign", "17");
		assertEquals("/mobile/document/view/id/17/sign", signed.getString("detail_url"));
		assertEquals("市政府关于做好冬季供暖工作的通知", signed.getString("doc_title"));

		// signing twice changes nothing
		assertTrue(post(server, session, "/mobile/document/sign", "DOC_ID", "17").contains("该公文无需您签收或已签收"));
	}

	@Test
	public void onlyTheHandlerMayTurnADocumentOn() throws Exception {
		// A second session as lisi, who drafted 18 but is not its handler. His turn is refused,
		// and the handler and the comment count stay unchanged.
		String lisi = SignIn.as(server, "lisi", "123456");
		String answer = post(server, lisi, "/mobile/document/turn", "DOC_ID", "18", "CONTENT", "越权");
		assertTrue(answer.contains("该公文已由他人办理或已办结"));
		assertEquals("2", document(18).getString("handler"));
		assertEquals(1, document(18).getJSONArray("comments").length());
		// lisi drafted it, so he may read its page, but not handle it
		String page = PageFetch.body(server, server.baseUrl() + "/mobile/document/view/id/18/todo", lisi);
		assertFalse(page.contains("<form id=\"docform\""));
		assertFalse(page.contains("Android.WriteSignature("));
	}

	@Test
	public void aLostSessionGetsNoDocument() throws Exception {
		documentview2 screen = openToHandle();
		// Logging out through the login_out_url path ends the session on the server, so both the
		// page and the list answer IsLost. The open screen is not finished by this.
		post(server, session, server.path("login_out_url"));
		assertEquals("IsLost", PageFetch.body(server, server.baseUrl() + "/mobile/document/view/id/18/todo", session));
		assertEquals("IsLost", new com.td.lib.HttpRequest().getDataList(server.baseUrl() + "/mobile/document/todo",
				session, "document", ""));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void readingADocumentMovesItToTheReadList() throws Exception {
		// At first there is exactly one unread document (15). Loading its page is what marks it
		// read, so page() is called even though its result is not used.
		String unread = new com.td.lib.HttpRequest().getDataList(server.baseUrl() + "/mobile/document/unread", session,
				"document", "");
		JSONArray rows = new JSONArray(unread);
		assertEquals(1, rows.length());
		assertEquals("/mobile/document/view/id/15/unread", rows.getJSONObject(0).getString("detail_url"));
		documentview2 screen = DocumentPages.open(server, documentview2.class, rows.getJSONObject(0), "unread");
		assertEquals("收文单", ((TextView) screen.findViewById(R.id.tabtext1)).getText().toString());
		page(server, session, screen);

		// After the read, the unread list answers NODATA, and 15 heads the read list with fresh_id
		// 4, ahead of 16.
		assertEquals("\"NODATA\"", new com.td.lib.HttpRequest().getDataList(server.baseUrl() + "/mobile/document/unread",
				session, "document", ""));
		JSONArray read = new JSONArray(new com.td.lib.HttpRequest().getDataList(
				server.baseUrl() + server.path("url_document_alreadyread"), session, "document", ""));
		assertEquals("15", read.getJSONObject(0).getString("q_id"));
		assertEquals("4", read.getJSONObject(0).getString("fresh_id"));
		assertEquals("16", read.getJSONObject(1).getString("q_id"));
		// getNum answers a count per list as a string: 0 unread, 1 to handle, 1 to sign for.
		JSONObject counts = new JSONObject(new com.td.lib.HttpRequest().putRequest(server.baseUrl() + "/mobile/document/getNum",
				session));
		assertEquals("0", counts.getString("unread"));
		assertEquals("1", counts.getString("todo"));
		assertEquals("1", counts.getString("agent"));
	}
}
