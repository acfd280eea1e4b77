/*
 * Tests writing a diary entry with newdiary against a local OaServer and a signed-in user. open()
 * fetches the diary types over HTTP with the test's own session cookie and passes them in the same
 * way diarylist does. share() drives the real org tree activity and hands its result back, and
 * attach() answers the file manager's request with a file it has written. A successful save is
 * checked through the finishing screen, the toast and the stored diaries record with its
 * attachment bytes; a failed save through the savefailed dialog title.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.lib.FileUtil;
import com.td.view.MyFileManager;
import com.zalrofen.tree_structure.Node;
import com.zalrofen.tree_structure.Tree_Structure_Activity;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/** Writing a diary entry (newdiary, saved through url_newdiary). */
@RunWith(RobolectricTestRunner.class)
public class NewDiaryTest {
	private OaServer server;
	/**
	 * Kept apart from the app's saved session, so open() can still fetch the types after a test
	 * replaces Psession.
	 */
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
		// Deleted before each test, so no org.xml left by an earlier test is present when the org
		// tree opens.
		FileUtil.getFile("org.xml").delete();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, idling the main looper each round, and fails if the
	 * condition still does not hold.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens newdiary as diarylist does: with the types of /mobile/diary/gettype, keys and names in order. */
	private newdiary open() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/mobile/diary/gettype").openConnection();
		conn.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		// Setting doOutput and writing an empty body makes the request a POST with no parameters.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(new byte[0]);
		}
		JSONObject types;
		try (InputStream in = conn.getInputStream()) {
			// The answer is one JSON object that maps each type key to its name.
			types = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		// Keys and names go into two lists in the same iteration order, so position n of one
		// matches position n of the other.
		for (Iterator<String> it = types.keys(); it.hasNext();) {
			String key = it.next();
			keys.add(key);
			names.add(types.getString(key));
		}
		Intent intent = new Intent().putStringArrayListExtra("keylist", keys).putStringArrayListExtra("valuelist", names);
		return Robolectric.buildActivity(newdiary.class, intent).setup().get();
	}

	/** Ticks the person in the org tree that newdiary opened and hands the choice back. */
	private static void share(newdiary screen, String name) throws Exception {
		screen.findViewById(R.id.btnAddShare).performClick();
		// The click must have started the org tree for a result; its intent is then replayed into
		// a real Tree_Structure_Activity.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Tree_Structure_Activity.class.getName(), started.intent.getComponent().getClassName());
		Tree_Structure_Activity tree = Robolectric.buildActivity(Tree_Structure_Activity.class, started.intent).setup().get();
		// The list is read only once linearLayout1 is hidden.
		waitFor(() -> tree.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		ListView list = (ListView) tree.findViewById(R.id.id_tree);
		ListAdapter adapter = list.getAdapter();
		// Every row whose node name matches is ticked, through a row view built from the adapter
		// for that position.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Node) adapter.getItem(i)).getName().equals(name)) {
				((CheckBox) adapter.getView(i, null, list).findViewById(R.id.id_treenode_check)).performClick();
			}
		}
		((Button) tree.findViewById(R.id.button_ok)).performClick();
		// Robolectric does not pass results between activities built separately, so the tree's
		// result code and intent are fed back to newdiary by hand.
		shadowOf(screen).receiveResult(started.intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
	}

	/** Picks a file as MyFileManager hands it back. */
	private static void attach(newdiary screen, String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// The file is written to the app's files directory first, so the path handed back exists.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		screen.findViewById(R.id.btnAddAttach).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MyFileManager.class.getName(), started.intent.getComponent().getClassName());
		// Answered the way the file manager answers: RESULT_OK with the absolute path in the
		// "file" extra.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("file", file.getAbsolutePath()));
	}

	@Test
	public void savesAnEntrySharedWithAColleagueWithItsAttachment() throws Exception {
		newdiary screen = open();
		// The subject starts prefilled with the signed-in user's display name.
		assertTrue(((EditText) screen.findViewById(R.id.editSubject)).getText().toString().startsWith("张三"));
		((EditText) screen.findViewById(R.id.editSubject)).setText("十月工作日志");
		((EditText) screen.findViewById(R.id.editcontent)).setText("完成季度总结，准备下周培训。");
		((EditText) screen.findViewById(R.id.editDate)).setText("2024-10-8");
		share(screen, "李四");
		// Each chosen person appears as a button in the share row.
		assertEquals("李四", ((Button) ((LinearLayout) screen.findViewById(R.id.LinearLayout04)).getChildAt(0)).getText());
		attach(screen, "plan.txt", "培训安排");
		// The attachment label counts the files, here one.
		assertEquals("1" + screen.getString(R.string.afile), ((TextView) screen.findViewById(R.id.attachTxt)).getText());

		screen.findViewById(R.id.btnSend).performClick();
		// The screen finishes once the save succeeds, and a success toast follows.
		waitFor(screen::isFinishing);

		assertEquals("日志保存成功", ShadowToast.getTextOfLatestToast());
		JSONObject entry = server.store().find("diaries", "subject", "十月工作日志");
		assertEquals("2", entry.getString("uid"));
		// A date typed with a one-digit day is stored with the day padded to two digits.
		assertEquals("2024-10-08", entry.getString("dia_date"));
		assertEquals("1", entry.getString("dia_type"));
		assertEquals("完成季度总结，准备下周培训。", entry.getString("content"));
		// The chosen colleague is saved as to_id 3.
		assertEquals("3", entry.getString("to_id"));
		// Attachments are stored as ids; the first id resolves to the stored file's name and
		// content.
		JSONObject file = server.store().file(entry.getJSONArray("attachments").getString(0));
		assertEquals("plan.txt", file.getString("name"));
		assertEquals("培训安排", new String(server.store().fileBytes(file), StandardCharsets.UTF_8));
	}

	@Test
	public void aPictureWithoutAFilePathAttachesNothing() throws Exception {
		newdiary screen = open();
		screen.findViewById(R.id.btnAddImage).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The picture comes back as a content URI with no file path, and the attachment area stays
		// hidden.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.GONE, screen.findViewById(R.id.attachLayout).getVisibility());
	}

	@Test
	public void aMissingTitleIsRefused() throws Exception {
		newdiary screen = open();
		((EditText) screen.findViewById(R.id.editSubject)).setText("");
		((EditText) screen.findViewById(R.id.editcontent)).setText("内容");
		screen.findViewById(R.id.btnSend).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.fill_in_the_diarytitle), shadowOf(alert).getMessage());
		assertFalse(screen.isFinishing());
		// The store keeps its four existing diaries, and the refusal alert is there at once, with
		// no wait.
		assertEquals(4, server.store().list("diaries").length());
	}

	@Test
	public void aLostSessionOrAnUnreachableServerFailsTheSave() throws Exception {
		// An id the server does not know replaces the saved session, so the save is rejected while
		// open() still works with the real session.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		newdiary screen = open();
		((EditText) screen.findViewById(R.id.editcontent)).setText("内容");
		screen.findViewById(R.id.btnSend).performClick();
		// Waits until the progress dialog has been replaced by the result dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		assertEquals(screen.getString(R.string.savefailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(screen.isFinishing());
		// No entry with q_id 5 exists after the rejected save.
		assertNull(server.store().find("diaries", "q_id", 5));

		// the server cannot be reached
		server.stop();
		// Clears the recorded dialogs, so the title checked next belongs to the second attempt.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.btnSend).performClick();
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(screen.getString(R.string.savefailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(screen.isFinishing());
	}
}
