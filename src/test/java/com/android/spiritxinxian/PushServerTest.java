/*
 * Tests the two background services, PushServer and useronlientask, against a fresh OaServer
 * signed in as zhangsan. start registers a receiver on the application for four broadcast actions.
 * It records each broadcast as one string holding the action and the smsnum, msgdata and oadata
 * extras, with "null" for an absent extra. The push tests call poll directly and idle the main
 * looper so the broadcasts are delivered before heard is read. The online tests call report
 * directly and check the row it keeps on the server.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The two services the main grid starts after login: message push and online state. */
@RunWith(RobolectricTestRunner.class)
public class PushServerTest {
	private OaServer server;
	/**
	 * One entry per broadcast heard, for example "messagepush 2 null null" for a count of 2 with
	 * no other extras.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "messagepush", "pushmsg_list", "pushmsg_view", "pushoa" }) {
			filter.addAction(action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Missing extras come out as "null" through string concatenation, which the
				// expected strings match.
				heard.add(intent.getAction() + " " + intent.getStringExtra("smsnum") + " "
						+ intent.getStringExtra("msgdata") + " " + intent.getStringExtra("oadata"));
			}
		}, filter);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Stores an unread reminder for uid 2 with the given sms_type; the id comes from the store's
	 * next free id for reminders.
	 */
	private void addReminder(String type, String subject) throws Exception {
		server.store().add("reminders", new JSONObject().put("id", server.store().nextId("reminders"))
				.put("to_uid", 2).put("from_user", "王五").put("subject", subject).put("sms_type", type)
				.put("detail_url", "").put("send_time", "2024-05-06 12:00").put("read", 0));
	}

	@Test
	public void pushTellsTheMessageCountAndWhatIsNew() throws Exception {
		ServiceController<PushServer> push = Robolectric.buildService(PushServer.class).create().startCommand(0, 1);
		// zhangsan has two unread messages; the first round only tells the count
		waitFor(() -> heard.contains("messagepush 2 null null"));
		// The first round sends only the count broadcast and nothing else.
		assertEquals(1, heard.size());

		addReminder("message", "王五给您发来消息：好的");
		addReminder("notify", "请查看公告通知：停电通知");
		// Cleared so that only the broadcasts from the next poll are counted.
		heard.clear();
		// poll is called directly instead of waiting for the service's own timing; idling then
		// delivers the broadcasts it sent.
		push.get().poll();
		ShadowLooper.idleMainLooper();
		assertTrue(heard.toString(), heard.contains("messagepush 3 null null"));
		// The message reminder gives both pushmsg_list and pushmsg_view with msgdata n^message,
		// and the notify reminder gives pushoa with oadata n^notify.
		assertTrue(heard.contains("pushmsg_list null n^message null"));
		assertTrue(heard.contains("pushmsg_view null n^message null"));
		assertTrue(heard.contains("pushoa null null n^notify"));
		// Count, list, view and oa: exactly four broadcasts, with no duplicates.
		assertEquals(4, heard.size());
		push.destroy();
	}

	@Test
	public void aLostSessionPushesNothing() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		ServiceController<PushServer> push = Robolectric.buildService(PushServer.class).create().startCommand(0, 1);
		// With the server rejecting the session, neither the first round nor an explicit poll
		// broadcasts anything.
		push.get().poll();
		ShadowLooper.idleMainLooper();
		assertEquals(0, heard.size());
		push.destroy();
	}

	@Test
	public void theOnlineStateIsKeptWhileTheServiceRuns() throws Exception {
		ServiceController<useronlientask> online = Robolectric.buildService(useronlientask.class).create()
				.startCommand(0, 1);
		// The service reports on its own after it starts; the row for uid 2 appears once it has.
		waitFor(() -> server.store().find("online", "uid", "2") != null);
		JSONObject state = server.store().find("online", "uid", "2");
		assertEquals("OK", online.get().report());
		// At least two reports: the one the service sent itself and the direct report call above.
		assertTrue(state.getInt("reports") >= 2);
		assertTrue(state.getLong("last_seen") >= state.getLong("since"));
		online.destroy();

		// Switches to a lost session for uid 3, so a row for 3 would show the rejected report was
		// stored anyway.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").putString("UID", "3").commit();
		ServiceController<useronlientask> lost = Robolectric.buildService(useronlientask.class).create()
				.startCommand(0, 1);
		// report returns the server's answer as is: IsLost here, and no online row is made.
		assertEquals("IsLost", lost.get().report());
		assertEquals(null, server.store().find("online", "uid", "3"));
		lost.destroy();
	}
}
