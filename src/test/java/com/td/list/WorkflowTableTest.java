/*
 * Covers the workflow screens built on ListScreenCase, with several scenarios. The folder table
 * opens the to-do and done lists, and each list opens a work's detail screen with its extras. The
 * no-data view survives a pull when the store has no matching runs, the done list pages, and a
 * search leads to a result list. Several tests change the server's workflow_runs records before
 * building the screen, so even the first load sees the changed data.
 */
package com.td.list;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.spiritxinxian.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Workflow: the to-do and done folders, their lists and the search, each opening a work. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTableTest extends ListScreenCase {

	@Test
	public void theFoldersOpenTheirLists() throws Exception {
		workflowTable screen = open(workflowTable.class, new Intent().putExtra("title", "工作流"));
		assertEquals(List.of("待办工作", "已办工作"), column(screen, R.id.tv));
		assertEquals(work_flowlist.class.getName(), screenOf(tap(screen, 0)));
		assertEquals(work_flowlist_done.class.getName(), screenOf(tap(screen, 1)));
	}

	@Test
	public void toDoOpensAWork() throws Exception {
		work_flowlist screen = open(work_flowlist.class, new Intent());
		assertEquals(List.of("用印申请 No.1"), column(screen, R.id.process_nameText));
		Intent next = tap(screen, 0);
		assertEquals("com.td.view.work_flowview2", screenOf(next));
		assertEquals("todo", next.getStringExtra("ftype"));
		// The detail url is the server base plus a path carrying the run's id (1) and its process
		// id (2).
		assertEquals(server.baseUrl() + "/mobile/workflow/handle/id/1/processId/2/index", next.getStringExtra("detail_url"));
	}

	@Test
	public void aPullAfterAnEmptyToDoListKeepsTheNoDataView() throws Exception {
		// Marking every run as over leaves no to-do runs, so both the first load and the pull come
		// back empty.
		for (JSONObject run : server.store().all("workflow_runs")) {
			run.put("status", "over");
		}
		work_flowlist screen = Robolectric.buildActivity(work_flowlist.class, new Intent()).setup().get();
		ShadowLooper.idleMainLooper();
		pull(screen, R.id.work_flowlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void aPullAfterAnEmptyDoneListKeepsTheNoDataView() throws Exception {
		// Removing handled_by from every run leaves the done list empty for the signed-in user.
		for (JSONObject run : server.store().all("workflow_runs")) {
			run.remove("handled_by");
		}
		work_flowlist_done screen = Robolectric.buildActivity(work_flowlist_done.class, new Intent()).setup().get();
		ShadowLooper.idleMainLooper();
		pull(screen, R.id.work_flowlist);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void doneOpensAWork() throws Exception {
		work_flowlist_done screen = open(work_flowlist_done.class, new Intent());
		assertEquals(List.of("加班申请 No.1"), column(screen, R.id.process_nameText));
		assertEquals("com.td.view.work_flowview_done", screenOf(tap(screen, 0)));
	}

	@Test
	public void theMoreRowOfTheDoneListLoadsTheNextPageOnce() throws Exception {
		// Eleven copies of run 2, with run_ids 101 to 111, give twelve done runs, so the list ends
		// in a more row.
		JSONObject done = server.store().find("workflow_runs", "run_id", 2);
		for (int id = 101; id <= 111; id++) {
			server.store().add("workflow_runs", new JSONObject(done.toString()).put("run_id", id));
		}
		work_flowlist_done screen = open(work_flowlist_done.class, new Intent());
		ListView list = list(screen);
		int last = list.getAdapter().getCount() - 1;
		View more = list.getAdapter().getView(last, null, list);
		// The more row is tapped through the list, and then its relativeLayout2 is clicked twice.
		// A final count of 12, not more, shows the next page was fetched only once.
		list.performItemClick(more, last, list.getAdapter().getItemId(last));
		more.findViewById(R.id.relativeLayout2).performClick();
		more.findViewById(R.id.relativeLayout2).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(12, column(screen, R.id.process_nameText).size());
	}

	@Test
	public void searchFindsAWork() throws Exception {
		work_flow_search search = Robolectric.buildActivity(work_flow_search.class).setup().get();
		((EditText) search.findViewById(R.id.EditText01)).setText("用印");
		// OnOK is called directly with a null View. The search starts the result screen with FTYPE
		// set to index, and that screen is then opened as a list in its own right.
		search.OnOK(null);
		Intent result = shadowOf(search).getNextStartedActivity();
		assertEquals("index", result.getStringExtra("FTYPE"));
		work_flow_searchresult screen = open(work_flow_searchresult.class, result);
		assertEquals(List.of("用印申请 No.1"), column(screen, R.id.process_nameText));
		assertEquals("com.td.view.work_flowview2", screenOf(tap(screen, 0)));
	}
}
