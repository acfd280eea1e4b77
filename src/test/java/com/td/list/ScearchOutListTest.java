/*
 * Tests ScearchOutList, a month of another person's field check-ins, against an OA test server
 * started for each test. The open helper passes the month, the year and the person's id as extras.
 * It then polls until the loading layout is hidden. The tests check the title, the single row and
 * the detail screen it opens. They also check that a refresh made after the server is stopped
 * keeps the rows. A user who is not that person's supervisor gets the no-data view.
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
import com.td.lib.PullToRefreshListView;
import com.td.view.OutRecordDetail;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A month of someone's field check-ins (ScearchOutList, opened from a supervised person's page). */
@RunWith(RobolectricTestRunner.class)
public class ScearchOutListTest {
	private OaServer server;

	@Before
	public void start() {
		server = OaServer.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The extras ask for a month view (look_type month) of another user (usertype other). The
	 * month is November 2026, and id names the person.
	 */
	private static ScearchOutList open(String id) throws Exception {
		Intent intent = new Intent().putExtra("look_type", "month").putExtra("usertype", "other")
				.putExtra("year", "2026").putExtra("month", "11").putExtra("id", id);
		ScearchOutList screen = Robolectric.buildActivity(ScearchOutList.class, intent).setup().get();
		// Polls up to 100 times at 50 ms, about 5 s, until the loading layout is no longer
		// visible.
		for (int i = 0; i < 100 && screen.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return screen;
	}

	@Test
	public void listsAStaffMembersMonthAndOpensOne() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		ScearchOutList screen = open("3");
		// The header joins the year and the month from the extras.
		assertEquals("2026年11月", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		// The rows live in the PullToRefreshListView's inner ListView, so the adapter is read from
		// there.
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.emaillist)).getRefreshableView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("机房设备巡检", ((TextView) row.findViewById(R.id.subject_title)).getText().toString());
		assertEquals("数据中心二号楼", ((TextView) row.findViewById(R.id.address1)).getText().toString());
		// In this record's row the time2 view is GONE.
		assertEquals(View.GONE, row.findViewById(R.id.time2).getVisibility());

		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutRecordDetail.class.getName(), next.getComponent().getClassName());
		// The detail_url is a relative path that carries the record id.
		assertEquals("/mobile/outsign/detail?id=4", next.getStringExtra("detail_url"));
	}

	@Test
	public void aRefreshWithoutNetworkKeepsTheRecords() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		ScearchOutList screen = open("3");
		// Stopping the server first makes the refresh fail to connect.
		server.stop();
		PullToRefreshListView pulled = (PullToRefreshListView) screen.findViewById(R.id.emaillist);
		// Reuses the pull helper from DiscussAreaListTest. Right after the pull, the pull view's
		// first child is shown, and the loop waits for it to hide.
		DiscussAreaListTest.pull(pulled);
		assertTrue(pulled.getChildAt(0).isShown());
		for (int i = 0; i < 100 && pulled.getChildAt(0).isShown(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The failed refresh must leave the one record in place and keep the no-data view hidden.
		assertEquals(1, pulled.getRefreshableView().getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void someoneNotSupervisedShowsNoData() throws Exception {
		// Signed in as lisi, the request for person 2 returns nothing, so the no-data view is
		// shown.
		SignIn.as(server, "lisi", "123456");
		ScearchOutList screen = open("2");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}
}
