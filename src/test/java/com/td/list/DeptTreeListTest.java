/*
 * Checks the department tree screen against a local test server that each test signs in to.
 * Opening waits until the list has an adapter. Rows are read back as department names from freshly
 * built row views. Clicking a department with children expands them in place. Ticking a row's
 * check box finishes the screen with that department's name and id. A department without children
 * only shows a toast, and a broken session leaves the adapter empty.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The result code 2 and the dept_name and dept_id extras are what a caller of this screen reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeptTreeListTest {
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

	private static depttreelist open() throws Exception {
		depttreelist screen = Robolectric.buildActivity(depttreelist.class).setup().get();
		// Loading is judged by the adapter being set, which also happens when the load fails, as
		// the last test relies on.
		waitFor(() -> ((ListView) screen.findViewById(R.id.treeviewlist)).getAdapter() != null);
		return screen;
	}

	private static ListView list(depttreelist screen) {
		return (ListView) screen.findViewById(R.id.treeviewlist);
	}

	/**
	 * Builds a new view for the position each time, so clicks and reads always use the adapter's
	 * current contents.
	 */
	private static View row(depttreelist screen, int row) {
		return list(screen).getAdapter().getView(row, null, list(screen));
	}

	private static List<String> rows(depttreelist screen) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(screen).getAdapter().getCount(); i++) {
			names.add(((TextView) row(screen, i).findViewById(R.id.dept_nameText)).getText().toString());
		}
		return names;
	}

	@Test
	public void opensADepartmentAndReturnsTheTickedSubdepartment() throws Exception {
		depttreelist screen = open();
		assertEquals(List.of("总经理办公室", "行政部", "技术部"), rows(screen));
		// Clicking 技术部 at position 2 inserts its subdepartment 开发组 directly below it, growing the
		// list from three rows to four.
		list(screen).performItemClick(row(screen, 2), 2, 2);
		assertEquals(List.of("总经理办公室", "行政部", "技术部", "开发组"), rows(screen));
		// Ticking the check box in row 3 returns 开发组 with id "4" and finishes the screen without a
		// separate confirm step.
		row(screen, 3).findViewById(R.id.check).performClick();

		assertTrue(screen.isFinishing());
		assertEquals(2, shadowOf(screen).getResultCode());
		assertEquals("开发组", shadowOf(screen).getResultIntent().getStringExtra("dept_name"));
		assertEquals("4", shadowOf(screen).getResultIntent().getStringExtra("dept_id"));
	}

	@Test
	public void aDepartmentWithoutSubdepartmentsOnlyShowsItsName() throws Exception {
		depttreelist screen = open();
		// 行政部 has no subdepartments, so the click shows its name as a toast and leaves the list at
		// three rows.
		list(screen).performItemClick(row(screen, 1), 1, 1);

		assertEquals("行政部", ShadowToast.getTextOfLatestToast());
		assertEquals(3, list(screen).getAdapter().getCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aLostSessionShowsNoDepartments() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		depttreelist screen = open();

		// The adapter exists but holds no rows when the session is rejected.
		assertEquals(0, list(screen).getAdapter().getCount());
	}
}
