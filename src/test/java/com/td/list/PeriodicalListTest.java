/*
 * Tests the periodical list (PeriodicalList) and the issue list it opens (PeriodicalSecList)
 * against the OA test server. The first test taps a periodical, opens the issue screen from the
 * Intent it started, and taps an issue to reach the reader. The second test opens two issue
 * screens with their loads queued and runs them in reverse order. This checks that each screen
 * keeps only the issues of its own periodical.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.spiritxinxian.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Periodicals: the periodicals, their issues, and an issue opening its reader. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicalListTest extends ListScreenCase {

	@Test
	public void aPeriodicalShowsItsIssuesAndOpensOne() throws Exception {
		PeriodicalList screen = open(PeriodicalList.class, new Intent().putExtra("title", "期刊"));
		assertEquals(List.of("党建园地", "安全生产简报", "内部通讯"), column(screen, R.id.tv));
		// Row 2 is 内部通讯. The started Intent carries that name as the issue screen's title.
		Intent issues = tap(screen, 2);
		assertEquals(PeriodicalSecList.class.getName(), screenOf(issues));
		assertEquals("内部通讯", issues.getStringExtra("title"));

		PeriodicalSecList sec = open(PeriodicalSecList.class, issues);
		assertEquals(List.of("2024年第9期", "2024年第8期"), column(sec, R.id.tv));
		Intent issue = tap(sec, 0);
		assertEquals("com.td.view.PeriodicalView", screenOf(issue));
		// An issue's detail_url is the relative file path on the server, with the issue's id at
		// the end.
		assertEquals("/mobile/periodical/file/id/2", issue.getStringExtra("detail_url"));
	}

	@Test
	public void aPeriodicalOpenedWhileAnotherStillLoadsKeepsItsOwnIssues() throws Exception {
		PeriodicalList screen = open(PeriodicalList.class, new Intent().putExtra("title", "期刊"));
		Intent first = tap(screen, 2);
		Intent second = tap(screen, 1);
		List<Runnable> loads = new ArrayList<Runnable>();
		// Queues each screen's background load instead of running it. The queue holds them in
		// build order: the first periodical at index 0, the second at index 1.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Robolectric.buildActivity(PeriodicalSecList.class, first).setup();
		PeriodicalSecList sec = Robolectric.buildActivity(PeriodicalSecList.class, second).setup().get();
		// The second screen's load runs first and the first's runs last. The second screen must
		// still show only its own single issue.
		loads.get(1).run();
		loads.get(0).run();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("2024年第3期"), column(sec, R.id.tv));
		assertEquals("/mobile/periodical/file/id/3", tap(sec, 0).getStringExtra("detail_url"));
	}
}
