/*
 * Tests the signature editor against a local OA server signed in as zhangsan. The stored signature
 * of user 2 must load into the field, and an edited one must be saved through the save button and
 * leave user 3 untouched. A session replaced by "lost" must make the save fail and leave the
 * screen open. Loading and saving finish asynchronously, so waitFor polls the main looper until
 * the expected state appears.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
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
	 * Tries up to 100 times, 50 ms apart (about 5 s), running pending main-looper tasks each time
	 * so that results posted from background work are delivered, then fails if the condition is
	 * still false.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static EditText field(signature screen) {
		return (EditText) screen.findViewById(R.id.signature_text);
	}

	@Test
	public void showsTheStoredSignatureAndSavesAnEditedOne() throws Exception {
		// Seeding the server record means the field text can only come from the screen's own load
		// request.
		server.store().user("2").put("signature", "天天向上");
		signature screen = Robolectric.buildActivity(signature.class).setup().get();
		waitFor(() -> field(screen).getText().toString().equals("天天向上"));

		field(screen).setText("认真工作，快乐生活");
		screen.findViewById(R.id.signature_save).performClick();
		// Finishing is the sign that the save succeeded; only then are the toast and the stored
		// value checked.
		waitFor(screen::isFinishing);

		assertEquals(screen.getString(R.string.opeSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("认真工作，快乐生活", server.store().user("2").getString("signature"));
		// The save writes only the signed-in user's record, so another user's signature stays
		// empty.
		assertEquals("", server.store().user("3").optString("signature"));
	}

	@Test
	public void aLostSessionSavesNothing() throws Exception {
		// Replacing the stored session value makes the server reject the save request.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		signature screen = Robolectric.buildActivity(signature.class).setup().get();
		field(screen).setText("新签名");
		screen.findViewById(R.id.signature_save).performClick();
		// A failed save keeps the screen open, so the wait is for the toast instead of for
		// finishing.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(screen.getString(R.string.opeFailed), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals("", server.store().user("2").optString("signature"));
	}
}
