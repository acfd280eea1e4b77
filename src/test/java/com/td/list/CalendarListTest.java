/*
 * Tests the event list calendarlist against a local server signed in as zhangsan. The events are
 * grouped under date header rows, clicking an event opens calendarview with that event's q_id, and
 * the detail screen shows its fields. A lost session must show nodata_layout and hide the list.
 * open() waits until linearLayout1 is no longer visible before the assertions read the views.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.calendarview;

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
public class CalendarListTest {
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
	 * Polls while linearLayout1 stays visible (up to 100 × 50 ms), then sleeps 200 ms and idles
	 * once more so work posted after the hide also runs.
	 */
	private calendarlist open() throws Exception {
		calendarlist screen = Robolectric.buildActivity(calendarlist.class, new Intent().putExtra("title", "日程安排"))
				.setup().get();
		for (int i = 0; i < 100 && screen.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheUsersEventsByDayAndOpensOne() throws Exception {
		calendarlist screen = open();
		ListView list = (ListView) screen.findViewById(R.id.calendarlist);
		// zhangsan's events: two on 05-06, one on 05-08, each day under its own header row
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("05-06", text(list.getAdapter().getView(0, null, list), R.id.cal_dateText));
		// Row 1 is the first event under the 05-06 header.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("部门周例会", text(row, R.id.contentText));
		assertEquals("重要/紧急", text(row, R.id.level_descText));
		// The rows are header 0, events 1 and 2, header 3 and event 4.
		assertEquals("05-08", text(list.getAdapter().getView(3, null, list), R.id.cal_dateText));

		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(calendarview.class.getName(), next.getComponent().getClassName());
		// The "q_id" extra carries the clicked event's id, here "1".
		assertEquals("1", next.getStringExtra("q_id"));

		calendarview view = Robolectric.buildActivity(calendarview.class, next).setup().get();
		assertEquals("2024-05-06", ((TextView) view.findViewById(R.id.dateText)).getText().toString());
		assertEquals("09:00", ((TextView) view.findViewById(R.id.cal_timeText)).getText().toString());
		assertEquals("10:00", ((TextView) view.findViewById(R.id.end_timeText)).getText().toString());
		assertEquals("工作事务", ((TextView) view.findViewById(R.id.typeText)).getText().toString());
		assertEquals("部门周例会", ((TextView) view.findViewById(R.id.contentText)).getText().toString());
	}

	@Test
	public void aLostSessionShowsNoData() throws Exception {
		// Replacing the stored session makes the server reject the list request.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		calendarlist screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
		assertTrue(screen.findViewById(R.id.calendarlist).getVisibility() == View.GONE);
	}
}
