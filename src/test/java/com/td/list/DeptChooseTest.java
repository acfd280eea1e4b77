/*
 * Checks the department picker opened with type "email", against a local test server that each
 * test signs in to. The open helper waits for the loading dialog to close. tapRow clicks a row and
 * returns its label, so a test can tick a department and confirm which one it ticked. OnOK then
 * either finishes with the people of the ticked departments or shows a toast and keeps the screen.
 * The last tests break the stored session to check the empty state and the select-all and invert
 * buttons with nothing loaded.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Expects result code 2 with the chosen people serialized under "mChoosedItems" as a list of maps.
 */
@RunWith(RobolectricTestRunner.class)
public class DeptChooseTest {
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

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static deptchoose open() throws Exception {
		deptchoose screen = Robolectric.buildActivity(deptchoose.class, new Intent().putExtra("type", "email")).setup().get();
		// The screen counts as loaded once the latest dialog, its progress dialog, is no longer
		// showing.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}

	/** Taps the row and returns the text it shows. */
	private static String tapRow(deptchoose screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.humanchooselist);
		// The row view is built fresh, clicked, then read, so the label returned is the one for
		// the position clicked.
		View view = list.getAdapter().getView(row, null, list);
		list.performItemClick(view, row, row);
		return ((TextView) view.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void returnsThePeopleOfTheTickedDepartments() throws Exception {
		deptchoose screen = open();
		// Four rows are expected from the test data: three top-level departments and one
		// subdepartment.
		assertEquals(4, ((ListView) screen.findViewById(R.id.humanchooselist)).getAdapter().getCount());
		assertEquals("技术部", tapRow(screen, 2));
		// The two leading spaces mark 开发组 as nested under 技术部.
		assertEquals("  开发组", tapRow(screen, 3));
		// OnOK is called directly with a null view; the test only relies on it reading the ticked
		// rows.
		screen.OnOK(null);
		waitFor(screen::isFinishing);

		assertEquals(2, shadowOf(screen).getResultCode());
		List<Map<String, Object>> people = (List<Map<String, Object>>) shadowOf(screen).getResultIntent()
				.getSerializableExtra("mChoosedItems");
		// Ticking 技术部 and its subdepartment yields two people. The first is 李四 with uid "3", and
		// the second belongs to 开发组.
		assertEquals(2, people.size());
		assertEquals("李四", people.get(0).get("user_name"));
		assertEquals("3", people.get(0).get("user_uid"));
		assertEquals("开发组", people.get(1).get("dept_name"));
	}

	@Test
	public void nothingTickedAsksForAChoice() throws Exception {
		deptchoose screen = open();
		// With no row ticked the toast appears at once, so no wait is needed before checking it.
		screen.OnOK(null);

		assertEquals("请选择要发送的人员", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aDepartmentWhosePeopleAreHiddenFromTheSenderGivesNobody() throws Exception {
		deptchoose screen = open();
		// The people of 总经理办公室 are not visible to this sender, so the lookup returns nobody and
		// OnOK reports a failure instead of finishing.
		assertEquals("总经理办公室", tapRow(screen, 0));
		screen.OnOK(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("选择部门人员失败，请重新选择!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aLostSessionShowsNoData() throws Exception {
		// Replacing the stored session makes the department load fail, which the screen shows with
		// its no-data layout.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		deptchoose screen = open();

		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
	}

	@Test
	public void selectAllAndInvertWithNoDepartmentsKeepTheScreen() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		deptchoose screen = open();
		// Both buttons are pressed with an empty list; the screen is expected to stay open rather
		// than finish or crash.
		screen.findViewById(R.id.button_chooseall).performClick();
		screen.findViewById(R.id.button_choosecontrary).performClick();

		assertFalse(screen.isFinishing());
	}
}
