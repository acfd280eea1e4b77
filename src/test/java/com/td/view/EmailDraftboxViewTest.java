/*
 * Exercises the draft viewer, emailDraftboxview, against a local OaServer with a signed-in user.
 * open() reads the draftbox rows from the server and turns one into the extras the screen expects,
 * so position and detail_url match the server's own data. The tests cover three cases: reading a
 * draft and sending it through newemail, offering a download whose url alone names the file, and
 * deleting a draft. In the delete test the list length is checked both before and after the
 * background task runs.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailDraftboxViewTest {
	private OaServer server;
	/**
	 * Session id returned by sign-in, used to fetch list rows and page bodies as the app would.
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

	/** Opens the draft with this subject as emailDraftbox does. */
	private emailDraftboxview open(String subject) throws Exception {
		// Rows as the server lists them for this session; position is the subject's index among
		// them, which the delete test expects back as deletedPosition.
		JSONArray rows = MailPages.rows(server, "url_email_draftbox", session);
		JSONObject row = MailPages.row(rows, subject);
		Intent intent = new Intent()
				.putExtra("q_id", row.getString("q_id"))
				.putExtra("position", MailPages.position(rows, subject))
				.putExtra("to_name", row.getString("to_name"))
				.putExtra("send_time", row.getString("send_time"))
				.putExtra("subject", row.getString("subject"))
				.putExtra("important_desc", row.getString("important_desc"))
				.putExtra("to_user_id", row.getString("to_user_id"))
				.putExtra("detail_url", new HttpRequest().getDetailAddress(server.baseUrl()) + row.getString("detail_url"));
		// setup() takes the activity through create, start and resume, so the WebView has already
		// been given the draft's url.
		return Robolectric.buildActivity(emailDraftboxview.class, intent).setup().get();
	}

	@Test
	public void readsADraftThenEditsAndSendsIt() throws Exception {
		emailDraftboxview screen = open("请假申请");
		WebView web = (WebView) ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getCurrentView();
		String url = shadowOf(web).getLastLoadedUrl();
		// Draft 6 is shown through the readsent page, the same page sent mail uses.
		assertEquals(server.baseUrl() + "/mobile/email/readsent/ID/6", url);
		// Robolectric's WebView only records the url, so the page body is fetched from the server
		// with the session here.
		String page = MailPages.body(server, url, session);
		assertTrue(page.contains("请假申请"));
		assertTrue(page.contains("收件人：李四"));
		assertTrue(page.contains("草稿"));
		// Hands the page head to the screen in place of the page script; the neighbour buttons
		// change later, hence waitFor.
		screen.buildHead(MailPages.head(page));
		MailPages.waitFor(() -> screen.findViewById(R.id.btn_last_title).getVisibility() == View.VISIBLE);
		// The draft is the second of two rows, so only the previous-mail button shows.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_next_title).getVisibility());

		screen.findViewById(R.id.img_reply).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(newemail.class.getName(), started.getComponent().getClassName());
		newemail edit = Robolectric.buildActivity(newemail.class, started).setup().get();
		assertEquals("李四", ((Button) ((LinearLayout) edit.findViewById(R.id.linearLayout1)).getChildAt(0)).getText().toString());
		((EditText) edit.findViewById(R.id.editSubject)).setText("请假申请");
		((EditText) edit.findViewById(R.id.editContent)).setText("因家中有事，申请下周三请假一天，请批准。");
		MailPages.send(edit);

		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		JSONObject sent = null;
		// The draft and the newly sent mail share a subject; the entry whose draft flag is 0 is
		// the sent one.
		for (JSONObject body : server.store().findAll("email_bodies", "subject", "请假申请")) {
			if ("0".equals(body.getString("draft"))) {
				sent = body;
			}
		}
		// The recipient user 3 carried over from the draft, and the delivered inbox copy belongs
		// to that same uid.
		assertEquals("3", sent.getString("to"));
		assertEquals("因家中有事，申请下周三请假一天，请批准。", sent.getString("content"));
		assertEquals("3", server.store().findAll("email_inbox", "body_id", sent.getString("id")).get(0).getString("uid"));
	}

	/** A download without a Content-Disposition header is offered under the name in its url. */
	@Test
	public void offersADownloadThatNamesNoFile() throws Exception {
		emailDraftboxview screen = open("请假申请");
		WebView web = (WebView) ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getCurrentView();
		String url = server.baseUrl() + "/files/report.txt";
		// Arguments are url, user agent, content disposition, mime type and length. The null
		// disposition leaves the last url segment, report.txt, as the offered name.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", null, "text/plain", 5);
		// Item 0 of the choice dialog starts the download screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), started.getComponent().getClassName());
		assertEquals("report.txt", started.getStringExtra("filename"));
	}

	@Test
	public void deletesADraft() throws Exception {
		emailDraftboxview screen = open("请假申请");
		List<Runnable> held = new ArrayList<Runnable>();
		// Delete work is queued in held instead of running, so the state between confirming and
		// the server delete can be checked.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		screen.findViewById(R.id.img_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With the task still held, the server lists both drafts.
		assertEquals(2, MailPages.rows(server, "url_email_draftbox", session).length());
		// Running the task performs the delete, and idling delivers its result so the screen can
		// finish.
		held.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();

		assertTrue(screen.isFinishing());
		assertEquals(emailDraftboxview.DELETE_RESULT_CODE, shadowOf(screen).getResultCode());
		// Position 1, the draft's index passed in by open(), tells the list which row to drop.
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("deletedPosition", -1));
		// The body of draft 6 is removed from the store, not just hidden from the list.
		assertEquals(null, server.store().find("email_bodies", "id", 6));
		assertEquals(1, MailPages.rows(server, "url_email_draftbox", session).length());
	}
}
