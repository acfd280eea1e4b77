/*
 * Tests the message screen (sendmessage) as 张三 against a fresh OaServer. choose opens the org tree
 * from the add button, ticks each named person and returns the tree's result. receiver reads the
 * nth chosen name from linearLayout1, and stored finds chat rows by their content. A reply intent
 * with chooseintent, user_uid and user_name presets one receiver, which skips the tree. The tests
 * cover text to chosen people, a voice note, a stopped server, no receiver and no text.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.td.lib.FileUtil;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sending a message to chosen people as 张三 (sendmessage): text, a voice note, no receiver, no text. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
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
	 * Up to 100 checks at 50 ms, idling the main looper between them; fails if done never held.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the org tree that the add button started, ticks the people and hands the choice back. */
	private static void choose(sendmessage screen, String... people) throws Exception {
		screen.findViewById(R.id.btnAddReceiver).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Tree_Structure_Activity.class.getName(), started.intent.getComponent().getClassName());
		// The tree is asked for with type "message".
		assertEquals("message", started.intent.getStringExtra("type"));
		Tree_Structure_Activity tree = Robolectric.buildActivity(Tree_Structure_Activity.class, started.intent).setup().get();
		waitFor(() -> tree.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		ListView list = (ListView) tree.findViewById(R.id.id_tree);
		ListAdapter adapter = list.getAdapter();
		// For each person every matching row is ticked, so the result holds all of them; a name
		// with no row is skipped.
		for (String person : people) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (((Node) adapter.getItem(i)).getName().equals(person)) {
					((CheckBox) adapter.getView(i, null, list).findViewById(R.id.id_treenode_check)).performClick();
				}
			}
		}
		((Button) tree.findViewById(R.id.button_ok)).performClick();
		shadowOf(screen).receiveResult(started.intent, shadowOf(tree).getResultCode(), shadowOf(tree).getResultIntent());
	}

	private static String receiver(sendmessage screen, int index) {
		// getChildAt returns null past the last child, so an index beyond the chosen people fails
		// with a NullPointerException.
		return ((Button) ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildAt(index)).getText().toString();
	}

	private List<JSONObject> stored(String content) {
		return server.store().findAll("chat_messages", "content", content);
	}

	@Test
	public void sendsTextToThePeopleChosenInTheOrgTree() throws Exception {
		sendmessage screen = Robolectric.buildActivity(sendmessage.class, new Intent()).setup().get();
		choose(screen, "李四", "王五");
		// Compared as sets because the order of the receiver buttons is not fixed by the test.
		assertEquals(new HashSet<String>(Arrays.asList("李四", "王五")),
				new HashSet<String>(Arrays.asList(receiver(screen, 0), receiver(screen, 1))));
		((EditText) screen.findViewById(R.id.editContent)).setText("明天上午九点开例会");
		screen.findViewById(R.id.btnSend).performClick();
		waitFor(screen::isFinishing);

		List<JSONObject> sent = stored("明天上午九点开例会");
		// One stored row per receiver, to uids 3 and 4 in either order, each from uid 2.
		assertEquals(2, sent.size());
		assertEquals(new HashSet<String>(Arrays.asList("3", "4")),
				new HashSet<String>(Arrays.asList(sent.get(0).getString("to_uid"), sent.get(1).getString("to_uid"))));
		assertEquals("2", sent.get(0).getString("from_uid"));
	}

	@Test
	public void sendsAVoiceNoteToTheReplyReceiver() throws Exception {
		// External storage is reported mounted, and every media source reports a length of 12300
		// ms.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12300, 0));
		// chooseintent 1 with user_uid and user_name presets 李四 as the only receiver.
		Intent reply = new Intent().putExtra("chooseintent", 1).putExtra("user_uid", "3").putExtra("user_name", "李四");
		sendmessage screen = Robolectric.buildActivity(sendmessage.class, reply).setup().get();
		assertEquals("李四", receiver(screen, 0));
		View talk = screen.findViewById(R.id.btnsendvoice);
		// A long press starts recording, and imageView1 becomes visible while it runs.
		talk.performLongClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imageView1).getVisibility());
		// Releasing the button ends the recording and sends it at once; no send click is needed.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(screen::isFinishing);

		assertEquals(screen.getString(R.string.sendsuccessfully), ShadowToast.getTextOfLatestToast());
		// A voice note is stored with the content [语音].
		JSONObject sent = stored("[语音]").get(0);
		assertEquals("3", sent.getString("to_uid"));
		// 12300 ms is expected as a duration of 12 whole seconds.
		assertEquals(12, sent.getInt("duration"));
	}

	@Test
	public void withTheServerDownTheTextStaysOnScreen() throws Exception {
		Intent reply = new Intent().putExtra("chooseintent", 1).putExtra("user_uid", "3").putExtra("user_name", "李四");
		sendmessage screen = Robolectric.buildActivity(sendmessage.class, reply).setup().get();
		((EditText) screen.findViewById(R.id.editContent)).setText("明天上午九点开例会");
		// The server stops after the screen is set up, so only the send itself fails.
		server.stop();
		screen.findViewById(R.id.btnSend).performClick();
		waitFor(() -> screen.getString(R.string.sendfailed).equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(screen.isFinishing());
		// The typed text stays in the field, so the user can send it again.
		assertEquals("明天上午九点开例会", ((EditText) screen.findViewById(R.id.editContent)).getText().toString());
	}

	@Test
	public void withNoReceiverTheMessageStaysUnsent() throws Exception {
		sendmessage screen = Robolectric.buildActivity(sendmessage.class, new Intent()).setup().get();
		((EditText) screen.findViewById(R.id.editContent)).setText("发给谁？");
		screen.findViewById(R.id.btnSend).performClick();
		// With no receiver chosen, the screen shows select_the_recipient and stores nothing.
		waitFor(() -> screen.getString(R.string.select_the_recipient).equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(screen.isFinishing());
		assertEquals(0, stored("发给谁？").size());
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		Intent reply = new Intent().putExtra("chooseintent", 1).putExtra("user_uid", "3").putExtra("user_name", "李四");
		sendmessage screen = Robolectric.buildActivity(sendmessage.class, reply).setup().get();
		int before = server.store().list("chat_messages").length();
		// The empty-content check runs during the click, so the toast is read without waiting.
		screen.findViewById(R.id.btnSend).performClick();

		assertEquals(screen.getString(R.string.enter_sendcontent), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// The chat row count taken before the click is unchanged.
		assertEquals(before, server.store().list("chat_messages").length());
	}
}
