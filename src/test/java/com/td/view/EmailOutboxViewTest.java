/*
 * Exercises the sent-mail viewer, emailOutboxview, against a local OaServer with a signed-in user.
 * Each test opens a row of the server's outbox list with the extras the list screen passes,
 * attachment_id included, then drives the screen. The cases are reading and forwarding with the
 * attachment, replying through the popup, ignoring a swipe before the neighbours are known, and
 * deleting. The delete tests either hold the background task or run it inline, so the server state
 * can be checked at each step. One of them plants an unknown stored session to show that a failed
 * delete leaves the screen open.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailOutboxViewTest {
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

	/** Opens the outbox row with this subject as emailOutbox does. */
	private emailOutboxview open(String subject) throws Exception {
		JSONArray rows = MailPages.rows(server, "url_email_outbox", session);
		JSONObject row = MailPages.row(rows, subject);
		Intent intent = new Intent()
				.putExtra("q_id", row.getString("q_id"))
				.putExtra("position", MailPages.position(rows, subject))
				.putExtra("to_name", row.getString("to_name"))
				.putExtra("send_time", row.getString("send_time"))
				.putExtra("subject", row.getString("subject"))
				.putExtra("important_desc", row.getString("important_desc"))
				.putExtra("to_user_id", row.getString("to_user_id"))
				.putExtra("detail_url", new HttpRequest().getDetailAddress(server.baseUrl()) + row.getString("detail_url"))
				.putExtra("attachment_id", row.getString("attachment_id"));
		return Robolectric.buildActivity(emailOutboxview.class, intent).setup().get();
	}

	/**
	 * Looked up again after each action because the flipper may now show a different view.
	 */
	private static WebView web(emailOutboxview screen) {
		return (WebView) ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getCurrentView();
	}

	@Test
	public void readsASentMailAndForwardsItWithItsAttachment() throws Exception {
		emailOutboxview screen = open("月报已提交");
		WebView web = web(screen);
		String url = shadowOf(web).getLastLoadedUrl();
		// Sent mail 5 opens through the readsent page.
		assertEquals(server.baseUrl() + "/mobile/email/readsent/ID/5", url);
		String page = MailPages.body(server, url, session);
		assertTrue(page.contains("月报已提交"));
		assertTrue(page.contains("收件人：李四"));
		assertTrue(page.contains("report.txt"));
		screen.buildHead(MailPages.head(page));
		// This mail is row 0 of the outbox, so once the head is handled only the next-mail button
		// shows.
		MailPages.waitFor(() -> screen.findViewById(R.id.btn_next_title).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.btn_last_title).getVisibility());

		screen.findViewById(R.id.img_reply).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's linearlayout section is hidden for a sent mail.
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.linearlayout).getVisibility());
		popup.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// The forward item tags the started newemail with EmailOperateType 291, the same value the
		// inbox viewer's forward uses.
		assertEquals(291, started.getIntExtra("EmailOperateType", 0));
		newemail forward = Robolectric.buildActivity(newemail.class, started).setup().get();
		MailPages.send(forward);

		assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
		// The forward is stored under the prefixed subject, goes to user 3, and carries attachment
		// 3 from the original.
		JSONObject sent = server.store().find("email_bodies", "subject", "转发：月报已提交");
		assertEquals("3", sent.getString("to"));
		assertEquals("[3]", sent.getJSONArray("attachments").toString());
	}

	@Test
	public void replyWritesANewMailToTheRecipients() throws Exception {
		emailOutboxview screen = open("月报已提交");
		screen.findViewById(R.id.img_reply).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(newemail.class.getName(), started.getComponent().getClassName());
		// Reply opens newemail addressed to the original recipient and dismisses the popup.
		assertEquals("李四", started.getStringExtra("user_name"));
		assertFalse(popup.isShowing());
	}

	@Test
	public void aFastSwipeBeforeTheNeighboursAreKnownStaysOnTheMail() throws Exception {
		emailOutboxview screen = open("月报已提交");
		WebView web = web(screen);
		// A drag from x 100 to 400 within 20 ms. buildHead never ran, so the screen knows no
		// neighbour and must keep mail 5 loaded.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 300, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400, 300, 0));

		assertEquals(server.baseUrl() + "/mobile/email/readsent/ID/5", shadowOf(web(screen)).getLastLoadedUrl());
	}

	@Test
	public void deletesASentMailFromTheOutboxOnly() throws Exception {
		emailOutboxview screen = open("月报已提交");
		List<Runnable> held = new ArrayList<Runnable>();
		// Holds the delete task so the server can be checked before it runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.findViewById(R.id.img_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The task has not run yet, so both outbox rows remain.
		assertEquals(2, MailPages.rows(server, "url_email_outbox", session).length());
		held.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();

		assertTrue(screen.isFinishing());
		assertEquals(emailOutboxview.DELETE_RESULT_CODE, shadowOf(screen).getResultCode());
		// Position 0, this mail's index in the outbox list.
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("deletedPosition", -1));
		assertEquals(1, MailPages.rows(server, "url_email_outbox", session).length());
		// The recipient's inbox entry 8 still exists: deleting from the outbox leaves the
		// delivered copy.
		assertNotNull(server.store().find("email_inbox", "q_id", 8));
	}

	@Test
	public void aDeleteWithALostSessionLeavesTheMail() throws Exception {
		// Replaces the stored Psession in the login preferences with a value the server never
		// issued.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		emailOutboxview screen = open("月报已提交");
		// Runs background tasks inline, so the failed delete completes during the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		screen.findViewById(R.id.img_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// After the failed delete, the screen stays open and both rows remain on the server.
		assertFalse(screen.isFinishing());
		assertEquals(2, MailPages.rows(server, "url_email_outbox", session).length());
	}
}
