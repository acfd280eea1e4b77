/*
 * Robolectric tests that drive Tree_Structure_Activity against a local OaServer, signed in as
 * zhangsan before each test. Each test opens the screen with intent extras, waits until loading
 * ends, and reads the tree's rows from the ListView adapter. It then ticks row checkboxes and
 * presses OK. Finally it checks the result code and the "mChoosedItems" extra, or the groups the
 * server stored.
 */
package com.zalrofen.tree_structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.lib.FileUtil;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TreeStructureActivityTest {
	/**
	 * A fresh server per test, started in start() and stopped in stop(), so groups added by one
	 * test never reach another.
	 */
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		// Removes any kept org.xml so each test starts without a stored tree;
		// aLostSessionShowsTheTreeKeptFromBefore writes its own.
		FileUtil.getFile("org.xml").delete();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 s in all, and idles the main looper each
	 * time so posted callbacks run; the last assertTrue fails the test if the condition never
	 * held.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private Tree_Structure_Activity open(Intent intent) throws Exception {
		Tree_Structure_Activity screen = Robolectric.buildActivity(Tree_Structure_Activity.class, intent).setup().get();
		// The tests treat linearLayout1 turning GONE as the tree having finished loading.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static ListView tree(Tree_Structure_Activity screen) {
		return (ListView) screen.findViewById(R.id.id_tree);
	}

	private static List<String> rows(Tree_Structure_Activity screen) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = tree(screen).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are Node objects, and a row's text is its getName().
			names.add(((Node) adapter.getItem(i)).getName());
		}
		return names;
	}

	private static void tick(Tree_Structure_Activity screen, String name) {
		ListView list = tree(screen);
		// The name must be a shown row, since indexOf gives -1 otherwise; getView builds the row
		// anew so its checkbox can be clicked without a layout pass.
		int row = rows(screen).indexOf(name);
		View view = list.getAdapter().getView(row, null, list);
		((CheckBox) view.findViewById(R.id.id_treenode_check)).performClick();
	}

	private static List<Map<String, Object>> chosen(Tree_Structure_Activity screen) {
		// Unchecked cast; the extra holds one map per chosen person.
		return (List<Map<String, Object>>) shadowOf(screen).getResultIntent().getSerializableExtra("mChoosedItems");
	}

	@Test
	public void ticksADepartmentAndReturnsItsPeopleEvenWhenCollapsed() throws Exception {
		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 1).putExtra("type", "email"));

		// 系统管理员 may be mailed by wangwu only, so zhangsan doesn't see him
		assertEquals(List.of("总经理办公室", "行政部", "张三", "技术部", "开发组", "王五", "李四"), rows(screen));
		// Ticking the department and then clicking its row collapses it, so 开发组, 王五 and 李四 drop
		// out of the rows, yet OK still returns both people under it.
		tick(screen, "技术部");
		tree(screen).performItemClick(null, rows(screen).indexOf("技术部"), 0);
		assertEquals(List.of("总经理办公室", "行政部", "张三", "技术部"), rows(screen));
		((Button) screen.findViewById(R.id.button_ok)).performClick();

		assertTrue(screen.isFinishing());
		// Request 1 answers with result code 2.
		assertEquals(2, shadowOf(screen).getResultCode());
		List<Map<String, Object>> chosen = chosen(screen);
		assertEquals(2, chosen.size());
		// People come back in row order: 王五 (uid 4) first, then 李四 (uid 3).
		assertEquals("王五", chosen.get(0).get("user_name"));
		assertEquals("4", chosen.get(0).get("user_uid"));
		assertEquals("开发组", chosen.get(0).get("dept_name"));
		assertEquals("李四", chosen.get(1).get("user_name"));
		assertEquals("3", chosen.get(1).get("user_uid"));
	}

	@Test
	public void aLostSessionShowsTheTreeKeptFromBefore() throws Exception {
		String old = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<org>\n<d id=\"9\" name=\"旧部门\" no=\"9\" pid=\"0\"/>\n"
				+ "<u id=\"7\" name=\"旧人员\" priv=\"\" mobile=\"\" email=\"\" scope=\"\" user_id=\"old\" dept=\"9\"/>\n</org>\n";
		FileUtil.write2SDFromInput("org.xml", new ByteArrayInputStream(old.getBytes(StandardCharsets.UTF_8)));
		// Replaces the signed-in session with an unknown one, so the screen must fall back to the
		// org.xml written above.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();

		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 2));

		assertEquals(List.of("旧部门", "旧人员"), rows(screen));
	}

	@Test
	public void createsAGroupOfTheTickedPeople() throws Exception {
		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 3).putExtra("type", "message"));
		assertEquals("创建群组", ((android.widget.TextView) screen.findViewById(R.id.textView1)).getText().toString());
		tick(screen, "李四");
		((Button) screen.findViewById(R.id.button_ok)).performClick();
		// The name dialog's view is the EditText for the group name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("项目组");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);

		// Request 3 answers with result code 4.
		assertEquals(4, shadowOf(screen).getResultCode());
		JSONObject group = server.store().find("groups", "group_name", "项目组");
		assertEquals("2", group.getString("manager"));
		// Members are the signed-in user "2", who is also the manager, plus 李四's uid "3".
		assertEquals("[\"2\",\"3\"]", group.getJSONArray("members").toString());
	}

	@Test
	public void aGroupWithNobodyTickedIsRefusedWithTheServersTip() throws Exception {
		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 3).putExtra("type", "message"));
		((Button) screen.findViewById(R.id.button_ok)).performClick();
		// Confirms without ticking anyone, so the toast text is the server's refusal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("请选择群组成员", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The refusal leaves the screen open and stores no group.
		assertEquals(0, server.store().list("groups").length());
	}

	@Test
	public void aSecondOkAfterARefusedGroupPostsOnlyThePeopleTickedNow() throws Exception {
		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 3).putExtra("type", "message"));
		tick(screen, "李四");
		((Button) screen.findViewById(R.id.button_ok)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An empty name is refused with a toast before anything is stored.
		waitFor(() -> "请输入群组名".equals(ShadowToast.getTextOfLatestToast()));
		// Ticking 李四 again unticks him, so the second OK posts only 王五 (uid 4) beside the
		// signed-in user 2.
		tick(screen, "李四");
		tick(screen, "王五");
		((Button) screen.findViewById(R.id.button_ok)).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("项目组");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);

		assertEquals("[\"2\",\"4\"]", server.store().find("groups", "group_name", "项目组").getJSONArray("members").toString());
	}

	@Test
	public void addsTheTickedPeopleToAGroup() throws Exception {
		// An existing group whose only member is uid "2".
		server.store().add("groups", new JSONObject().put("group_id", "1").put("group_name", "项目组")
				.put("manager", "2").put("members", new JSONArray().put("2")));
		// Request 4 adds to the group given by group_id.
		Tree_Structure_Activity screen = open(new Intent().putExtra("request", 4).putExtra("group_id", "1"));
		tick(screen, "王五");
		((Button) screen.findViewById(R.id.button_ok)).performClick();

		waitFor(screen::isFinishing);
		assertEquals(4, shadowOf(screen).getResultCode());
		// 王五's uid 4 is appended to the existing member "2".
		assertEquals("[\"2\",\"4\"]", server.store().find("groups", "group_id", "1").getJSONArray("members").toString());
	}
}
