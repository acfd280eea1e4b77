/*
 * Checks the address-book screen against a local test server. It covers the names sorted by pinyin
 * with a letter header per group, the side bar that jumps to a letter, tapping a name, and
 * filtering by initials or characters. Each test signs in first. The open helper waits for the
 * loading layout to go away, and rows flattens the adapter into "letter|name" strings so the order
 * and grouping can be compared in one assertion. Other tests hold the background load until text
 * has been typed, or break the stored session to cover failed loads and syncs.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.SideBar;
import com.td.view.contactview;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The address book (contactsearch): names in pinyin order with their initials, the filter, the side bar. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {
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
	 * Polls up to 100 times at 50 ms intervals and idles the main looper each round, then asserts
	 * the condition so a timeout fails loudly.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static contactsearch open() throws InterruptedException {
		contactsearch screen = Robolectric.buildActivity(contactsearch.class, new Intent().putExtra("title", "通讯簿"))
				.setup().get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	/** Each row as "catalog letter (when shown)|name". */
	private static List<String> rows(contactsearch screen) {
		// Each row is built fresh through getView with no recycled view, so its visibility and
		// text reflect the adapter's current data.
		ListView list = (ListView) screen.findViewById(R.id.contactlist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView catalog = (TextView) row.findViewById(R.id.catalogTv);
			// A name whose initial matches the row above has a hidden header, so it appears as
			// "|name"; that is why 赵敏 reads "|赵敏" after "Z|周杰".
			rows.add((catalog.getVisibility() == View.VISIBLE ? catalog.getText() : "") + "|"
					+ ((TextView) row.findViewById(R.id.textName)).getText());
		}
		return rows;
	}

	@Test
	public void listsTheNamesByPinyinAndFindsThemByInitials() throws Exception {
		contactsearch screen = open();
		assertEquals("通讯簿", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		assertEquals("[A|Anna, L|李娜, Q|钱多多, S|孙立, W|吴(小)雨, Z|周杰, |赵敏]", rows(screen).toString());

		SideBar bar = (SideBar) screen.findViewById(R.id.mySideBar);
		// The bar is treated as 26 equal letter slots. 18.5/26 of its height falls in the middle
		// of slot index 18 counting A as 0, which the assertion below expects to be "S".
		float y = bar.getHeight() * (18.5f / 26);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at x 5 is enough for the bar to show the letter overlay and report
		// the letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView letter = (TextView) screen.findViewById(R.id.letterTv);
		assertEquals("S", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		// "S" maps to list position 3, because A, L and Q come before 孙立 in the rows above.
		assertEquals(3, screen.alphaIndexer("S"));

		ListView list = (ListView) screen.findViewById(R.id.contactlist);
		// Row 3 is 孙立, whose contact card is expected to carry q_id "3".
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		Intent card = shadowOf(screen).getNextStartedActivity();
		assertEquals(contactview.class.getName(), card.getComponent().getClassName());
		assertEquals("3", card.getStringExtra("q_id"));

		((EditText) screen.findViewById(R.id.editname)).setText("zm");
		// "zm" is matched against the pinyin initials, so only 赵敏 remains, and the filtered row
		// shows its letter header again.
		assertEquals("[Z|赵敏]", rows(screen).toString());
		((EditText) screen.findViewById(R.id.editname)).setText("钱");
		assertEquals("[Q|钱多多]", rows(screen).toString());
		((EditText) screen.findViewById(R.id.editname)).setText("");
		// Clearing the filter brings back all seven contacts.
		assertEquals(7, rows(screen).size());
	}

	@Test
	public void typingWhileTheListLoadsFiltersItOnceLoaded() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is collected into held instead of running, so the list load stays pending
		// while the filter text is set.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		contactsearch screen = Robolectric.buildActivity(contactsearch.class, new Intent()).setup().get();
		((EditText) screen.findViewById(R.id.editname)).setText("zm");
		// Running the held tasks only now makes the data arrive after the text "zm" was typed. The
		// assertion then checks that the pending filter is applied to the loaded list.
		held.forEach(Runnable::run);
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		assertEquals("[Z|赵敏]", rows(screen).toString());
	}

	@Test
	public void aSyncThatFailsSaysSo() throws Exception {
		// Overwrites the stored Psession with a value the server will not accept, so requests made
		// with it fail.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		contactsearch screen = open();
		// The sync button is pressed after the screen has opened with the invalid session; the
		// failure surfaces as a toast.
		screen.findViewById(R.id.btnsynchronizations).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withALostSessionShowsNoContacts() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		contactsearch screen = open();
		// With no contacts loaded, the no-data view is shown and the filter box is hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.editname).getVisibility());
	}
}
