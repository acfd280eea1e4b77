package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.scheduleDetils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leader schedule: this week's entries, one opening its details. */
@RunWith(RobolectricTestRunner.class)
public class LeaderScheduleTest extends ListScreenCase {

	@Test
	public void thisWeeksEntryOpensItsDetails() throws Exception {
		// the screen asks for the current week
		server.store().find("leader_schedules", "q_id", 1)
				.put("begin_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:00");
		LeaderSchedule screen = open(LeaderSchedule.class, new Intent().putExtra("title", "领导日程"));
		assertEquals(List.of("全局工作会议"), column(screen, R.id.name));
		Intent next = tap(screen, 0);
		assertEquals(scheduleDetils.class.getName(), screenOf(next));
		assertEquals("全局工作会议", next.getStringExtra("title"));

		scheduleDetils details = org.robolectric.Robolectric.buildActivity(scheduleDetils.class, next).setup().get();
		waitFor(() -> ((TextView) details.findViewById(R.id.location)).getText().length() > 0);
		assertEquals("一号会议室", ((TextView) details.findViewById(R.id.location)).getText().toString());
	}
}
