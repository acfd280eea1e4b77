/*
 * Drives the new-meeting screen (NewMettingActivity) against a fresh OaServer signed in as
 * zhangsan. chooseType opens MettingClassifyActivity from classifyLayout, waits for its list,
 * checks the row's name and count, clicks it and returns the result to the screen. send presses
 * the send button and waits for a new toast, because the screen reports every outcome that way.
 * The tests cover a full creation, the order of the local checks and a lost session.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

/** A new meeting with its type chosen in MettingClassifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewMettingActivityTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times at 50 ms, idling the main looper between checks; fails if done is
	 * still false at the end.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Chooses the type at position in MettingClassifyActivity and hands the choice back. */
	private static void chooseType(NewMettingActivity screen, int position, String name, String count) throws Exception {
		screen.findViewById(R.id.classifyLayout).performClick();
		// The classify screen is expected to be the next activity started by the click on
		// classifyLayout.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MettingClassifyActivity.class.getName(), next.getComponent().getClassName());
		MettingClassifyActivity types = Robolectric.buildActivity(MettingClassifyActivity.class, next).setup().get();
		// The list is read only after the loading layout is hidden.
		waitFor(() -> types.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		ListView list = (ListView) types.findViewById(R.id.classifyList);
		// The server is expected to offer five meeting types.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, text(row, R.id.tv1));
		// num1 holds the type's meeting count in parentheses; it goes from (1) to (2) once a
		// meeting of that type is created.
		assertEquals(count, text(row, R.id.num1));
		// The position doubles as the row id for the click.
		list.performItemClick(row, position, position);
		// Picking a row makes the classify screen finish at once; its result code and intent are
		// then handed back to the new-meeting screen.
		assertTrue(types.isFinishing());
		shadowOf(screen).receiveResult(next, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
	}

	private static void send(NewMettingActivity screen) throws Exception {
		// Compared by reference, so any new toast object counts as a change, even one with the
		// same text. When no toast has been shown yet, before is null and the first toast counts.
		CharSequence before = ShadowToast.getTextOfLatestToast();
		screen.findViewById(R.id.sendButton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != before);
	}

	@Test
	public void startsAMeetingOfTheChosenType() throws Exception {
		NewMettingActivity screen = Robolectric.buildActivity(NewMettingActivity.class).setup().get();
		type(screen, R.id.nameEdit, "季度总结会");
		type(screen, R.id.topicEdit, "第三季度工作总结");
		type(screen, R.id.startEdit, "2026-09-30 14:00");
		type(screen, R.id.endEdit, "2026-09-30 17:00");
		type(screen, R.id.addressEdit, "三楼第一会议室");
		type(screen, R.id.descEdit, "各部门汇报本季度工作。");
		// Position 1 is expected to be 专题会议, with one meeting of that type already stored.
		chooseType(screen, 1, "专题会议", "(1)");
		assertEquals("专题会议", text(screen.getWindow().getDecorView(), R.id.classifyText));
		send(screen);

		assertEquals("会议已发起", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		JSONObject meeting = server.store().find("meetings", "name", "季度总结会");
		// The type at position 1 is expected to be stored as class_id 2.
		assertEquals(2, meeting.getInt("class_id"));
		assertEquals("第三季度工作总结", meeting.getString("topic"));
		assertEquals("2026-09-30 14:00", meeting.getString("start_time"));
		assertEquals("三楼第一会议室", meeting.getString("meeting_address"));
		// The creator is expected as uid 2, the signed-in user.
		assertEquals("2", meeting.getString("creator"));

		// A second screen opens the type list again to show that the count for this type rose to
		// (2).
		chooseType(Robolectric.buildActivity(NewMettingActivity.class).setup().get(), 1, "专题会议", "(2)");
	}

	@Test
	public void aMeetingNeedsANameAndAType() throws Exception {
		NewMettingActivity screen = Robolectric.buildActivity(NewMettingActivity.class).setup().get();
		screen.findViewById(R.id.sendButton).performClick();
		// These checks run during the click with no wait, name first: with neither field set, only
		// the name message is shown.
		assertEquals("请输入会议名称", ShadowToast.getTextOfLatestToast());

		type(screen, R.id.nameEdit, "季度总结会");
		screen.findViewById(R.id.sendButton).performClick();
		assertEquals("请选择会议类型", ShadowToast.getTextOfLatestToast());
		// Both refusals leave the meetings count at the value the test expects before any
		// creation.
		assertEquals(3, server.store().list("meetings").length());
	}

	@Test
	public void aLostSessionStartsNoMeeting() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		NewMettingActivity screen = Robolectric.buildActivity(NewMettingActivity.class).setup().get();
		type(screen, R.id.nameEdit, "季度总结会");
		screen.findViewById(R.id.classifyLayout).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		MettingClassifyActivity types = Robolectric.buildActivity(MettingClassifyActivity.class, next).setup().get();
		// With the session lost, the type list closes itself and shows the login toast.
		waitFor(() -> types.isFinishing());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());

		// a type chosen before the session was lost
		shadowOf(screen).receiveResult(next, Activity.RESULT_OK,
				new Intent().putExtra("class_id", "1").putExtra("class_name", "工作例会"));
		// Clearing the toasts gives send a null starting value. Otherwise, if the next toast's
		// text were the same String instance as this one, send's reference comparison would never
		// see a change.
		ShadowToast.reset();
		send(screen);
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		// The refused send keeps the screen open and stores no meeting.
		assertTrue(!screen.isFinishing());
		assertEquals(3, server.store().list("meetings").length());
	}
}
