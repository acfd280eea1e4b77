/*
 * Drives the timeline and supervision list screens against the server shared through
 * ListScreenCase. Each test opens a screen with a title extra and then checks one of three things:
 * the row texts, the Intent a tapped row starts, or the no-data view when the data is empty or the
 * server is stopped. The empty-then-pull test edits the server's store in place, once before
 * building the screen and once after. This way the first load and the pull see different data.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Timeline and supervision: the lists, each opening an entry. */
@RunWith(RobolectricTestRunner.class)
public class TimelineListTest extends ListScreenCase {

	@Test
	public void timelineOpensAnEvent() throws Exception {
		timelinelist screen = open(timelinelist.class, new Intent().putExtra("title", "大事记"));
		assertEquals(List.of("新办公大楼投入使用", "召开年中工作会议", "移动办公系统启用"), column(screen, R.id.titleText));
		// Tapping index 2, the third title above, is expected to open the event whose q_id is 1.
		Intent next = tap(screen, 2);
		assertEquals("com.td.view.timelineview", screenOf(next));
		assertEquals("1", next.getStringExtra("q_id"));
	}

	@Test
	public void supervisionOpensATask() throws Exception {
		supervisionlist screen = open(supervisionlist.class, new Intent().putExtra("title", "督查督办"));
		assertEquals(List.of("年度重点工作任务推进", "办公用房清理整改"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.supervisionview", screenOf(next));
		assertEquals("2", next.getStringExtra("q_id"));
	}

	@Test
	public void aPullAfterAnEmptyFirstPageFindsTheNewEvent() throws Exception {
		// The first event is kept aside and the store's array is emptied in place by removing
		// index 0 until it is empty. The screen's first load then finds nothing, and the same
		// array object can be refilled later with put.
		JSONArray events = server.store().list("timeline_events");
		JSONObject newest = events.getJSONObject(0);
		while (events.length() > 0) {
			events.remove(0);
		}
		timelinelist screen = Robolectric.buildActivity(timelinelist.class, new Intent().putExtra("title", "大事记")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());

		// Putting the saved event back before the pull means the pull, not the first load, finds
		// it. The toast then reads a count of 1 followed by the new-timeline text.
		events.put(newest);
		pull(screen, R.id.newslist);

		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo);
		assertEquals("1" + screen.getString(R.string.item_newtimeline), toast.getText().toString());
	}

	@Test
	public void aTimelineThatCannotReachTheServerShowsNoData() throws Exception {
		// Stopping the server before the screen is built makes its first load fail, and that
		// failure must still end in the no-data view.
		server.stop();
		timelinelist screen = Robolectric.buildActivity(timelinelist.class, new Intent().putExtra("title", "大事记")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aSupervisionListThatCannotReachTheServerShowsNoData() throws Exception {
		server.stop();
		supervisionlist screen = Robolectric.buildActivity(supervisionlist.class, new Intent().putExtra("title", "督查督办")).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}
}
