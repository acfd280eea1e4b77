/*
 * Checks the illegal-parking report list using helpers inherited from ListScreenCase (open,
 * column, tap, list, screenOf, waitFor and the server field). The tests cover the first page built
 * from the seeded store, opening a report, loading more through the footer, and what the list
 * shows when the server is stopped before the first load or before a reload.
 */
package com.zalrofen.Illegalparking;

import static org.junit.Assert.assertEquals;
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

/** Illegal parking (behind the purchase check in the grid; here the list starts directly): the reports, one opening. */
@RunWith(RobolectricTestRunner.class)
public class IllegalParkingListTest extends ListScreenCase {

	@Test
	public void theReportsOpenOne() throws Exception {
		IllegalParkingList screen = open(IllegalParkingList.class, new Intent().putExtra("title", "违章停车"));
		assertEquals(List.of("建设街南口", "人民路与建设街路口"), column(screen, R.id.process_nameText));
		// Position 1 is the second row; the screen it opens gets that report's id in the "id"
		// extra.
		Intent next = tap(screen, 1);
		assertEquals(IllegalParkingShowView.class.getName(), screenOf(next));
		assertEquals("1", next.getStringExtra("id"));
	}

	@Test
	public void theFooterLoadsMoreReports() throws Exception {
		// Eleven extra records, ids 10 to 20, make the list long enough to need a footer.
		for (int id = 10; id <= 20; id++) {
			server.store().add("illegal_parkings", new JSONObject().put("id", id).put("the_no", "TZ202603030" + id)
					.put("illegal_time", "2026-03-03  08:00").put("illegal_location", "新华路北口"));
		}
		IllegalParkingList screen = open(IllegalParkingList.class, new Intent().putExtra("title", "违章停车"));
		ListView list = list(screen);
		assertEquals(1, list.getFooterViewsCount());
		// Adapter position 10 is clicked; with one footer this is taken to follow ten rows.
		list.getAdapter().getView(10, null, list).findViewById(R.id.relativeLayout2).performClick();
		// Advancing the main looper by two seconds runs any delayed post queued by the footer
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 13 rows are the 11 added reports plus the 2 seeded ones, and index 12 is the last seeded
		// report.
		waitFor(() -> column(screen, R.id.process_nameText).size() == 13);
		assertEquals("人民路与建设街路口", column(screen, R.id.process_nameText).get(12));
	}

	@Test
	public void anUnreachableServerShowsTheNoDataPanel() throws Exception {
		// The server is stopped before the screen is built, so the first load fails.
		server.stop();
		IllegalParkingList screen = Robolectric.buildActivity(IllegalParkingList.class, new Intent()).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aReloadThatCannotReachTheServerKeepsTheReports() throws Exception {
		ActivityController<IllegalParkingList> controller = Robolectric.buildActivity(IllegalParkingList.class, new Intent()).setup();
		waitFor(() -> list(controller.get()) != null);
		server.stop();
		// Pausing and resuming takes the screen through onResume again while the server is down;
		// the first load's rows must stay and no toast may appear.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("建设街南口", "人民路与建设街路口"), column(controller.get(), R.id.process_nameText));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
