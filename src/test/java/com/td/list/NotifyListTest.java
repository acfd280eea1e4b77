/*
 * Tests the notice list (notifylist) and the news list (newslist) against the OA test server,
 * using the helpers from ListScreenCase. Each screen is opened with a title extra. The tests read
 * one column of the rows and tap a row, then check the started screen and its detail_url, which is
 * built from the server's base URL and the row's id. Further tests cover the footer bar that
 * appears when more notices exist, and pulling to refresh a news list that is empty.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.spiritxinxian.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Notices and news: the lists open against oa-server, show their rows and open one. */
@RunWith(RobolectricTestRunner.class)
public class NotifyListTest extends ListScreenCase {

	@Test
	public void noticesOpenOne() throws Exception {
		notifylist screen = open(notifylist.class, new Intent().putExtra("title", "公告通知"));
		// The rows come in the server's order. Row 0 is the notice with id 3, as the detail_url
		// checked below shows.
		assertEquals(List.of("关于国庆节放假安排的通知", "关于开展安全生产检查的通知", "办公楼停电检修公告"), column(screen, R.id.subjectText));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.notifyview", screenOf(next));
		assertEquals(server.baseUrl() + "/mobile/notify/read?q_id=3", next.getStringExtra("detail_url"));
	}

	@Test
	public void newsOpenOne() throws Exception {
		newslist screen = open(newslist.class, new Intent().putExtra("title", "新闻"));
		assertEquals(List.of("公司召开2024年度工作会议", "技术部完成新办公系统上线", "行政部组织消防演练"), column(screen, R.id.subjectText));
		// The click count is shown with its label prefix.
		assertEquals("点击数：12", column(screen, R.id.click_countText).get(0));
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.newsview", screenOf(next));
		assertEquals(server.baseUrl() + "/mobile/news/read?q_id=2", next.getStringExtra("detail_url"));
	}

	@Test
	public void tappingTheMoreBarOpensNoNotice() throws Exception {
		// Adds notices 4 through 7, giving seven in all. This is enough for the list to show a
		// footer bar for more.
		for (int id = 4; id <= 7; id++) {
			server.store().add("notices", new JSONObject().put("id", id).put("subject", "通知" + id).put("from_uid", 1)
					.put("send_time", "2024-10-0" + id + " 09:00").put("subject_color", ""));
		}
		notifylist screen = open(notifylist.class, new Intent().putExtra("title", "公告通知"));
		ListView list = list(screen);
		assertEquals(1, list.getFooterViewsCount());
		// Position 7 is past the seven notice rows (0 to 6), so this taps the footer.
		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);

		assertNull(shadowOf(screen).getNextStartedActivity());
		// The footer must start no activity, and the row count must stay at seven.
		assertEquals(7, column(screen, R.id.subjectText).size());
	}

	@Test
	public void aPullOnAnEmptyNewsListKeepsTheNoDataView() throws Exception {
		JSONArray news = server.store().list("news");
		// Empties the store's news array in place, so the screen loads no news.
		while (news.length() > 0) {
			news.remove(0);
		}
		// Built without the open helper, so the test does not wait for rows that will never come.
		newslist screen = Robolectric.buildActivity(newslist.class, new Intent().putExtra("title", "新闻")).setup().get();
		ShadowLooper.idleMainLooper();
		pull(screen, R.id.newslist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}
}
