/*
 * Exercises the More tab's moreinfo activity with a user signed in on a local OaServer and a web
 * version stored in the "login" preferences. Each entry click is checked through the intent it
 * starts. Logout is checked both through the login intent and through the server forgetting the
 * session, and exit through the result handed back from exitdialog.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.td.view.userview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The More tab (moreinfo): profile, settings, help, the versions, logout back to login, exit. */
@RunWith(RobolectricTestRunner.class)
public class MoreInfoTest {
	private OaServer server;
	/**
	 * The session id returned by sign-in; the logout test uses it to check that the server drops
	 * the session.
	 */
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
		// moreinfo shows this preference value as the web version text.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Web_version", "2.0.20170320").commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Consumes the next started intent, so each call sees the screen opened by the click just
	 * before it.
	 */
	private static String next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theEntriesOpenTheirScreensAndTheVersionsShow() {
		moreinfo screen = Robolectric.buildActivity(moreinfo.class).setup().get();
		// The first label shows the signed-in user's display name, the second the app version.
		assertEquals("当前登录用户：张三", ((TextView) screen.findViewById(R.id.loginUser)).getText().toString());
		assertEquals("1.0", ((TextView) screen.findViewById(R.id.versiontext)).getText().toString());
		assertEquals("2.0.20170320", ((TextView) screen.findViewById(R.id.webversiontext)).getText().toString());

		screen.findViewById(R.id.myInfoRelativeLayout).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(userview.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("isMyInfo", false));
		// The profile screen opens in own-profile mode, with this user's uid of 2.
		assertEquals("2", profile.getStringExtra("user_uid"));
		screen.findViewById(R.id.relativeLayout2).performClick();
		assertEquals(addressedit.class.getName(), next(screen));
		screen.findViewById(R.id.relativeLayout3).performClick();
		assertEquals(helpview.class.getName(), next(screen));
		// Called directly with a null view; it opens settingview.
		screen.Function(null);
		assertEquals(settingview.class.getName(), next(screen));
	}

	@Test
	public void logoutEndsTheSessionAndGoesBackToLogin() throws Exception {
		moreinfo screen = Robolectric.buildActivity(moreinfo.class).setup().get();
		screen.findViewById(R.id.logoutButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.logoutnote), shadowOf(confirm).getMessage().toString());
		// Logout happens only through the positive button of the logoutnote confirmation.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(login.class.getName(), back.getComponent().getClassName());
		// RELOGIN is TRUE here, whereas a lost session sends isLost.
		assertEquals("TRUE", back.getStringExtra("RELOGIN"));
		assertTrue(screen.isFinishing());
		// The login intent is already started before the server drops the session, so this polls
		// up to 200 times, 25 ms apart, until the uid lookup returns null.
		for (int i = 0; i < 200 && server.sessionUid(session) != null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertNull(server.sessionUid(session));
	}

	@Test
	public void exitClosesTheScreenOnlyWhenConfirmed() {
		moreinfo screen = Robolectric.buildActivity(moreinfo.class).setup().get();
		screen.findViewById(R.id.exitButton).performClick();
		Intent exit = shadowOf(screen).getNextStartedActivity();
		assertEquals(exitdialog.class.getName(), exit.getComponent().getClassName());

		// A cancelled result with exit 0 keeps the screen open; result code 1 with exit 1 closes
		// it.
		shadowOf(screen).receiveResult(exit, Activity.RESULT_CANCELED, new Intent().putExtra("exit", 0));
		assertFalse(screen.isFinishing());
		shadowOf(screen).receiveResult(exit, 1, new Intent().putExtra("exit", 1));
		assertTrue(screen.isFinishing());
	}
}
