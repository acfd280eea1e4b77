/*
 * Checks the data-collection list screen against the local test server. The first test opens it
 * with a title and reads the subject column. It then taps the second row and checks which screen
 * it starts and with what q_id. The second test stops the server first, so the first load fails
 * and a pull to refresh is tried on the empty screen.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Data collection: the collected items, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class CollectListTest extends ListScreenCase {

	@Test
	public void collectedItemsOpenOne() throws Exception {
		collectlist screen = open(collectlist.class, new Intent().putExtra("title", "信息采集"));
		assertEquals(List.of("第二季度工作动态", "小区路灯损坏"), column(screen, R.id.subjectText));
		// Row index 1 is the second subject, and the assertions below expect it to carry q_id "1".
		Intent next = tap(screen, 1);
		assertEquals("com.td.view.collectview", screenOf(next));
		assertEquals("1", next.getStringExtra("q_id"));
	}

	@Test
	public void aRefreshAfterAFailedFirstLoadStillShowsNoData() throws Exception {
		// The server is stopped before the screen is built, so its first load cannot reach any
		// data and the no-data layout is what appears.
		server.stop();
		collectlist screen = Robolectric.buildActivity(collectlist.class, new Intent().putExtra("title", "信息采集")).setup().get();
		waitFor(() -> screen.findViewById(R.id.nodata_layout).isShown());
		// Uses the drag helper from the discussion tests, so this refresh follows the same down,
		// move and release steps as there.
		DiscussAreaListTest.pull(screen.findViewById(R.id.notifylist));
		ShadowLooper.idleMainLooper();
		assertTrue(screen.findViewById(R.id.nodata_layout).isShown());
	}
}
