/*
 * Runs the diary edit flow against a local OaServer. Each test starts the server and signs in.
 * edit() opens entry 1 in diaryview and follows its edit button into editdiary. The tests then
 * check both the screen and the server's stored entry. Background requests are awaited with
 * waitFor, which keeps running the main looper so that results posted to the main thread are
 * delivered.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.td.view.MyFileManager;
import com.td.view.diaryview;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Editing an entry: diaryview's 编辑 opens editdiary, which saves through url_newdiary with the entry's q_id. */
@RunWith(RobolectricTestRunner.class)
public class EditDiaryTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// The session is kept so a test can end it on the server.
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time;
		// the final assertion fails the test if the condition never holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Reads entry 1 in diaryview, taps 编辑 and opens the editdiary it starts, its types loaded. */
	private static editdiary edit() throws Exception {
		diaryview view = Robolectric.buildActivity(diaryview.class, new Intent().putExtra("q_id", "1")).setup().get();
		// The edit button closes diaryview and starts editdiary, and the next started intent is
		// the one that carries the entry over.
		view.findViewById(R.id.editButton).performClick();
		assertTrue(view.isFinishing());
		Intent started = shadowOf(view).getNextStartedActivity();
		assertEquals(editdiary.class.getName(), started.getComponent().getClassName());
		// The intent diaryview started is handed to editdiary as it is, so the new screen gets
		// exactly the extras diaryview set.
		editdiary screen = Robolectric.buildActivity(editdiary.class, started).setup().get();
		Spinner spinner = (Spinner) screen.findViewById(R.id.spinner1);
		// Two items mean the diary types have arrived from the server; tests change the type only
		// after this.
		waitFor(() -> spinner.getAdapter().getCount() == 2);
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private JSONObject entry() {
		// The server's record for q_id 1, read afresh on each call so that it reflects the latest
		// save.
		return server.store().find("diaries", "q_id", 1);
	}

	@Test
	public void changesTheEntryAndAddsAnAttachment() throws Exception {
		editdiary screen = edit();
		Spinner spinner = (Spinner) screen.findViewById(R.id.spinner1);
		assertEquals("工作日志", spinner.getSelectedItem());
		assertEquals("2024-09-23", text(screen, R.id.editDate));
		assertEquals("张三2024-09-23工作日志", text(screen, R.id.editSubject));
		assertEquals("整理本周工作计划，完成行政部九月考勤汇总。", text(screen, R.id.editcontent));
		// Editing an existing entry hides the share section.
		assertEquals(View.GONE, screen.findViewById(R.id.shareLayout).getVisibility());
		ListView attachments = (ListView) screen.findViewById(R.id.listView1);
		// The entry's existing attachment is listed first.
		assertEquals("weekly-plan.txt", ((java.util.Map<?, ?>) attachments.getAdapter().getItem(0)).get("fileName"));

		// Index 1 is chosen here and is expected back as dia_type "2" after the save.
		spinner.setSelection(1);
		((EditText) screen.findViewById(R.id.editcontent)).setText("整理本周工作计划。");
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "summary.txt");
		// A real file is written to the app's files directory so that the upload has bytes to
		// read.
		Files.write(file.toPath(), "九月小结".getBytes(StandardCharsets.UTF_8));
		screen.findViewById(R.id.btnAddAttach).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MyFileManager.class.getName(), started.intent.getComponent().getClassName());
		// The file manager's reply is faked, with the chosen path in the "file" extra.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("file", file.getAbsolutePath()));
		// The attachment count now reads 2: the kept attachment plus the new one.
		assertEquals("2" + screen.getString(R.string.afile), text(screen, R.id.attachTxt));

		screen.findViewById(R.id.btnSend).performClick();
		// The save runs in the background, and the screen finishes once the server has accepted
		// it.
		waitFor(screen::isFinishing);

		assertEquals("日志保存成功", ShadowToast.getTextOfLatestToast());
		// After the save the store holds four diaries, and entry 1 has the new type and content
		// while the subject is unchanged.
		assertEquals(4, server.store().list("diaries").length());
		assertEquals("2", entry().getString("dia_type"));
		assertEquals("整理本周工作计划。", entry().getString("content"));
		assertEquals("张三2024-09-23工作日志", entry().getString("subject"));
		assertEquals("3", entry().getString("to_id"));
		JSONArray files = entry().getJSONArray("attachments");
		// Attachments stay in order, the existing one first and the added one second, with its
		// bytes intact.
		assertEquals(2, files.length());
		assertEquals("weekly-plan.txt", server.store().file(files.getString(0)).getString("name"));
		JSONObject added = server.store().file(files.getString(1));
		assertEquals("summary.txt", added.getString("name"));
		assertEquals("九月小结", new String(server.store().fileBytes(added), StandardCharsets.UTF_8));
	}

	@Test
	public void aPictureWithoutAFilePathAttachesNothing() throws Exception {
		editdiary screen = edit();
		screen.findViewById(R.id.btnAddImage).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The image picker returns only a content URI and no "file" extra, so the list keeps just
		// the original attachment.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(1, ((ListView) screen.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void removesEveryAttachment() throws Exception {
		editdiary screen = edit();
		screen.findViewById(R.id.btnattachdelall).performClick();
		// Delete-all asks for confirmation; the positive button carries it out, and idling the
		// looper lets the layout update.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.attachLayout).getVisibility());

		screen.findViewById(R.id.btnSend).performClick();
		waitFor(screen::isFinishing);

		// The save sends the emptied list, so the server record loses all its attachments.
		assertEquals(0, entry().getJSONArray("attachments").length());
	}

	@Test
	public void aSessionLostWhileEditingLeavesTheEntry() throws Exception {
		editdiary screen = edit();
		// Ending the session on the server makes the save, which still uses the old session, fail.
		server.endSession(session);
		((EditText) screen.findViewById(R.id.editcontent)).setText("改了");
		screen.findViewById(R.id.btnSend).performClick();
		// Waits until the progress dialog has been replaced by the next dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		// On failure the dialog title is savefailed, the screen stays open and the stored content
		// is unchanged.
		assertEquals(screen.getString(R.string.savefailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(screen.isFinishing());
		assertEquals("整理本周工作计划，完成行政部九月考勤汇总。", entry().getString("content"));
	}
}
