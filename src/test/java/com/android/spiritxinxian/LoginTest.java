/*
 * Drives the login activity under Robolectric against a local OaServer that is started fresh for
 * each test. Setup seeds the "login" preferences so that the first saved address points at that
 * server's port. Network answers arrive off the main thread and are posted back, so the tests poll
 * with waitFor, idling the main looper between sleeps, before reading dialogs, toasts and started
 * intents. Results are checked in three places: the intent that login or loginprogress starts
 * next, the keys written to the "login" preferences, and fields of the Userinfo application read
 * by reflection.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.td.list.notifylist;
import com.td.view.downloadprogress;

import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the login screen with the saved addresses, logging in (login -> ispirittab, and auto login
 * through loginprogress), the new-version offer and the way back from a lost session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The base URL and port the app is pointed at both come from this instance, so stored URLs are
	 * compared against server.baseUrl().
	 */
	private OaServer server;
	/**
	 * The same "login" preferences file the app reads; tests seed it before opening a screen and
	 * read back what login wrote.
	 */
	private SharedPreferences prefs;

	@Before
	public void start() {
		// Port 0 is passed here, and the saved address is built from server.port(), so the tests
		// follow whatever port the server reports rather than a fixed one.
		server = OaServer.start(0);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
		// the address setting, as addressedit writes it
		prefs.edit().putString("p_name1", "内网").putString("p_address1", "127.0.0.1:" + server.port())
				.putString("p_name2", "外网").putString("p_address2", "127.0.0.1:1").putInt("spinnerposition", 0)
				.commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 200 times with 25 ms sleeps, about five seconds, running pending main-looper
	 * tasks each round so callbacks posted from background requests are delivered; the closing
	 * assertion fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static login open(Intent intent) {
		// setup() runs create, start and resume, so by the time this returns the spinner is laid
		// out and any start-up handoff has been tried.
		login screen = Robolectric.buildActivity(login.class, intent).setup().get();
		// Runs whatever the activity posted to the main looper during start-up before the test
		// inspects it.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static void type(login screen, String user, String password) {
		((EditText) screen.findViewById(R.id.Username)).setText(user);
		((EditText) screen.findViewById(R.id.Password)).setText(password);
	}

	/** The latest alert that is not the "please wait" dialog, once it shows. */
	private static AlertDialog alert() throws Exception {
		// ProgressDialog extends AlertDialog, so the "please wait" dialog shown while the request
		// runs would otherwise count as the answer; requiring isShowing also skips an earlier
		// alert that is already dismissed.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/**
	 * Userinfo is the application class: the private field is opened by reflection and read off
	 * the running application object, so the check sees the app-wide copy of the value rather than
	 * the preferences.
	 */
	private static Object userinfo(String field) throws Exception {
		Field f = Userinfo.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theScreenShowsTheSavedAddressesUserAndChoices() {
		prefs.edit().putString("username", "zhangsan").putString("password", "123456").putBoolean("savepwd", true)
				.putBoolean("autologin", false).commit();
		login screen = open(new Intent());
		Spinner address = (Spinner) screen.findViewById(R.id.address);
		// Three items: the two saved names in their stored order, then a last entry whose text is
		// the app_name string.
		assertEquals(3, address.getCount());
		assertEquals("内网", address.getItemAtPosition(0));
		assertEquals("外网", address.getItemAtPosition(1));
		assertEquals(screen.getString(R.string.app_name), address.getItemAtPosition(2));
		assertEquals(0, address.getSelectedItemPosition());
		assertEquals("zhangsan", ((EditText) screen.findViewById(R.id.Username)).getText().toString());
		assertEquals("123456", ((EditText) screen.findViewById(R.id.Password)).getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.savepwd)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.autologin)).isChecked());
		// With autologin false, opening the screen only fills its fields and starts nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theRightPasswordOpensTheTabsAndStoresTheSession() throws Exception {
		login screen = open(new Intent());
		type(screen, "zhangsan", "123456");
		screen.findViewById(R.id.loginButton).performClick();
		// peek leaves the queued intent in place, so the getNextStartedActivity call below still
		// returns it.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(ispirittab.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		String session = prefs.getString("Psession", "");
		// The id saved under Psession must be a session the server knows, mapped to uid 2 for this
		// user.
		assertEquals("2", server.sessionUid(session));
		assertEquals(server.baseUrl(), prefs.getString("OaUrl", ""));
		assertEquals("2", prefs.getString("UID", ""));
		assertEquals("张三", prefs.getString("User_name", ""));
		// The null default separates a key written as empty text from one never written; the
		// password check below uses the same approach, so the key exists but holds no text.
		assertEquals("", prefs.getString("components", null));
		assertTrue(prefs.getString("user_app_list", "").contains("公告通知"));
		assertEquals("zhangsan", prefs.getString("username", ""));
		assertEquals("", prefs.getString("password", null));
		// The application object must hold the same session id, base URL and uid that went into
		// the preferences.
		assertEquals(session, userinfo("psession"));
		assertEquals(server.baseUrl(), userinfo("oaUrl"));
		assertEquals("2", userinfo("uid"));
	}

	@Test
	public void aWrongPasswordShowsTheLoginFailedAlert() throws Exception {
		login screen = open(new Intent());
		type(screen, "zhangsan", "wrong");
		screen.findViewById(R.id.loginButton).performClick();
		// Read through alert(), because the answer arrives only after the request returns; no
		// Psession key is written on failure.
		assertEquals(screen.getString(R.string.login_again), message(alert()));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(prefs.contains("Psession"));
	}

	@Test
	public void anEmptyUserNameOrNoChosenAddressShowsItsAlert() throws Exception {
		login screen = open(new Intent());
		// A user name made of one space is refused the same way as an empty one.
		type(screen, " ", "123456");
		screen.findViewById(R.id.loginButton).performClick();
		assertEquals(screen.getString(R.string.inputusername), message(alert()));

		// the spinner has chosen no address before the screen is laid out
		login unshown = Robolectric.buildActivity(login.class).create().get();
		type(unshown, "zhangsan", "123456");
		// Called directly with a null view; the alert is raised synchronously, so it is read at
		// once without waiting.
		unshown.OnLoginClick(null);
		assertEquals(unshown.getString(R.string.inputOAaddress), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(unshown).getNextStartedActivity());
	}

	@Test
	public void autoLoginOnTheNextStartGoesThroughLoginprogress() throws Exception {
		prefs.edit().putString("username", "zhangsan").putString("password", "123456").putBoolean("savepwd", true)
				.putBoolean("autologin", true).commit();
		login screen = open(new Intent());
		// With autologin on and a saved password, opening hands off at once: the next intent is
		// loginprogress, carrying the chosen address's base URL as "address", and login finishes
		// itself.
		Intent progress = shadowOf(screen).getNextStartedActivity();
		assertEquals(loginprogress.class.getName(), progress.getComponent().getClassName());
		assertEquals(server.baseUrl(), progress.getStringExtra("address"));
		assertTrue(screen.isFinishing());

		// The handoff intent is replayed into a real loginprogress, which signs in on its own and
		// opens the tabs.
		loginprogress wait = Robolectric.buildActivity(loginprogress.class, progress).setup().get();
		waitFor(() -> shadowOf(wait).peekNextStartedActivity() != null);
		assertEquals(ispirittab.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());
		assertEquals("2", server.sessionUid(prefs.getString("Psession", "")));
		assertEquals(server.baseUrl(), prefs.getString("OaUrl", ""));

		// the launcher icon tapped again while the app runs: this second copy only closes
		ActivityController<login> again = Robolectric.buildActivity(login.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Set on the not-yet-created activity, so onCreate already sees that this copy is not the
		// task root.
		shadowOf(again.get()).setIsTaskRoot(false);
		assertTrue(again.create().get().isFinishing());
		assertNull(shadowOf(again.get()).getNextStartedActivity());
	}

	@Test
	public void aNewerClientIsOfferedForDownload() throws Exception {
		// Stores a client version for the server to report, so that logging in shows the
		// whether_to_upgrade alert.
		server.store().object("client_upgrade").put("version", "1.1");
		login screen = open(new Intent());
		type(screen, "zhangsan", "123456");
		screen.findViewById(R.id.loginButton).performClick();
		AlertDialog offer = alert();
		assertEquals(screen.getString(R.string.whether_to_upgrade), message(offer));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), download.getComponent().getClassName());
		// The download URL is the server base URL followed by a fixed path to the client package.
		assertEquals(server.baseUrl() + "/mobile/default/Upgrade/download/OaClient.apk", download.getStringExtra("url"));
		// Accepting the download leaves the login screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aLostSessionOnAListComesBackToLoginWithTheNote() throws Exception {
		// Creates a real session on the server; the saved Psession is then replaced by an id the
		// server does not know.
		SignIn.as(server, "zhangsan", "123456");
		// autologin, a saved password and is_already_login are all set, so the test can show that
		// a lost session overrides them.
		prefs.edit().putString("Psession", "lost").putBoolean("autologin", true).putString("password", "123456")
				.putBoolean("is_already_login", true).commit();
		notifylist list = Robolectric.buildActivity(notifylist.class).setup().get();
		// notifylist's request fails on the unknown session, and it sends the user back to login
		// with RELOGIN set to isLost.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(login.class.getName(), back.getComponent().getClassName());
		assertEquals("isLost", back.getStringExtra("RELOGIN"));

		login screen = open(back);
		// The isLost extra makes login show this toast and reset is_already_login to false.
		assertEquals("您已掉线，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("is_already_login", true));
		// no auto login after a lost session
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNotNull(screen.findViewById(R.id.loginButton));
	}
}
