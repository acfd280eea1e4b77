/*
 * Checks the accident screens using helpers inherited from ListScreenCase (open, column, tap,
 * list, screenOf, waitFor and the server field). The folder screen lists three folders and opens
 * the pending list with status "1". The pending list opens a report and loads more through its
 * footer. The reviewed list opens a detail screen by URL. Several tests stop the server before a
 * first load, before a reload or before a second new-accident request, and check that the screen
 * shows no data, keeps its rows, or starts nothing.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.list.ListScreenCase;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Accidents (behind the purchase check in the grid; here the screens start directly): the folders, the
 * reports waiting for review opening a report, and the reviewed ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AccidentTableListTest extends ListScreenCase {

	@Test
	public void theFoldersOpenTheirLists() throws Exception {
		accidentTableList screen = open(accidentTableList.class, new Intent().putExtra("title", "事故处理"));
		assertEquals(List.of("待审核", "审核通过", "审核未通过"), column(screen, R.id.tv));
		// Folder 0 opens the pending list, and the status it passes is "1".
		Intent pending = tap(screen, 0);
		assertEquals(Pendinglist.class.getName(), screenOf(pending));
		assertEquals("1", pending.getStringExtra("status"));
	}

	@Test
	public void aPendingReportOpens() throws Exception {
		// The list is filtered by the status "1" extra, the one the first folder passes.
		Pendinglist screen = open(Pendinglist.class, new Intent().putExtra("status", "1"));
		assertEquals(List.of("追尾碰撞"), column(screen, R.id.process_nameText));
		Intent next = tap(screen, 0);
		assertEquals(AccidentShowView.class.getName(), screenOf(next));
		assertEquals("202603010001", next.getStringExtra("accident_no"));
	}

	@Test
	public void theFooterLoadsMorePendingReports() throws Exception {
		// Eleven extra pending records, ids 10 to 20, make the first page long enough to need a
		// footer.
		for (int id = 10; id <= 20; id++) {
			server.store().add("accidents", new JSONObject().put("accident_id", id).put("accident_no", "2026030300" + id)
					.put("form", "刮擦").put("accident_time", "2026-03-03  08:00").put("status", "1").put("submit_uid", 2));
		}
		Pendinglist screen = open(Pendinglist.class, new Intent().putExtra("status", "1"));
		ListView list = list(screen);
		assertEquals(1, list.getFooterViewsCount());
		// Adapter position 10 is clicked; with one footer this is taken to follow ten rows.
		list.getAdapter().getView(10, null, list).findViewById(R.id.relativeLayout2).performClick();
		// Advancing the main looper by two seconds runs any delayed post queued by the footer
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 12 rows are the 11 added records plus the one seeded pending report, which ends up last
		// at index 11.
		waitFor(() -> column(screen, R.id.process_nameText).size() == 12);
		assertEquals("追尾碰撞", column(screen, R.id.process_nameText).get(11));
	}

	@Test
	public void aReloadThatCannotReachTheServerKeepsThePendingReports() throws Exception {
		ActivityController<Pendinglist> controller = Robolectric.buildActivity(Pendinglist.class, new Intent().putExtra("status", "1")).setup();
		waitFor(() -> list(controller.get()) != null);
		server.stop();
		// Pausing and resuming takes the screen through onResume again while the server is down;
		// the first load's rows must stay and no toast may appear.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("追尾碰撞"), column(controller.get(), R.id.process_nameText));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aReviewedReportOpens() throws Exception {
		Pass_Audit screen = open(Pass_Audit.class, new Intent());
		assertEquals(List.of("倒车碰撞"), column(screen, R.id.process_nameText));
		Intent next = tap(screen, 0);
		// The reviewed report opens a screen in another package, named as a string, and receives a
		// detail URL built from the server's base URL and the accident id.
		assertEquals("com.td.view.work_flowview2", screenOf(next));
		assertEquals(server.baseUrl() + "/mobile/accident/detail?accident_id=3", next.getStringExtra("detail_url"));
	}

	@Test
	public void aNumberIsNotHandedOutAgainWhenTheServerIsGone() throws Exception {
		accidentTableList screen = open(accidentTableList.class, new Intent().putExtra("title", "事故处理"));
		// The first call, with the server up, must start the new-accident screen once its dialog
		// closes.
		screen.Operation(null);
		waitFor(() -> !screen.mpDialog.isShowing());
		// getNextStartedActivity removes the intent it returns, so the null check below sees only
		// what the second call started.
		assertEquals(NewAccidentTreatment.class.getName(), screenOf(shadowOf(screen).getNextStartedActivity()));

		server.stop();
		// With the server stopped, the second call must close its dialog and start no screen.
		screen.Operation(null);
		waitFor(() -> !screen.mpDialog.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aReloadThatCannotReachTheServerKeepsTheReviewedReports() throws Exception {
		ActivityController<Pass_Audit> controller = Robolectric.buildActivity(Pass_Audit.class, new Intent()).setup();
		waitFor(() -> list(controller.get()) != null);
		server.stop();
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("倒车碰撞"), column(controller.get(), R.id.process_nameText));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aFirstLoadThatCannotReachTheServerShowsNoData() throws Exception {
		// The server is stopped before the screen is built, so the first load fails and the
		// no-data layout must be visible.
		server.stop();
		Pass_Audit screen = Robolectric.buildActivity(Pass_Audit.class, new Intent()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aFirstLoadOfPendingReportsThatCannotReachTheServerShowsNoData() throws Exception {
		// The pending list gets the same first-load failure check, using its status "1" extra.
		server.stop();
		Pendinglist screen = Robolectric.buildActivity(Pendinglist.class, new Intent().putExtra("status", "1")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}
}
