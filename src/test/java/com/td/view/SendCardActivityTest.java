/*
 * Tests fill the subject and content fields of the card screen for area q_id 2, press send, and
 * check either the stored card or the refusal. The session returned by sign-in is not kept;
 * results are read from the server's store instead. The first test waits for the post to finish
 * before checking the result code, the toast and the new card. The second checks that an empty
 * subject is stopped with a toast and nothing is stored.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendCardActivityTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "lisi", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private SendCardActivity write(String subject, String content) {
		SendCardActivity screen = Robolectric.buildActivity(SendCardActivity.class, new Intent().putExtra("q_id", "2"))
				.setup().get();
		((EditText) screen.findViewById(R.id.subject_et)).setText(subject);
		((EditText) screen.findViewById(R.id.content_et)).setText(content);
		// Sending does not finish the screen at once, which is why the success test waits for
		// isFinishing.
		screen.findViewById(R.id.send_btn).performClick();
		return screen;
	}

	@Test
	public void postsANewCardInTheArea() throws Exception {
		SendCardActivity screen = write("读书会报名", "每月一次，欢迎参加。");
		// waitFor comes from CardDetailActivityTest and polls the condition until it holds.
		CardDetailActivityTest.waitFor(screen::isFinishing);

		assertTrue(screen.isFinishing());
		// On success the screen sets result code 292 and shows the sent toast before finishing.
		assertEquals(292, shadowOf(screen).getResultCode());
		assertEquals(screen.getString(R.string.sendsuccessfully), ShadowToast.getTextOfLatestToast());
		List<JSONObject> cards = server.store().findAll("discuss_cards", "area_id", 2);
		// Area 2 starts with one card, as the refusal test's count of 1 shows, so the new card is
		// the second entry at index 1.
		assertEquals(2, cards.size());
		JSONObject card = cards.get(1);
		assertEquals("读书会报名", card.getString("subject"));
		assertEquals("每月一次，欢迎参加。", card.getString("content"));
		// The stored uid is that of the account signed in during start, which is 3 in the seed
		// data.
		assertEquals(3, card.getInt("uid"));
	}

	@Test
	public void aCardWithoutSubjectIsNotSent() throws Exception {
		SendCardActivity screen = write("", "每月一次，欢迎参加。");
		// An empty subject is refused before any request is made, so idling the main looper is
		// enough for the toast to appear.
		ShadowLooper.idleMainLooper();

		assertEquals(screen.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
		assertEquals(1, server.store().findAll("discuss_cards", "area_id", 2).size());
	}
}
