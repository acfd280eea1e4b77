/*
 * Drives the compose-mail screen (newemail) under Robolectric against a local OaServer signed in
 * as zhangsan, then reads back what the server stored. Each test builds the screen and fills it
 * through the helpers. choose picks a person in the org tree and returns the result to the screen,
 * shown reads the first chosen name in a row, and type sets a field. Sending runs off the main
 * thread, so the tests poll with waitFor, which also idles the main looper so posted results reach
 * the screen. The server and the sign-in are created fresh in start and shut down in stop for
 * every test.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NewEmailTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		// A new server per test keeps rows stored by one test out of the counts checked by the
		// next.
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		// Removes any org.xml left by an earlier test, so each test starts without that file.
		FileUtil.getFile("org.xml").delete();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Checks done up to 100 times with 50 ms sleeps, about five seconds in all, idling the main
	 * looper between checks so callbacks posted from background threads run. The final assertTrue
	 * fails the test if the condition never held. If done turns true on the third check, the loop
	 * sleeps twice.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the org tree that the screen started with this button, ticks the person and hands the choice back. */
	private static void choose(newemail screen, int button, String person) throws Exception {
		screen.findViewById(button).performClick();
		// The button must have started the tree for a result; this takes that request so the same
		// intent can later be matched in receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Tree_Structure_Activity.class.getName(), started.intent.getComponent().getClassName());
		// The tree is built from the screen's own intent, so it sees whatever extras the screen
		// passed.
		Tree_Structure_Activity tree = Robolectric.buildActivity(Tree_Structure_Activity.class, started.intent).setup().get();
		// The adapter is read only after the tree hides its linearLayout1.
		waitFor(() -> tree.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		ListView list = (ListView) tree.findViewById(R.id.id_tree);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row whose name matches is ticked, so duplicate names are all ticked; with no
			// match nothing is ticked and the screen gets an empty choice.
			if (((Node) adapter.getItem(i)).getName().equals(person)) {
				((CheckBox) adapter.getView(i, null, list).findViewById(R.id.id_treenode_check)).performClick();
			}
		}
		((Button) tree.findViewById(R.id.button_ok)).performClick();
		// Passes the tree's result code and intent to the screen as if the tree had finished,
		// which is what fills the receiver or copy row.
		shadowOf(screen).receiveResult(started.intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
	}

	private static String shown(newemail screen, int row) {
		LinearLayout layout = (LinearLayout) screen.findViewById(row);
		// Only the first button of the row is read; an empty row gives "" instead of failing.
		return layout.getChildCount() == 0 ? "" : ((Button) layout.getChildAt(0)).getText().toString();
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void sendsToChosenPeopleWithACopyAndAnAttachment() throws Exception {
		// An intent with no extras starts the screen with no preset receiver.
		newemail screen = Robolectric.buildActivity(newemail.class, new Intent()).setup().get();
		choose(screen, R.id.btnAddReceiver, "李四");
		choose(screen, R.id.btnAddCopy, "王五");
		// Chosen receivers appear in linearLayout1 and chosen copies in LinearLayout01.
		assertEquals("李四", shown(screen, R.id.linearLayout1));
		assertEquals("王五", shown(screen, R.id.LinearLayout01));

		// The attachment lives in the app's files dir; its name and bytes are compared on the
		// server at the end.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "周报.txt");
		Files.write(file.toPath(), "本周完成三项任务。\n".getBytes(StandardCharsets.UTF_8));
		screen.findViewById(R.id.btnAddAttach).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MyFileManager.class.getName(), picker.intent.getComponent().getClassName());
		// Stands in for the file manager returning RESULT_OK with the path under the "file" extra.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
		assertEquals("1个附件", ((TextView) screen.findViewById(R.id.attachTxt)).getText().toString());

		type(screen, R.id.editWebmail, "partner@example.com");
		type(screen, R.id.editSubject, "下周出差安排");
		type(screen, R.id.editContent, "下周二去上海，周四返回。");
		screen.findViewById(R.id.btnSend).performClick();
		// The screen finishes only after a successful send, so this waits for the whole upload and
		// send.
		waitFor(screen::isFinishing);

		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		JSONObject sent = server.store().find("email_bodies", "subject", "下周出差安排");
		// The sender is expected as uid 2, the signed-in user; the receiver 李四 is expected as 3
		// and the copy 王五 as 4.
		assertEquals("2", sent.getString("from"));
		assertEquals("3", sent.getString("to"));
		assertEquals("4", sent.getString("cc"));
		assertEquals("partner@example.com", sent.getString("webmail"));
		assertEquals("下周二去上海，周四返回。", sent.getString("content"));
		// The body stores attachment ids; the first id is resolved to the stored file record.
		JSONObject attached = server.store().file(sent.getJSONArray("attachments").getString(0));
		assertEquals("周报.txt", attached.getString("name"));
		assertEquals("本周完成三项任务。\n", new String(server.store().fileBytes(attached), StandardCharsets.UTF_8));
		// One inbox row per recipient: the receiver and the copy each get one, expected in the
		// order 3 then 4.
		assertEquals(2, server.store().findAll("email_inbox", "body_id", sent.getString("id")).size());
		assertEquals("3", server.store().findAll("email_inbox", "body_id", sent.getString("id")).get(0).getString("uid"));
		assertEquals("4", server.store().findAll("email_inbox", "body_id", sent.getString("id")).get(1).getString("uid"));
	}

	@Test
	public void withNoRecipientTheScreenRefusesToSend() throws Exception {
		newemail screen = Robolectric.buildActivity(newemail.class, new Intent()).setup().get();
		type(screen, R.id.editSubject, "无人可收");
		screen.findViewById(R.id.btnSend).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The refusal is checked with no waitFor, so the alert must appear during the click
		// itself.
		assertEquals(screen.getString(R.string.select_at_least), shadowOf(alert).getMessage().toString());
		assertFalse(screen.isFinishing());
		// No new body was stored: the count stays at the value the test expects before any send.
		assertEquals(7, server.store().list("email_bodies").length());
	}

	@Test
	public void withALostSessionTheMailIsNotSent() throws Exception {
		// Replaces the stored Psession with a value the server does not know, so the send is
		// rejected.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		// user_id and user_name extras preset the receiver, so the no-recipient check passes and
		// the send reaches the server.
		Intent intent = new Intent().putExtra("user_id", "3").putExtra("user_name", "李四");
		newemail screen = Robolectric.buildActivity(newemail.class, intent).setup().get();
		assertEquals("李四", shown(screen, R.id.linearLayout1));
		type(screen, R.id.editSubject, "会话已失效");
		screen.findViewById(R.id.btnSend).performClick();
		// While sending, the latest dialog is the progress dialog; any other dialog being latest
		// means the answer arrived.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.sendfailed), shadowOf(alert).getTitle().toString());
		// The server's raw answer, IsLost, is shown as the message under the sendfailed title.
		assertEquals("IsLost", shadowOf(alert).getMessage().toString());
		assertFalse(screen.isFinishing());
		assertEquals(null, server.store().find("email_bodies", "subject", "会话已失效"));
	}
}
