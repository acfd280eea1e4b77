/*
 * Tests for the exit confirmation screen against a local OaServer with a signed-in session.
 * Confirming stops useronlientask and then PushServer, finishes with result 1 and logs the session
 * out on the server. An imserverconfig of 1 keeps PushServer running. Back is swallowed, and
 * cancel finishes with exit 0 and leaves the session alive.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {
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

	private static String stoppedService() {
		Application app = RuntimeEnvironment.getApplication();
		// Each call takes the next stopped-service intent from the application's queue, so
		// successive calls check the order; null means none are left.
		Intent stopped = shadowOf(app).getNextStoppedService();
		return stopped == null ? null : stopped.getComponent().getClassName();
	}

	@Test
	public void confirmingStopsTheServicesLogsOutAndTellsTheCaller() throws Exception {
		exitdialog screen = Robolectric.buildActivity(exitdialog.class).setup().get();
		screen.findViewById(R.id.exit_ok).performClick();

		assertEquals(useronlientask.class.getName(), stoppedService());
		assertEquals(PushServer.class.getName(), stoppedService());
		assertTrue(screen.isFinishing());
		// For a confirmed exit, both the result code and the "exit" extra are 1.
		assertEquals(1, shadowOf(screen).getResultCode());
		assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("exit", 0));
		// Logout runs in the background, so this polls for about five seconds, idling the main
		// looper, until the server no longer maps the session to a user.
		for (int i = 0; i < 100 && server.sessionUid(session) != null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertNull(server.sessionUid(session));
	}

	@Test
	public void pushKeepsRunningWhenTheAddressSettingSaysSo() {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putInt("imserverconfig", 1).commit();
		exitdialog screen = Robolectric.buildActivity(exitdialog.class).setup().get();
		screen.findViewById(R.id.exit_ok).performClick();

		assertEquals(useronlientask.class.getName(), stoppedService());
		// No second service stop follows useronlientask, so PushServer is left running.
		assertNull(stoppedService());
	}

	@Test
	public void cancelAndBackKeepTheSession() throws Exception {
		exitdialog screen = Robolectric.buildActivity(exitdialog.class).setup().get();
		// onKeyDown returns true for back, which consumes the key, and the screen does not close.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.exit_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("exit", -1));
		assertNull(stoppedService());
		// Gives any background logout time to reach the server before checking that the session
		// still exists.
		Thread.sleep(200);
		assertNotNull(server.sessionUid(session));
	}
}
