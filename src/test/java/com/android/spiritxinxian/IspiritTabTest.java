/*
 * Starts a local OaServer and signs in before each test. The tab test clicks each tab button and
 * checks the TabHost's current tag. The count test starts PushServer, waits for its broadcast to
 * show the unread count on the message tab, then sends a zero count itself. The logout test goes
 * through the options menu.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main tabs (ispirittab) as far as they run here: the tab content activities don't start under
 * Robolectric (LocalActivityManager), so the tab screens have their own tests; this one switches the tabs,
 * shows the message count that the push service broadcasts and logs out back to login.
 */
@RunWith(RobolectricTestRunner.class)
public class IspiritTabTest {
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

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 200 polls of 25 ms each, about five seconds, idling the main looper every time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void theTabsSwitch() {
		ispirittab screen = Robolectric.buildActivity(ispirittab.class).setup().get();
		TabHost tabs = (TabHost) screen.findViewById(R.id.tabhost);
		// The OA tab is current when the screen opens.
		assertEquals("oa", tabs.getCurrentTabTag());
		// Each pair holds the expected tab tag and the id name of the button that selects it; the
		// last pair returns to the starting tab.
		String[][] buttons = { { "message", "tabMessage" }, { "sms", "tabsms" }, { "more", "tabMore" }, { "oa", "tabOA" } };
		for (String[] button : buttons) {
			// Button ids are looked up by name at run time through getIdentifier.
			screen.findViewById(screen.getResources().getIdentifier(button[1], "id", screen.getPackageName())).performClick();
			assertEquals(button[0], tabs.getCurrentTabTag());
		}
	}

	@Test
	public void theMessageTabShowsTheCountThePushServiceTells() throws Exception {
		ispirittab screen = Robolectric.buildActivity(ispirittab.class).setup().get();
		TextView count = (TextView) screen.findViewById(R.id.MessagePush);
		// startCommand(0, 1) passes flags 0 and start id 1 to the service's onStartCommand.
		ServiceController<PushServer> push = Robolectric.buildService(PushServer.class).create().startCommand(0, 1);
		// zhangsan has two unread messages
		waitFor(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("2", count.getText().toString());

		// A "messagepush" broadcast carrying smsnum "0" hides the badge.
		screen.sendBroadcast(new Intent("messagepush").putExtra("smsnum", "0"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, count.getVisibility());
		// The push service is destroyed so that it does not outlive the test.
		push.destroy();
	}

	@Test
	public void logoutFromTheMenuStopsTheServicesAndGoesBackToLogin() {
		ispirittab screen = Robolectric.buildActivity(ispirittab.class).setup().get();
		// Menu item 1 logs out: it stops useronlientask and then PushServer, in that order, and
		// starts login with RELOGIN set to "TRUE".
		shadowOf(screen).clickMenuItem(1);
		assertEquals(useronlientask.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(PushServer.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
		assertEquals("TRUE", next.getStringExtra("RELOGIN"));
		assertTrue(screen.isFinishing());
	}
}
