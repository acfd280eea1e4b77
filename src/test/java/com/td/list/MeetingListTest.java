/*
 * Checks the meeting list and the meeting page screen against the seeded server. The page test
 * doesn't render the web view: it reads the last URL the view was asked to load, then fetches that
 * URL itself with the stored session and checks that the meeting's name is in the page.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.spiritxinxian.R;
import com.td.view.meetingview;

import java.util.List;

import oaserver.PageFetch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Meetings: the list opening a meeting, and a meeting's page (meetingview) loaded from oa-server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingListTest extends ListScreenCase {

	@Test
	public void theMeetingsOpenOne() throws Exception {
		meetinglist screen = open(meetinglist.class, new Intent().putExtra("title", "会议"));
		assertEquals(List.of("新员工入职培训", "信息化建设专题会", "八月工作例会"), column(screen, R.id.nameText));
		Intent next = tap(screen, 1);
		// The list opens meetingview2, not meetingview, and passes the meeting's id.
		assertEquals("com.td.view.meetingview2", screenOf(next));
		assertEquals("2", next.getStringExtra("meeting_id"));
	}

	@Test
	public void aMeetingsPageLoads() throws Exception {
		String url = "/mobile/meeting/detail?q_id=2";
		meetingview screen = Robolectric.buildActivity(meetingview.class,
				new Intent().putExtra("detail_url", url).putExtra("meeting_id", "2").putExtra("id", "1")).setup().get();
		String loaded = shadowOf((WebView) screen.findViewById(R.id.myweb)).getLastLoadedUrl();
		// The detail_url extra is relative, and the screen prefixes the server's base URL.
		assertEquals(server.baseUrl() + url, loaded);
		String session = RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", "");
		assertEquals(true, PageFetch.body(server, loaded, session).contains("信息化建设专题会"));
	}
}
