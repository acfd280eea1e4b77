/*
 * Checks the leader schedule screen against the seeded server: this week's entries, the details
 * screen one of them opens, stepping to next week, and the toast a pull-to-refresh shows. The
 * refresh test queues background tasks instead of running them at once, so it can run the refresh
 * itself.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.scheduleDetils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Leader schedule: this week's entries, one opening its details, and next week's. */
@RunWith(RobolectricTestRunner.class)
public class LeaderScheduleTest extends ListScreenCase {

	@Test
	public void thisWeeksEntryOpensItsDetails() throws Exception {
		LeaderSchedule screen = open(LeaderSchedule.class, new Intent().putExtra("title", "领导日程"));
		assertEquals(List.of("项目现场调研", "全局工作会议"), column(screen, R.id.name));
		Intent next = tap(screen, 1);
		assertEquals(scheduleDetils.class.getName(), screenOf(next));
		assertEquals("全局工作会议", next.getStringExtra("title"));

		// The details screen fetches in the background, so the test waits until the location field
		// is filled.
		scheduleDetils details = org.robolectric.Robolectric.buildActivity(scheduleDetils.class, next).setup().get();
		waitFor(() -> ((TextView) details.findViewById(R.id.location)).getText().length() > 0);
		assertEquals("一号会议室", ((TextView) details.findViewById(R.id.location)).getText().toString());
	}

	@Test
	public void theNextWeekShowsItsEntries() throws Exception {
		LeaderSchedule screen = open(LeaderSchedule.class, new Intent().putExtra("title", "领导日程"));
		// WeekDown takes a View and is called with null; idling lets the next week's load land.
		screen.WeekDown(null);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("来访接待"), column(screen, R.id.name));
	}

	@Test
	public void aRefreshToastsTheEntriesItBrought() throws Exception {
		LeaderSchedule screen = open(LeaderSchedule.class, new Intent().putExtra("title", "领导日程"));
		List<Runnable> refresh = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(refresh::add);
		// Uses the pull helper from DiscussAreaListTest on the list view instead of the base
		// class's pull.
		DiscussAreaListTest.pull(screen.findViewById(R.id.emaillist));
		// Only the first queued task is run; the toast then reports one new entry.
		refresh.get(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals("1" + screen.getString(R.string.item_newemail),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
	}
}
