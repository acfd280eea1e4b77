/*
 * Checks signing and refusing a meeting notice against a server that is started and signed in
 * before each test. A test opens the notice screen without waiting for any load, reveals the
 * action panel by calling Operation, taps sign or refuse, and then waits for the toast that ends
 * the request. Each test then checks the toast, whether the screen finished, and the
 * meeting_handling records stored for meeting 2.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 2: a meeting notice signed (sign_url) or refused with a reason (refuse_url) from its page. */
@RunWith(RobolectricTestRunner.class)
public class MeetingViewTest {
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
	 * Polls up to 200 times at 30 ms, about 6 seconds, idling the main looper so that posted
	 * results are delivered. It fails if the condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A notice to handle ("id" 1: sign, entrust, refuse) of meeting 2. */
	private static meetingview open() {
		Intent intent = new Intent().putExtra("id", "1").putExtra("meeting_id", "2")
				.putExtra("detail_url", "/mobile/meeting/detail?q_id=2");
		return Robolectric.buildActivity(meetingview.class, intent).setup().get();
	}

	/**
	 * These are the handling records of meeting 2, the meeting that open() passes. Their count
	 * shows whether an action was stored once, or not at all.
	 */
	private List<JSONObject> handling() {
		return server.store().findAll("meeting_handling", "meeting_id", "2");
	}

	/** Refuses through the reason dialog and waits for the answer. */
	private static void refuse(meetingview screen, String reason) throws Exception {
		// The refuse button is reached only after Operation shows the action panel. The view
		// argument is not used by this call path, so null is passed.
		screen.Operation(null);
		screen.findViewById(R.id.rufuse_chat).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("请填写拒签理由", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((TextView) dialog.findViewById(R.id.content_idea)).setText(reason);
		dialog.findViewById(R.id.ensure).performClick();
		// Any toast ends the wait. That covers both the server's answer and the local prompt for
		// an empty reason, so the caller must check which text it got.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void signingIsStored() throws Exception {
		meetingview screen = open();
		screen.Operation(null);
		TextView sign = screen.findViewById(R.id.textView1);
		assertEquals("签收", sign.getText().toString());
		screen.findViewById(R.id.group_chat).performClick();
		// The latest toast starts out null here, so the wait lasts until signing produces its
		// first toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("签收成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, handling().size());
		assertEquals("sign", handling().get(0).getString("action"));
		// The stored uid "2" is the signed-in user's. optString is used so that a missing uid
		// yields an empty string and a failed comparison, not an exception.
		assertEquals("2", handling().get(0).optString("uid"));
	}

	@Test
	public void refusingWithAReasonIsStored() throws Exception {
		meetingview screen = open();
		refuse(screen, "当天出差，无法参会");

		assertEquals("已拒签", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(1, handling().size());
		assertEquals("refuse", handling().get(0).getString("action"));
		assertEquals("当天出差，无法参会", handling().get(0).getString("opinion"));
	}

	@Test
	public void aRefusalWithoutReasonIsRefused() throws Exception {
		meetingview screen = open();
		refuse(screen, "");

		// With an empty reason, the prompt repeats the dialog's title. Nothing is sent, and the
		// screen stays open.
		assertEquals("请填写拒签理由", ShadowToast.getTextOfLatestToast());
		assertEquals(false, screen.isFinishing());
		assertEquals(0, handling().size());
	}
}
