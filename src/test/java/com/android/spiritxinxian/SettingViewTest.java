/*
 * Robolectric tests of the settings screen, each run against a local OA server that is started on
 * port 0 and signed in as zhangsan, then stopped afterwards. One test checks that choosing a
 * colour stores the theme and relaunches the settings screen in it, and that a stopped screen
 * behind it relaunches itself when it resumes. Another checks that two rows open their editors.
 * The last checks that the clear-cache dialog deletes the user's message database only on its
 * positive button.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.td.lib.DataBaseHelper;
import com.td.lib.PreferenceHelper;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// Every test starts from a signed-in session, so the screens built below can reach the
		// server without a login step.
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aNewThemeRestartsSettingsAndEveryOpenScreenOnReturn() {
		// Fully set up before any theme change, so it is created in the default Red theme; pausing
		// and stopping it stands for the settings screen covering it.
		ActivityController<helpview> behind = Robolectric.buildActivity(helpview.class).setup();
		assertEquals(R.style.AppTheme_Red, behind.get().mTheme);
		behind.pause().stop();

		settingview screen = Robolectric.buildActivity(settingview.class).setup().get();
		// Picking blue has to both store the theme and replace the current screen, which the next
		// four assertions check in turn.
		screen.findViewById(R.id.color_blue).performClick();

		assertEquals(R.style.AppTheme_Blue, PreferenceHelper.getTheme(screen));
		assertTrue(screen.isFinishing());
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(settingview.class.getName(), restart.getComponent().getClassName());
		// Building an activity from the relaunch intent proves that the new instance reads the
		// stored Blue theme on creation.
		assertEquals(R.style.AppTheme_Blue, Robolectric.buildActivity(settingview.class, restart).setup().get().mTheme);

		// the screen under the settings comes back and restarts itself in the new theme
		behind.restart().resume();
		// On resume the screen sees that its theme differs from the stored one, then finishes and
		// relaunches itself instead of staying in Red.
		assertTrue(behind.get().isFinishing());
		Intent again = shadowOf(behind.get()).getNextStartedActivity();
		assertEquals(helpview.class.getName(), again.getComponent().getClassName());
		assertEquals(R.style.AppTheme_Blue, Robolectric.buildActivity(helpview.class, again).setup().get().mTheme);
	}

	@Test
	public void opensTheAddressAndSignatureEditors() {
		settingview screen = Robolectric.buildActivity(settingview.class).setup().get();
		screen.findViewById(R.id.relativeLayout2).performClick();
		assertEquals(addressedit.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.relativeLayout5).performClick();
		assertEquals(signature.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearingTheCacheDeletesTheUsersDatabaseOnlyWhenConfirmed() {
		// Opening the helper for user "2" creates message2.db, so there is a file for the dialog
		// to delete.
		new DataBaseHelper(RuntimeEnvironment.getApplication(), "2").getWritableDatabase().close();
		settingview screen = Robolectric.buildActivity(settingview.class).setup().get();

		screen.findViewById(R.id.relativeLayout55).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button is tried first; idling the main looper runs any posted work, and the
		// file must still exist afterwards.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getDatabasePath("message2.db").exists());

		screen.findViewById(R.id.relativeLayout55).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the positive button of a second dialog deletes the database.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(screen.getDatabasePath("message2.db").exists());
	}
}
