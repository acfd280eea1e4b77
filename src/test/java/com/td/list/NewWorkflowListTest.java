/*
 * Tests the new-work screen (new_workflow_list) against the OA test server from ListScreenCase.
 * The screen shows flow categories as folders and the flows inside them. The tests click rows by
 * their shown name and wait for a new adapter object, because that marks a load as finished. Some
 * tests queue AsyncTask work to check that rows change only once the result reaches the main
 * thread. Other tests cover an empty top level, an empty folder and a lost session.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.new_workflow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Starting a new work: the flow categories as folders and the flows in them (new_workflow_list). */
@RunWith(RobolectricTestRunner.class)
public class NewWorkflowListTest extends ListScreenCase {

	/** The names the list shows. */
	private static List<String> names(new_workflow_list screen) {
		// Reads every row through the adapter and collects its nameText. If no adapter is set yet,
		// the result is an empty list.
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameText)).getText().toString());
		}
		return names;
	}

	private static void click(new_workflow_list screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		// Finds the row by its shown name, so the name must currently be on screen. The position
		// is passed as both the position and the id.
		int i = names(screen).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private new_workflow_list open() throws Exception {
		new_workflow_list screen = Robolectric.buildActivity(new_workflow_list.class).setup().get();
		// The screen counts as open once its loading layout is GONE.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	/** Waits for the screen's task to set its new adapter, which shows the rows it loaded. */
	private static void afterNewAdapter(new_workflow_list screen, Runnable action) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.filelist);
		// Keeps the current adapter instance. The condition below compares by reference, so only a
		// newly set adapter ends the wait.
		Object shown = list.getAdapter();
		action.run();
		waitFor(() -> list.getAdapter() != shown);
	}

	@Test
	public void opensFoldersAndPicksAFlow() throws Exception {
		new_workflow_list screen = open();
		// Expects these four top-level folders, in server order.
		assertEquals(List.of("行政办公", "人事管理", "财务管理", "通用审批"), names(screen));

		afterNewAdapter(screen, () -> click(screen, "人事管理"));
		assertEquals(List.of("考勤"), names(screen));
		// Inside a folder the back button is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnback).getVisibility());
		afterNewAdapter(screen, () -> click(screen, "考勤"));
		assertEquals(List.of("加班申请"), names(screen));

		// back goes to the folder above, then to the top
		afterNewAdapter(screen, () -> screen.findViewById(R.id.btnback).performClick());
		assertEquals(List.of("考勤"), names(screen));
		afterNewAdapter(screen, () -> screen.findViewById(R.id.btnback).performClick());
		assertEquals(4, names(screen).size());
		// Back at the top, the back-to-main button is shown instead.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnbacktomain).getVisibility());

		afterNewAdapter(screen, () -> click(screen, "人事管理"));
		afterNewAdapter(screen, () -> click(screen, "考勤"));
		// A flow row, unlike a folder, starts new_workflow with the flow's q_id and q_name and
		// finishes this screen.
		click(screen, "加班申请");
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(new_workflow.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("q_id"));
		assertEquals("加班申请", next.getStringExtra("q_name"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theShownRowsChangeOnlyOnceAFolderOrTheTopHasLoaded() throws Exception {
		new_workflow_list screen = open();
		List<Runnable> later = new ArrayList<Runnable>();
		// Queues the AsyncTask background work instead of running it, so the test decides when it
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		click(screen, "人事管理");
		// Running the background part alone leaves the four top rows in place. Only idling the
		// main looper, which delivers the result, swaps in the folder's rows.
		later.forEach(Runnable::run);
		assertEquals(4, names(screen).size());
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("考勤"), names(screen));
		later.clear();
		// The same holds when going to the root: the folder's rows stay until the main looper
		// runs.
		screen.BackToRoot(null);
		later.forEach(Runnable::run);
		assertEquals(List.of("考勤"), names(screen));
		ShadowLooper.idleMainLooper();
		assertEquals(4, names(screen).size());
	}

	@Test
	public void anEmptyTopLevelHidesTheListUntilItHasRowsAgain() throws Exception {
		new_workflow_list screen = open();
		// Collects every top-level category (parent_id 0) and every top-level flow (category_id
		// 0). The objects are the server store's own, so editing them changes what the server
		// answers.
		List<JSONObject> top = server.store().findAll("workflow_categories", "parent_id", "0");
		top.addAll(server.store().findAll("workflow_flows", "category_id", "0"));
		for (JSONObject item : top) {
			// Items with a flow_id are flows, which are keyed by category_id. Categories are keyed
			// by parent_id. Moving both to -1 empties the top level.
			item.put(item.has("flow_id") ? "category_id" : "parent_id", "-1");
		}
		screen.findViewById(R.id.btnroot).performClick();
		ShadowLooper.idleMainLooper();
		// With no top-level rows, the list is hidden and the textnull view is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.filelist).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textnull).getVisibility());
		for (JSONObject item : top) {
			item.put(item.has("flow_id") ? "category_id" : "parent_id", "0");
		}
		// After the items are restored under 0, reloading the root shows the list again with all
		// four rows.
		afterNewAdapter(screen, () -> screen.findViewById(R.id.btnroot).performClick());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.filelist).getVisibility());
		assertEquals(4, names(screen).size());
	}

	@Test
	public void anEmptyFolderKeepsTheListAndSaysSo() throws Exception {
		new_workflow_list screen = open();
		click(screen, "财务管理");
		// An empty folder shows a custom toast. Its text is read from the toastinfo view in the
		// toast's layout.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView info = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo);
		assertEquals(screen.getString(R.string.folder_is_empty), info.getText().toString());
		// The previous rows stay on screen.
		assertEquals(4, names(screen).size());
	}

	@Test
	public void aLostSessionShowsNoFlows() throws Exception {
		// The inherited lose() is called before opening, so the first load is made without a valid
		// session.
		lose();
		new_workflow_list screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textnull).getVisibility());
		assertEquals(0, names(screen).size());
	}
}
