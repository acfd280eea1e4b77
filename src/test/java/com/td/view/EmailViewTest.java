/*
 * Exercises the inbox viewer, emailview, against a local OaServer with a signed-in user whose
 * inbox rows are read once in start(). open() builds the extras a list row would give, and load()
 * stands in for the WebView. It fetches the page body, fires the client's page events and hands
 * the page head to buildHead, after which the screen learns its neighbours. The tests cover
 * reading a mail and opening its attachment, stepping to the next mail and reporting read
 * positions, replying and forwarding, and a row whose whitelist hides the reply section. Deletion
 * is tested with both a valid and an unknown session.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.td.lib.HttpRequest;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailViewTest {
	private OaServer server;
	private String session;
	/**
	 * Snapshot of the inbox taken before any mail is opened; open() takes rows and positions from
	 * it, so later server changes do not shift them.
	 */
	private JSONArray rows;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
		rows = MailPages.rows(server, "url_email", session);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens the inbox row with this subject as emaillist does (the server's version takes the row's whitelist). */
	private emailview open(String subject) throws Exception {
		JSONObject row = MailPages.row(rows, subject);
		Intent intent = new Intent()
				.putExtra("q_id", row.getString("q_id"))
				.putExtra("position", MailPages.position(rows, subject))
				.putExtra("from_name", row.getString("from_name"))
				.putExtra("send_time", row.getString("send_time"))
				.putExtra("subject", row.getString("subject"))
				.putExtra("important_desc", row.getString("important_desc"))
				.putExtra("from_user_id", row.getString("from_user_id"))
				.putExtra("detail_url", new HttpRequest().getDetailAddress(server.baseUrl()) + row.getString("detail_url"))
				.putExtra("isCanReply", row.getString("whitelist"))
				.putExtra("attachment_id", row.getString("attachment_id"));
		return Robolectric.buildActivity(emailview.class, intent).setup().get();
	}

	private static WebView web(emailview screen) {
		return (WebView) ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getCurrentView();
	}

	/** The page loads: it hands its head to the screen, which then asks for the neighbours. */
	private String load(emailview screen) throws Exception {
		WebView web = web(screen);
		String url = shadowOf(web).getLastLoadedUrl();
		String page = MailPages.body(server, url, session);
		// Robolectric's WebView fires no page events of its own, so the client gets them here in
		// the order a real load would give.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		screen.buildHead(MailPages.head(page));
		// Runs the work buildHead posted to the main looper before the caller checks the buttons.
		ShadowLooper.idleMainLooper();
		return page;
	}

	/** The reply / forward box that the reply icon opens. */
	private static View popup(emailview screen) {
		screen.findViewById(R.id.img_reply).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Fails early if the reply icon did not show the box.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void readsAMailAndOpensItsAttachment() throws Exception {
		emailview screen = open("本周工作安排");
		WebView web = web(screen);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/email/read/ID/4", url);
		// The session reaches the WebView as the GOASESSID cookie for the mail url.
		assertEquals("GOASESSID=" + session, CookieManager.getInstance().getCookie(url));
		// The screen itself is registered as the page's Android JavaScript object.
		assertSame(screen, shadowOf(web).getJavascriptInterface("Android"));

		String page = load(screen);
		MailPages.waitFor(() -> screen.findViewById(R.id.btn_next_title).getVisibility() == View.VISIBLE);
		assertTrue(page.contains("本周工作安排"));
		assertTrue(page.contains("发件人：李四"));
		assertTrue(page.contains("收件人：张三"));
		assertTrue(page.contains("抄送：王五"));
		assertTrue(page.contains("本周工作安排见附件会议纪要"));
		// Opening the mail marks inbox entry 4 as read on the server.
		assertEquals("1", server.store().find("email_inbox", "q_id", 4).getString("read_flag"));
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
		assertEquals("邮件详情", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
		// Mail 4 is row 1 of the inbox, so both neighbour buttons show.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_last_title).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_next_title).getVisibility());

		// Clicks the attachment link in the page; item 0 of the dialog that follows starts the
		// download, which MailPages.download completes.
		String link = MailPages.click(web, server, session, MailPages.find(page, "href=\"([^\"]+)\">会议纪要.txt<"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		MailPages.download(screen, link);
		// Once the download is done, the screen opens the file with ACTION_VIEW and the text/plain
		// type.
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("text/plain", opened.getType());
		assertEquals("会议纪要：本周工作安排已确定。\n",
				new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void goesToTheNextMailAndTellsTheListWhatWasRead() throws Exception {
		emailview screen = open("本周工作安排");
		load(screen);
		MailPages.waitFor(() -> screen.findViewById(R.id.btn_next_title).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.btn_next_title).performClick();

		// Next loads mail 3, the following row.
		assertEquals(server.baseUrl() + "/mobile/email/read/ID/3", shadowOf(web(screen)).getLastLoadedUrl());
		String page = load(screen);
		assertTrue(page.contains("系统维护通知"));
		// Mail 3 is the last inbox row, so the next button hides while previous stays.
		MailPages.waitFor(() -> screen.findViewById(R.id.btn_next_title).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_last_title).getVisibility());

		screen.findViewById(R.id.btnLeft).performClick();
		// The left button only asks the page to run its back step, so backToList is called
		// directly in the page's place.
		assertEquals("javascript:M.page.run('back')", shadowOf(web(screen)).getLastLoadedUrl());
		screen.backToList();
		assertTrue(screen.isFinishing());
		assertEquals(emailview.ISREAD_RESULT_CODE, shadowOf(screen).getResultCode());
		// Both viewed rows, positions 1 and 2, are reported so the list can mark them read.
		assertEquals(List.of(1, 2), shadowOf(screen).getResultIntent().getIntegerArrayListExtra("readPositionList"));
	}

	@Test
	public void aFastSwipeBeforeTheNeighboursAreKnownStaysOnTheMail() throws Exception {
		emailview screen = open("本周工作安排");
		WebView web = web(screen);
		// A leftward drag from x 400 to 100 in 20 ms. load() has not run, so no neighbour is known
		// and mail 4 stays loaded.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));

		assertEquals(server.baseUrl() + "/mobile/email/read/ID/4", shadowOf(web(screen)).getLastLoadedUrl());
	}

	@Test
	public void repliesThroughNewemailAndShowsTheMailAnswered() throws Exception {
		emailview screen = open("本周工作安排");
		load(screen);
		View box = popup(screen);
		// The reply section shows because this row's whitelist allows replies.
		assertEquals(View.VISIBLE, box.findViewById(R.id.linearlayout).getVisibility());
		box.findViewById(R.id.item_popupwindows_camera).performClick();

		// Reply is started for a result, unlike forward, so the screen can react once newemail
		// closes.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(newemail.class.getName(), started.intent.getComponent().getClassName());
		newemail reply = Robolectric.buildActivity(newemail.class, started.intent).setup().get();
		assertEquals("回复:本周工作安排", ((EditText) reply.findViewById(R.id.editSubject)).getText().toString());
		assertEquals("李四", ((Button) ((LinearLayout) reply.findViewById(R.id.linearLayout1)).getChildAt(0)).getText().toString());
		// The reply screen shows the original mail below, loaded from its read url.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.old_ll).getVisibility());
		assertEquals(server.baseUrl() + "/mobile/email/read/ID/4",
				shadowOf((WebView) reply.findViewById(R.id.old_web)).getLastLoadedUrl());
		((EditText) reply.findViewById(R.id.editContent)).setText("收到，按安排执行。");
		MailPages.send(reply);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

		JSONObject sent = server.store().find("email_bodies", "subject", "回复:本周工作安排");
		// Sent from the reader, user 2, to the original sender, user 3.
		assertEquals("2", sent.getString("from"));
		assertEquals("3", sent.getString("to"));
		assertEquals("收到，按安排执行。", sent.getString("content"));
		assertNotNull(inboxCopy(sent, "3"));
		// The original inbox entry is flagged as replied.
		assertEquals("1", server.store().find("email_inbox", "q_id", 4).getString("replied"));

		// Passing newemail's result back makes the screen reload mail 4, whose page now shows it
		// answered.
		shadowOf(screen).receiveResult(started.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		String url = shadowOf(web(screen)).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/mobile/email/read/ID/4", url);
		assertTrue(MailPages.body(server, url, session).contains("已回复"));
	}

	@Test
	public void forwardsTheMailWithItsAttachment() throws Exception {
		emailview screen = open("本周工作安排");
		load(screen);
		popup(screen).findViewById(R.id.item_popupwindows_Photo).performClick();

		Intent started = shadowOf(screen).getNextStartedActivity();
		// Forward is started without a result and tagged with EmailOperateType 291.
		assertEquals(291, started.getIntExtra("EmailOperateType", 0));
		newemail forward = Robolectric.buildActivity(newemail.class, started).setup().get();
		assertEquals("转发：本周工作安排", ((EditText) forward.findViewById(R.id.editSubject)).getText().toString());
		MailPages.send(forward);
		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());

		JSONObject sent = server.store().find("email_bodies", "subject", "转发：本周工作安排");
		// The forward carries the original's attachment 1 and reaches user 3's inbox.
		assertEquals("[1]", sent.getJSONArray("attachments").toString());
		assertNotNull(inboxCopy(sent, "3"));
	}

	@Test
	public void aSenderWhoTakesNoMailFromTheReaderGetsNoReply() throws Exception {
		emailview screen = open("系统维护通知");
		load(screen);
		View box = popup(screen);

		// This row's whitelist hides the reply section, while forward stays available.
		assertEquals(View.GONE, box.findViewById(R.id.linearlayout).getVisibility());
		assertEquals(View.VISIBLE, box.findViewById(R.id.item_popupwindows_Photo).getVisibility());
	}

	@Test
	public void deletesTheMailAndTellsTheList() throws Exception {
		emailview screen = open("本周工作安排");
		screen.findViewById(R.id.img_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete task runs in the background, so the test polls until the screen finishes.
		MailPages.waitFor(screen::isFinishing);

		assertEquals(screen.getString(R.string.delete_email_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(emailview.DELETE_RESULT_CODE, shadowOf(screen).getResultCode());
		// Position 1 of the inbox, as passed in by open().
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("deletedPosition", -1));
		// Only entry 4 is removed; entry 5 stays, and two rows remain listed.
		assertEquals(null, server.store().find("email_inbox", "q_id", 4));
		assertNotNull(server.store().find("email_inbox", "q_id", 5));
		assertEquals(2, MailPages.rows(server, "url_email", session).length());
	}

	@Test
	public void aDeleteWithALostSessionFailsAndStays() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		emailview screen = open("本周工作安排");
		screen.findViewById(R.id.img_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A toast appears on success and on failure alike, so the test waits for any toast and
		// then checks its text.
		MailPages.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(screen.getString(R.string.delete_eamil_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertNotNull(server.store().find("email_inbox", "q_id", 4));
	}

	/**
	 * Finds the inbox copy of a stored mail body delivered to one user, or null when that user has
	 * none.
	 */
	private JSONObject inboxCopy(JSONObject body, String uid) throws Exception {
		for (JSONObject copy : server.store().findAll("email_inbox", "body_id", body.getString("id"))) {
			if (copy.getString("uid").equals(uid)) {
				return copy;
			}
		}
		return null;
	}
}
