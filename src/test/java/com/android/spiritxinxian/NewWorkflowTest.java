/*
 * Tests the screen that names and creates a new work in a flow (new_workflow). open starts it with
 * the q_id and q_name extras and waits until the server's suggested name replaces the default one,
 * or until the screen gives up. Pressing btnOK sends the name, and on success the screen finishes
 * and starts work_flowview2 for the new run. The other tests cover an empty name, a flow the
 * server does not have and a stopped server.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.td.list.new_workflow_list;
import com.td.view.work_flowview2;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Naming and creating a new work of a flow (new_workflow), which then opens for handling. */
@RunWith(RobolectricTestRunner.class)
public class NewWorkflowTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 200 checks at 25 ms, about five seconds in all, idling the main looper each time;
		// fails if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the screen as new_workflow_list does for a flow, and waits for the suggested name. */
	private new_workflow open(String flowId, String flowName) throws Exception {
		Intent intent = new Intent().putExtra("q_id", flowId).putExtra("q_name", flowName);
		new_workflow screen = Robolectric.buildActivity(new_workflow.class, intent).setup().get();
		// Before the server answers, the name is q_name followed by "(" (see the last test), so no
		// "(" means the suggestion arrived. A finishing screen also ends the wait, which the
		// missing-flow test relies on.
		waitFor(() -> !name(screen).contains("(") || screen.isFinishing());
		return screen;
	}

	private static String name(new_workflow screen) {
		return ((EditText) screen.findViewById(R.id.editName)).getText().toString();
	}

	@Test
	public void createsTheWorkAndOpensItForHandling() throws Exception {
		new_workflow screen = open("2", "加班申请");
		// The server suggests the flow name followed by " No.2" for flow 2.
		assertEquals("加班申请 No.2", name(screen));
		((EditText) screen.findViewById(R.id.editName)).setText("加班申请 No.2 周末值班");
		screen.findViewById(R.id.btnOK).performClick();
		waitFor(screen::isFinishing);

		JSONObject run = server.store().find("workflow_runs", "process_name", "加班申请 No.2 周末值班");
		assertEquals("2", run.optString("flow_id"));
		assertEquals("2", run.optString("begin_uid"));
		assertEquals("2", run.optString("handler"));
		assertEquals("todo", run.optString("status"));
		Intent handle = shadowOf(screen).getNextStartedActivity();
		assertEquals(work_flowview2.class.getName(), handle.getComponent().getClassName());
		// The handling screen gets the new run id as q_id and a detail_url built from the server's
		// base url, that run id and processId 1.
		assertEquals(run.optString("run_id"), handle.getStringExtra("q_id"));
		assertEquals(server.baseUrl() + "/mobile/workflow/handle/id/" + run.optString("run_id") + "/processId/1/index",
				handle.getStringExtra("detail_url"));
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		new_workflow screen = open("2", "加班申请");
		// The run count is taken before the click, so the check below shows no run was added.
		int runs = server.store().list("workflow_runs").length();
		((EditText) screen.findViewById(R.id.editName)).setText("");
		screen.findViewById(R.id.btnOK).performClick();
		// the latest dialog is the progress dialog until the answer comes
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& screen.getString(R.string.savefailed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The failure dialog has the savefailed title and an empty message.
		assertEquals("", shadowOf(dialog).getMessage().toString());
		assertEquals(runs, server.store().list("workflow_runs").length());
	}

	@Test
	public void aFlowThatIsGoneLeadsBackToTheFlows() throws Exception {
		new_workflow screen = open("99", "已删除的流程");
		assertTrue(screen.isFinishing());
		// For a flow the server lacks, the screen shows this toast, finishes and starts
		// new_workflow_list again.
		assertEquals("获取名称失败", ShadowToast.getTextOfLatestToast());
		assertEquals(new_workflow_list.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnreachableServerLeavesTheDefaultName() throws Exception {
		// Stopping the server first means the name request cannot be answered.
		server.stop();
		new_workflow screen = Robolectric.buildActivity(new_workflow.class,
				new Intent().putExtra("q_id", "2").putExtra("q_name", "加班申请")).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The default name, q_name followed by "(", stays, and the screen stays open.
		assertTrue(name(screen).startsWith("加班申请("));
		assertFalse(screen.isFinishing());
	}
}
