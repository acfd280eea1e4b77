/*
 * Exercises the group chat screen, the group info page, a member's profile and the group editor as
 * Robolectric activities against a local test server seeded before each test with one group
 * (manager uid 2, members 2, 3 and 4) and two text messages. The screens load asynchronously, so
 * waitFor polls the main looper until a condition holds, and ready() treats the loading layout
 * turning GONE as the sign that data is bound. Activities are built one by one, so a result from
 * one screen is passed to the next by hand with receiveResult. Assertions read both the widgets
 * and the server's store to confirm what the screens wrote.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.ChatEntity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The group 项目组 (manager 张三, members 张三, 李四, 王五): chatting in it (GroupMessageview), its
 * page (GroupMessage) with a member's profile (userview), and editing it (EditGroupMessage).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {
	private OaServer server;

	/** The group and two messages in it, as the org tree's "create group" and two members would leave them. */
	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// The group's remark is seeded so that the edit test can check that a field the editor
		// leaves alone survives a save.
		server.store().add("groups", new JSONObject().put("group_id", "1").put("group_name", "项目组")
				.put("manager", "2").put("members", new JSONArray().put("2").put("3").put("4"))
				.put("group_introduction", "新办公系统项目的日常沟通").put("group_subject", "第三季度上线")
				.put("remark", "工作时间内回复"));
		// Message 5 has been read only by its sender (uid 3), so opening the chat as uid 2 should
		// append "2" to read_by.
		server.store().add("chat_messages", new JSONObject().put("id", 5).put("kind", "group").put("from_uid", "3")
				.put("group_id", "1").put("content", "大家今天下班前提交本周进度。").put("cate", "text")
				.put("send_time", "2024-05-06 09:00:00").put("timestamp", 1714957200000L)
				.put("read_by", new JSONArray().put("3")));
		// Message 6 already lists uid 2 in read_by, unlike message 5.
		server.store().add("chat_messages", new JSONObject().put("id", 6).put("kind", "group").put("from_uid", "4")
				.put("group_id", "1").put("content", "收到").put("cate", "text")
				.put("send_time", "2024-05-06 09:02:00").put("timestamp", 1714957320000L)
				.put("read_by", new JSONArray().put("4").put("2")));
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each round so that
	 * posted callbacks run; the final assert fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static <T extends Activity> T ready(T screen) throws InterruptedException {
		// The test treats linearLayout1 turning GONE as the end of loading, so the returned screen
		// has its data bound or its load has given up.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static GroupMessageview chat() throws InterruptedException {
		Intent intent = new Intent().putExtra("q_id", "1").putExtra("q_name", "项目组");
		return ready(Robolectric.buildActivity(GroupMessageview.class, intent).setup().get());
	}

	private static GroupMessage page() throws InterruptedException {
		// The group page takes the group id under the q_uid extra.
		return ready(Robolectric.buildActivity(GroupMessage.class, new Intent().putExtra("q_uid", "1")).setup().get());
	}

	private static int rows(Activity screen, int list) {
		ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
		// A ListView with no adapter yet counts as zero rows, so waitFor can poll before the
		// screen binds any data.
		return adapter == null ? 0 : adapter.getCount();
	}

	private static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.chatlist);
		// Asks the adapter for a fresh view of the row instead of relying on which children the
		// list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private JSONObject group() {
		return server.store().find("groups", "group_id", "1");
	}

	@Test
	public void chatsInTheGroup() throws Exception {
		// This user sends as uid 2 (see the from_uid check below), the group's manager.
		SignIn.as(server, "zhangsan", "123456");
		GroupMessageview screen = chat();
		assertEquals("项目组", text(screen, R.id.textView1));
		assertEquals(2, rows(screen, R.id.chatlist));
		View first = row(screen, 0);
		assertEquals("大家今天下班前提交本周进度。", text(first, R.id.txvInfo));
		assertEquals("李四", text(first, R.id.send_nameText));
		// A message from another member uses the group_chata layout, while the user's own message
		// at row 2 uses group_chatb.
		assertEquals(R.layout.group_chata, ((ChatEntity) ((ListView) screen.findViewById(R.id.chatlist)).getAdapter().getItem(0)).getLayoutID());
		// Opening the chat marks message 5 as read: "2" is appended after the sender's "3", in
		// that order.
		assertEquals(new JSONArray().put("3").put("2").toString(),
				server.store().find("chat_messages", "id", "5").getJSONArray("read_by").toString());

		((EditText) screen.findViewById(R.id.editContent)).setText("进度已提交");
		screen.findViewById(R.id.btn_send).performClick();
		// Sending is asynchronous, so the test waits for the list to grow from 2 to 3 rows.
		waitFor(() -> rows(screen, R.id.chatlist) == 3);
		assertEquals("进度已提交", text(row(screen, 2), R.id.txvInfo));
		assertEquals(R.layout.group_chatb, ((ChatEntity) ((ListView) screen.findViewById(R.id.chatlist)).getAdapter().getItem(2)).getLayoutID());
		JSONObject sent = server.store().find("chat_messages", "content", "进度已提交");
		assertEquals("1", sent.getString("group_id"));
		assertEquals("2", sent.getString("from_uid"));

		// imageButton1 opens the group page, passing the group id under q_uid.
		screen.findViewById(R.id.imageButton1).performClick();
		Intent info = shadowOf(screen).getNextStartedActivity();
		assertEquals(GroupMessage.class.getName(), info.getComponent().getClassName());
		assertEquals("1", info.getStringExtra("q_uid"));
	}

	@Test
	public void sendsAPictureToTheGroup() throws Exception {
		SignIn.as(server, "lisi", "123456");
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("Web_version", "2.0.20170320").commit();
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "board.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 30×40 PNG gives the preview and upload steps decodable image data.
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		GroupMessageview screen = chat();
		GridView grid = (GridView) screen.findViewById(R.id.funtionGrid);
		// Grid item 0 starts a picker for a result; the picked file's URI is then returned to the
		// chat as that result.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Picking leads to a preview screen marked with type "groupmessage"; confirming it there
		// and handing its result back to the chat sends the picture.
		ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("groupmessage", preview.intent.getStringExtra("type"));
		showimageview show = Robolectric.buildActivity(showimageview.class, preview.intent).setup().get();
		show.OnOK(show.findViewById(R.id.imageView1));
		waitFor(show::isFinishing);
		shadowOf(screen).receiveResult(preview.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());

		waitFor(() -> rows(screen, R.id.chatlist) == 3);
		assertEquals(View.VISIBLE, row(screen, 2).findViewById(R.id.icon_image).getVisibility());
		// A picture is stored as a message with the placeholder content "[图片]" and a file whose
		// stored name is the one uploaded.
		JSONObject sent = server.store().find("chat_messages", "content", "[图片]");
		assertEquals("1", sent.getString("group_id"));
		assertEquals("3", sent.getString("from_uid"));
		assertEquals("board.png", server.store().file(sent.getString("file")).getString("name"));
	}

	@Test
	public void theManagerRemovesAMemberFromTheirProfile() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		GroupMessage screen = page();
		assertEquals("项目组", text(screen, R.id.groupname));
		// Three members give "3人", and the grid holds 4 cells: one per member plus a fourth cell
		// that starts adding members.
		assertEquals("3人", text(screen, R.id.groupsize));
		assertEquals("新办公系统项目的日常沟通", text(screen, R.id.group_introduction));
		// imageButton1 is shown to the manager only; a non-manager sees it GONE.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageButton1).getVisibility());
		GridView grid = (GridView) screen.findViewById(R.id.humenlist_gridview);
		assertEquals(4, grid.getAdapter().getCount());

		// Cell 2 is the third member, uid 4.
		View wangwu = grid.getAdapter().getView(2, null, grid);
		assertEquals("王五", text(wangwu, R.id.name));
		wangwu.performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(userview.class.getName(), started.intent.getComponent().getClassName());
		userview profile = Robolectric.buildActivity(userview.class, started.intent).setup().get();
		// The profile fills linearLayout1 once its data arrives, so any child means it has loaded.
		waitFor(() -> ((android.widget.LinearLayout) profile.findViewById(R.id.linearLayout1)).getChildCount() > 0);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.delete_button).getVisibility());
		profile.findViewById(R.id.delete_button).performClick();
		// Delete finishes the profile with a result, and returning that result makes the group
		// page reload its members.
		assertTrue(profile.isFinishing());
		shadowOf(screen).receiveResult(started.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		waitFor(() -> text(screen, R.id.groupsize).equals("2人"));

		// uid 4 is gone from members, and the grid drops to 3 cells: two members plus the add
		// cell.
		assertEquals(new JSONArray().put("2").put("3").toString(), group().getJSONArray("members").toString());
		assertEquals(3, ((GridView) screen.findViewById(R.id.humenlist_gridview)).getAdapter().getCount());
	}

	@Test
	public void aReloadThatCannotReachTheServerKeepsTheMembers() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		GroupMessage screen = page();
		GridView grid = (GridView) screen.findViewById(R.id.humenlist_gridview);
		// Cell 3 is the add cell, which starts the add-member screen for a result.
		grid.getAdapter().getView(3, null, grid).performClick();
		ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
		// The server is stopped before the result arrives, so the reload that follows it cannot
		// reach the server.
		server.stop();
		// AsyncTasks run inline on the calling thread here, so the reload has finished before the
		// asserts; reset() in finally restores the default executor for other tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			// Result code 4 with no data is what this test hands back from the add-member screen.
			shadowOf(screen).receiveResult(add.intent, 4, null);
			ShadowLooper.idleMainLooper();
		} finally {
			ShadowPausedAsyncTask.reset();
		}

		// The failed reload leaves the four cells and their names in place.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("王五", text(grid.getAdapter().getView(2, null, grid), R.id.name));
	}

	@Test
	public void theManagerEditsTheGroup() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		GroupMessage screen = page();
		screen.findViewById(R.id.imageButton1).performClick();
		// The page finishes itself when it opens the editor, and the editor starts a new group
		// page after a save.
		assertTrue(screen.isFinishing());
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditGroupMessage.class.getName(), edit.getComponent().getClassName());
		EditGroupMessage editor = Robolectric.buildActivity(EditGroupMessage.class, edit).setup().get();
		// The editor is filled in with the stored subject.
		assertEquals("第三季度上线", ((EditText) editor.findViewById(R.id.subject)).getText().toString());
		((EditText) editor.findViewById(R.id.groupname)).setText("新系统项目组");
		((EditText) editor.findViewById(R.id.subject)).setText("十月验收");
		editor.findViewById(R.id.imageButton1).performClick();
		waitFor(editor::isFinishing);

		assertEquals("新系统项目组", group().getString("group_name"));
		assertEquals("十月验收", group().getString("group_subject"));
		// A field the editor was not asked to change keeps its value after the save.
		assertEquals("工作时间内回复", group().getString("remark"));
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(GroupMessage.class.getName(), back.getComponent().getClassName());
		assertEquals("1", back.getStringExtra("q_uid"));
	}

	@Test
	public void aMemberWhoIsNotTheManagerCanNeitherManageNorEdit() throws Exception {
		SignIn.as(server, "lisi", "123456");
		GroupMessage screen = page();
		assertEquals(View.GONE, screen.findViewById(R.id.imageButton1).getVisibility());
		// A non-manager sees only the three member cells, without the add cell.
		assertEquals(3, ((GridView) screen.findViewById(R.id.humenlist_gridview)).getAdapter().getCount());

		// An editor intent is built by hand, since a non-manager has no button to open it; the
		// server answers with a toast and leaves the name unchanged.
		Intent edit = new Intent().putExtra("group_id", "1").putExtra("group_name", "李四的群");
		EditGroupMessage editor = Robolectric.buildActivity(EditGroupMessage.class, edit).setup().get();
		editor.findViewById(R.id.imageButton1).performClick();
		waitFor(() -> "只有群主可以管理群组".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("项目组", group().getString("group_name"));
	}

	@Test
	public void theGroupPageStopsLoadingWhenTheServerIsGone() throws Exception {
		SignIn.as(server, "zhangsan", "123456");
		server.stop();
		GroupMessage screen = page();
		// With the server gone before the page opens, loading still ends but the member grid never
		// receives an adapter.
		assertNull(((GridView) screen.findViewById(R.id.humenlist_gridview)).getAdapter());
	}

	@Test
	public void someoneOutsideTheGroupSeesNothingAndCannotSend() throws Exception {
		// This user is not a member of the group.
		SignIn.as(server, "admin", "admin123");
		GroupMessageview screen = chat();
		// No messages are shown to an outsider, so the empty-state layout is visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_ll).getVisibility());
		((EditText) screen.findViewById(R.id.editContent)).setText("我也来说一句");
		screen.findViewById(R.id.btn_send).performClick();
		// Waits for any toast, then checks its exact text and that no message was stored.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("您不是该群组的成员", ShadowToast.getTextOfLatestToast());
		List<JSONObject> sent = server.store().findAll("chat_messages", "content", "我也来说一句");
		assertEquals(0, sent.size());
	}
}
