/*
 * Drives the contact list screen, which gets a name and a department as intent extras, against a
 * local test server. The test signs in as a fixed user before each test and stops the server after
 * it. The helpers build the screen, wait until its loading layout is gone, and then read the text
 * views of adapter rows. The tests check the rows for a department, the contact card that a row
 * opens, and the screen shown when no contact matches.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.contactview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Contacts found by name and department (contactlist), with their group. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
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
	 * Polls up to 100 times with a 50 ms sleep, so about five seconds in all. Each round idles the
	 * main looper so results posted from worker threads get delivered. The final assert fails the
	 * test if the condition never became true.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static contactlist open(String name, String dept) throws InterruptedException {
		Intent intent = new Intent().putExtra("strName", name).putExtra("strDept", dept);
		contactlist screen = Robolectric.buildActivity(contactlist.class, intent).setup().get();
		// The screen is treated as loaded once linearLayout1, the progress area, turns GONE,
		// whether the load found data or not.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheContactsOfADepartmentWithTheirGroup() throws Exception {
		// An empty name with the department "本公司" matches the two contacts asserted below.
		contactlist screen = open("", "本公司");
		ListView list = (ListView) screen.findViewById(R.id.contactlist);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The group is shown in square brackets and the gender in round brackets, as the expected
		// strings show.
		assertEquals("[同事]", text(row, R.id.textView1));
		assertEquals("李 娜", text(row, R.id.textView2));
		assertEquals("(女)", text(row, R.id.textView4));
		assertEquals("本公司", text(row, R.id.textView5));
		assertEquals("周杰", text(list.getAdapter().getView(1, null, list), R.id.textView2));

		// Clicking the first row starts contactview with that contact's q_id, which is "4" for
		// this entry.
		list.performItemClick(row, 0, 0);
		Intent card = shadowOf(screen).getNextStartedActivity();
		assertEquals(contactview.class.getName(), card.getComponent().getClassName());
		assertEquals("4", card.getStringExtra("q_id"));
	}

	@Test
	public void whenNobodyMatchesSaysSo() throws Exception {
		// No contact in the test data matches "周" within "华东", so the empty-result text replaces
		// the list.
		contactlist screen = open("周", "华东");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textnull).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.contactlist).getVisibility());
	}
}
