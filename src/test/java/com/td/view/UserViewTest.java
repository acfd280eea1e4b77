/*
 * Drives the colleague profile screen (userview) against a test server that is signed into before
 * each test. The screen fills linearLayout1 with label and value rows from a background request.
 * The tests therefore wait with waitFor, which sleeps and drains the main looper until a condition
 * holds or about five seconds pass. rows flattens the rows into "label value" strings so one
 * assertion can compare the whole profile. The cases are another user's profile with its mail and
 * message buttons, the user's own profile, a stored session the server rejects, and a stopped
 * server.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.newemail;
import com.android.spiritxinxian.sendmessage;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A colleague's profile (userview) as 张三: its fields, writing a mail and sending a message to them. */
@RunWith(RobolectricTestRunner.class)
public class UserViewTest {
	/**
	 * One server per test, started in start and stopped in stop.
	 */
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// The returned session is not kept here; the lost-session test shows the screen reads its
		// session from the login preferences.
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * At most 100 rounds of 50 ms, about five seconds; sleeping lets the background request run
	 * and idling delivers what it posted, and the final assertion fails the test if the condition
	 * never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static userview open(Intent intent) throws InterruptedException {
		userview screen = Robolectric.buildActivity(userview.class, intent).setup().get();
		// The screen counts as loaded once the rows layout has at least one child.
		waitFor(() -> ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount() > 0);
		return screen;
	}

	private static Intent lisi() {
		// Profile of user 3; q_id and user_uid both carry the same id.
		return new Intent().putExtra("q_id", "3").putExtra("user_uid", "3").putExtra("user_name", "李四");
	}

	/** Each row as "label value". */
	private static List<String> rows(userview screen) {
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.linearLayout1);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Only LinearLayout children count as rows and other children are skipped; in each row
			// child 0 holds the label and child 1 the value.
			if (rows.getChildAt(i) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) rows.getChildAt(i);
				lines.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
			}
		}
		return lines;
	}

	@Test
	public void showsTheProfileAndWritesAMailOrAMessage() throws Exception {
		// The signature is set in the server's store before the screen opens, so the last row
		// shows it.
		server.store().user("3").put("signature", "今天也要加油");
		userview screen = open(lisi());
		assertEquals("[姓名 李四, 性别 男, 部门： 技术部, 角色 职员, 手机 13800000003, 工作电话 0571-80000003, "
				+ "电子邮件 lisi@example.com, 个性签名 今天也要加油]", rows(screen).toString());
		assertEquals(View.GONE, screen.findViewById(R.id.delete_button).getVisibility());

		screen.findViewById(R.id.email_button).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(newemail.class.getName(), mail.getComponent().getClassName());
		// The mail writer built from the started intent shows the recipient as the first button of
		// its recipient layout; the message sender below is checked the same way.
		newemail writer = Robolectric.buildActivity(newemail.class, mail).setup().get();
		assertEquals("李四", ((Button) ((LinearLayout) writer.findViewById(R.id.linearLayout1)).getChildAt(0)).getText().toString());

		screen.findViewById(R.id.message_button).performClick();
		Intent message = shadowOf(screen).getNextStartedActivity();
		assertEquals(sendmessage.class.getName(), message.getComponent().getClassName());
		sendmessage sender = Robolectric.buildActivity(sendmessage.class, message).setup().get();
		assertEquals("李四", ((Button) ((LinearLayout) sender.findViewById(R.id.linearLayout1)).getChildAt(0)).getText().toString());
		((EditText) sender.findViewById(R.id.editContent)).setText("周报收到了");
		sender.findViewById(R.id.btnSend).performClick();
		// Sending happens in the background, so the test waits for the sender to finish before
		// looking in the store for a message from uid 2, the signed-in user, to uid 3.
		waitFor(sender::isFinishing);
		JSONObject sent = server.store().find("chat_messages", "content", "周报收到了");
		assertEquals("2", sent.getString("from_uid"));
		assertEquals("3", sent.getString("to_uid"));
	}

	@Test
	public void onTheUsersOwnProfileThereIsNothingToSend() throws Exception {
		// isMyInfo with the user's own uid and name.
		Intent mine = new Intent().putExtra("isMyInfo", true).putExtra("user_uid", "2").putExtra("user_name", "张三");
		userview screen = open(mine);
		assertTrue(rows(screen).contains("姓名 张三"));
		assertEquals(View.GONE, screen.findViewById(R.id.email_button).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.message_button).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.delete_button).getVisibility());
	}

	@Test
	public void withALostSessionShowsNoProfile() throws Exception {
		// Overwrites the stored session with one the server does not know, so the profile request
		// fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		userview screen = Robolectric.buildActivity(userview.class, lisi()).setup().get();
		// A fixed wait of about half a second is used instead of waitFor, because the expected
		// state, no rows, already holds before the request ends and so cannot signal that it has
		// ended.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount());
	}

	@Test
	public void anUnreachableServerShowsNoProfile() throws Exception {
		server.stop();
		// With the server stopped and AsyncTask work run inline, the failing request completes
		// during setup, so a single idle is enough before checking for no rows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		userview screen = Robolectric.buildActivity(userview.class, lisi()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildCount());
	}
}
