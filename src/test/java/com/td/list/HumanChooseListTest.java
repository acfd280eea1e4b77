/*
 * Tests the people search reached from the org tree. Each test opens the tree with a request code,
 * taps its search field to capture the search screen's intent, builds that screen, types a word
 * and waits for the loading view to hide. Choosing a row and pressing OK finishes the search.
 * Since the tests hold both activities, the search result is fed back to the tree by hand through
 * the tree and started fields, which search must set first.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.lib.FileUtil;
import com.zalrofen.tree_structure.Tree_Structure_Activity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Finding people by name from the org tree's search field. */
@RunWith(RobolectricTestRunner.class)
public class HumanChooseListTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		// The cached org file is deleted so the tree loads its org data from this test's server.
		FileUtil.getFile("org.xml").delete();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times at 50 ms, idling the main looper each time, then fails if the
	 * condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Kept in fields so a test can deliver the search's result to the tree that started it.
	 */
	private Tree_Structure_Activity tree;
	private ShadowActivity.IntentForResult started;

	/** Opens the org tree with the request, taps its search field and opens the search it starts. */
	private humanchooselist search(Intent treeIntent) throws Exception {
		tree = Robolectric.buildActivity(Tree_Structure_Activity.class, treeIntent).setup().get();
		// The tree's loading view must be gone before its search field is tapped.
		waitFor(() -> tree.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		tree.findViewById(R.id.editname).performClick();
		started = shadowOf(tree).getNextStartedActivityForResult();
		assertEquals(humanchooselist.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(humanchooselist.class, started.intent).setup().get();
	}

	private static ListView find(humanchooselist screen, String word) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.humanchooselist);
		((EditText) screen.findViewById(R.id.editname)).setText(word);
		// The search runs after typing, and the hidden loading view marks it done.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return list;
	}

	private static void tapRow(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void findsAPersonByLoginNameAndTheTreeReturnsTheChoice() throws Exception {
		humanchooselist screen = search(new Intent().putExtra("request", 1).putExtra("type", "message"));
		// The word is matched against login names, so "LI" finds 李四.
		ListView list = find(screen, "LI");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", ((Map<String, Object>) list.getAdapter().getItem(0)).get("user_name"));
		tapRow(list, 0);
		screen.findViewById(R.id.button_ok).performClick();

		assertTrue(screen.isFinishing());
		// Handing back RESULT_OK makes the tree finish with result code 2 and the chosen people
		// under mChoosedItems.
		shadowOf(tree).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(tree.isFinishing());
		assertEquals(2, shadowOf(tree).getResultCode());
		List<Map<String, Object>> chosen = (List<Map<String, Object>>) shadowOf(tree).getResultIntent()
				.getSerializableExtra("mChoosedItems");
		assertEquals(1, chosen.size());
		assertEquals("3", chosen.get(0).get("user_uid"));
		assertEquals("李四", chosen.get(0).get("user_name"));
	}

	@Test
	public void aPersonHiddenFromTheSenderIsNotFound() throws Exception {
		// With type email the admin account is left out, so the search shows the no-data view and
		// an empty adapter.
		humanchooselist screen = search(new Intent().putExtra("request", 1).putExtra("type", "email"));
		ListView list = find(screen, "admin");

		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void addsTheFoundPersonToTheGroup() throws Exception {
		// A group with member "2" only; request 4 makes the search add its choice to this group.
		server.store().add("groups", new JSONObject().put("group_id", "1").put("group_name", "项目组")
				.put("manager", "2").put("members", new JSONArray().put("2")));
		humanchooselist screen = search(new Intent().putExtra("request", 4).putExtra("group_id", "1"));
		ListView list = find(screen, "王");
		tapRow(list, 0);
		screen.findViewById(R.id.button_ok).performClick();
		waitFor(screen::isFinishing);

		assertEquals(4, shadowOf(screen).getResultCode());
		// The found person's uid 4 is appended after the existing member, and the search finishes
		// with code 4, which the tree passes on.
		assertEquals("[\"2\",\"4\"]", server.store().find("groups", "group_id", "1").getJSONArray("members").toString());
		shadowOf(tree).receiveResult(started.intent, 4, shadowOf(screen).getResultIntent());
		assertEquals(4, shadowOf(tree).getResultCode());
	}

	@Test
	public void tappingAChosenPersonTakesHimOff() throws Exception {
		humanchooselist screen = search(new Intent().putExtra("request", 1));
		ListView list = find(screen, "zhang");
		tapRow(list, 0);
		// An empty word lists only the chosen people, so one row remains; tapping it again takes
		// that person off and empties the list, and the screen stays open.
		list = find(screen, "");
		assertEquals(1, list.getAdapter().getCount());
		tapRow(list, 0);

		assertEquals(0, list.getAdapter().getCount());
		assertFalse(screen.isFinishing());
	}
}
