/*
 * Checks the chat screen with user 4 against a server that is started and signed in before each
 * test. The screen loads the conversation history into a list of ChatEntity rows. A test either
 * sends text, a picture from the gallery, a voice note or a location, then checks the new row and
 * the record stored in chat_messages. Pictures and locations go through a second activity: the
 * test builds it from the intent the chat screen started and feeds its result back by hand.
 * Background work is either waited for by polling, or queued and run on demand through the paused
 * AsyncTask executor.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.td.lib.ChatEntity;
import com.td.lib.MyBaiduMap;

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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Chatting with 王五 as 张三 in messageview: history, text with an emoji, a picture, a voice note, a location. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
		// The location test sets these JVM-wide properties. Clearing them keeps later tests from
		// seeing its fake position.
		System.clearProperty("baidu.location.latitude");
		System.clearProperty("baidu.location.longitude");
		System.clearProperty("baidu.location.address");
	}

	/**
	 * Polls up to 100 times at 50 ms, idling the main looper each time so posted results are
	 * applied, and fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static messageview open() throws InterruptedException {
		Intent intent = new Intent().putExtra("q_id", "4").putExtra("q_name", "王五");
		messageview screen = Robolectric.buildActivity(messageview.class, intent).setup().get();
		// The screen is ready once linearLayout1 has been hidden after the history load.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static int rows(messageview screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.chatlist)).getAdapter();
		// The adapter is null until the first load sets one, which counts as no rows.
		return adapter == null ? 0 : adapter.getCount();
	}

	private static ChatEntity entity(messageview screen, int position) {
		return (ChatEntity) ((ListView) screen.findViewById(R.id.chatlist)).getAdapter().getItem(position);
	}

	/** The row's view as the list shows it. */
	private static View row(messageview screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.chatlist);
		// Asks the adapter for a fresh view with no view to recycle, so the row can be read
		// whether or not the list has been laid out. This is not the view on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void function(messageview screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.funtionGrid);
		// Simulates a tap on a function grid cell. Both the position and the id are the index: 0
		// for the gallery picture, 1 for a picture function refused by older servers, and 2 for
		// the location.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The latest message that 张三 sent to 王五. */
	private JSONObject lastSent() {
		// This is the last matching record in store order. If nothing was sent, get(-1) throws
		// IndexOutOfBoundsException.
		List<JSONObject> sent = server.store().findAll("chat_messages", "to_uid", "4");
		return sent.get(sent.size() - 1);
	}

	@Test
	public void showsTheHistoryAndSendsTextWithAnEmoji() throws Exception {
		messageview screen = open();
		assertEquals("王五", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		assertEquals(3, rows(screen));
		assertEquals("下午开会吗？", text(row(screen, 0), R.id.txvInfo));
		// An incoming message uses the chata layout, and the user's own message uses chatb.
		assertEquals(R.layout.chata, entity(screen, 0).getLayoutID());
		assertEquals("开，三点在三楼会议室。", text(row(screen, 1), R.id.txvInfo));
		assertEquals(R.layout.chatb, entity(screen, 1).getLayoutID());
		View location = row(screen, 2);
		assertEquals(View.VISIBLE, location.findViewById(R.id.location_ll).getVisibility());
		assertEquals("浙江省杭州市西湖区文三路", text(location, R.id.location_text));
		// Loading the history marks message 1 as read on the server.
		assertEquals(1, server.store().find("chat_messages", "id", "1").getInt("read"));

		EditText edit = (EditText) screen.findViewById(R.id.editContent);
		edit.setText("好的");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_send).getVisibility());
		screen.findViewById(R.id.btnemotion).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.emojicons).getVisibility());
		// Moving the cursor to the end makes the emoji go after the typed text.
		edit.setSelection(edit.length());
		screen.onEmojiconClicked(Emojicon.fromCodePoint(0x1f604));
		assertEquals("好的\uD83D\uDE04", edit.getText().toString());
		screen.findViewById(R.id.btn_send).performClick();
		waitFor(() -> rows(screen) == 4);

		assertEquals("好的\uD83D\uDE04", text(row(screen, 3), R.id.txvInfo));
		assertEquals(R.layout.chatb, entity(screen, 3).getLayoutID());
		// A successful send clears the input box.
		assertEquals("", edit.getText().toString());
		JSONObject sent = lastSent();
		assertEquals("2", sent.getString("from_uid"));
		assertEquals("好的\uD83D\uDE04", sent.getString("content"));
		// A reminder for the receiver is stored as well, with the sender's name and the message in
		// its subject.
		assertEquals("张三给您发来消息：好的\uD83D\uDE04",
				server.store().findAll("reminders", "to_uid", "4").get(0).getString("subject"));
	}

	@Test
	public void aMessageTheServerDoesNotAnswerStaysInTheBox() throws Exception {
		messageview screen = open();
		// With the server stopped, the send cannot succeed. The text must still be in the box
		// afterwards so it can be sent again.
		server.stop();
		EditText edit = (EditText) screen.findViewById(R.id.editContent);
		edit.setText("好的");
		screen.findViewById(R.id.btn_send).performClick();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals("好的", edit.getText().toString());
	}

	@Test
	public void aRefreshOfAChatWithNoHistoryShowsAnEmptyList() throws Exception {
		Intent intent = new Intent().putExtra("q_id", "1").putExtra("q_name", "系统管理员");
		messageview screen = Robolectric.buildActivity(messageview.class, intent).setup().get();
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		// imageButton1 reloads the chat. For a user with no history, the reload still sets an
		// adapter, and that adapter is empty.
		screen.findViewById(R.id.imageButton1).performClick();
		waitFor(() -> ((ListView) screen.findViewById(R.id.chatlist)).getAdapter() != null);
		assertEquals(0, rows(screen));
	}

	@Test
	public void sendsAPictureFromTheGallery() throws Exception {
		// With Web_version set, the picture functions run. The last tests show a picture function
		// refused when it is unset.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("Web_version", "2.0.20170320").commit();
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 40 by 30 PNG, so the preview has an image to decode and the upload has bytes
			// to store.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		messageview screen = open();
		function(screen, 0);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked file comes back as a file Uri in the result data.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(showimageview.class.getName(), preview.intent.getComponent().getClassName());
		showimageview show = Robolectric.buildActivity(showimageview.class, preview.intent).setup().get();
		assertNotNull(((android.widget.ImageView) show.findViewById(R.id.imageView1)).getDrawable());
		// OnOK uploads the picture and finishes, and the result's upload_code of OK tells the chat
		// screen to send it.
		show.OnOK(show.findViewById(R.id.imageView1));
		waitFor(show::isFinishing);
		assertEquals("OK", shadowOf(show).getResultIntent().getStringExtra("upload_code"));
		shadowOf(screen).receiveResult(preview.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());

		waitFor(() -> rows(screen) == 4);
		// An isvoicemsg of "2" marks a picture row, and "1" marks a voice row.
		assertEquals("2", entity(screen, 3).getisvoicemsg());
		assertEquals(View.VISIBLE, row(screen, 3).findViewById(R.id.icon_image).getVisibility());
		JSONObject sent = lastSent();
		assertEquals("image", sent.getString("cate"));
		JSONObject file = server.store().file(sent.getString("file"));
		assertEquals("photo.png", file.getString("name"));
		assertTrue(server.store().fileBytes(file).length > 0);
	}

	@Test
	public void aCancelledCameraOpensNoUpload() throws Exception {
		messageview screen = open();
		// the camera's request code; the camera itself can't start here, its file Uri needs the media scanner
		shadowOf(screen).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void aPickedFileThatIsNoPictureSendsNothing() throws Exception {
		// Robolectric normally gives a bitmap for any bytes. Turning that off makes decoding the
		// text file fail, as it would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("Web_version", "2.0.20170320").commit();
		File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notes)) {
			out.write("周报".getBytes("UTF-8"));
		}
		messageview screen = open();
		function(screen, 0);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));

		ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
		showimageview show = Robolectric.buildActivity(showimageview.class, preview.intent).setup().get();
		show.OnOK(show.findViewById(R.id.imageView1));
		// The preview finishes at once, with no upload_code in its result, so nothing is sent.
		assertTrue(show.isFinishing());
		assertNull(shadowOf(show).getResultIntent().getStringExtra("upload_code"));
	}

	/** Switches the chat to voice input, with a card to record on, and returns its talk button. */
	private static View voiceInput(messageview screen) {
		// Recording needs mounted external storage. Every media source reports 4200 ms with no
		// preparation delay.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4200, 0));
		screen.findViewById(R.id.btnvoice).performClick();
		return screen.findViewById(R.id.btnsendvoice);
	}

	@Test
	public void sendsAVoiceNote() throws Exception {
		messageview screen = open();
		View talk = voiceInput(screen);
		assertEquals(View.VISIBLE, talk.getVisibility());
		talk.performLongClick();
		// A long press starts recording and switches the button to its release label. The
		// ACTION_UP that follows ends the recording and sends it.
		assertEquals(screen.getString(R.string.unpresstalk), ((TextView) talk).getText().toString());
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> rows(screen) == 4);

		assertEquals("1", entity(screen, 3).getisvoicemsg());
		// The 4200 ms reported by the media player is shown as 4 seconds, "4\"", and stored as
		// duration 4.
		assertEquals("4\"", text(row(screen, 3), R.id.textduration));
		JSONObject sent = lastSent();
		assertEquals("voice", sent.getString("cate"));
		assertEquals(4, sent.getInt("duration"));
		assertTrue(server.store().file(sent.getString("file")).getString("name").matches("R_6_\\d+\\.amr"));
	}

	@Test
	public void aSecondReleaseWhileTheNoteUploadsSendsItOnce() throws Exception {
		messageview screen = open();
		View talk = voiceInput(screen);
		List<Runnable> later = new ArrayList<Runnable>();
		// Background tasks are held in a list instead of running, so the second release happens
		// while the first upload is still pending.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		talk.performLongClick();
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Tasks are then run on the calling thread, and the held ones run in order. A repeated
		// release must not add a second row or a second stored voice message.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		later.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();

		assertEquals(4, rows(screen));
		assertEquals(1, server.store().findAll("chat_messages", "cate", "voice").size());
	}

	@Test
	public void aVoiceNoteTheServerHasLostLeavesNoEmptyCopy() throws Exception {
		// A voice message from user 4 whose file id, 99, has no stored file, so downloading it
		// fails.
		server.store().add("chat_messages", new JSONObject().put("id", 5).put("kind", "user").put("from_uid", 4)
				.put("to_uid", 2).put("content", "[语音]").put("cate", "voice").put("file", 99).put("file_name", "lost.amr")
				.put("duration", 3).put("send_time", "2024-05-06 10:30:00").put("timestamp", 1714962600000L).put("read", 0));
		messageview screen = open();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// button1 of the voice row starts the download, and the executor runs it at once. A failed
		// download must not leave an empty file behind.
		row(screen, 3).findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "TongDa/WeiXun/VoiceMessage/lost.amr").exists());
	}

	@Test
	public void sendsWhereTheUserIs() throws Exception {
		// These properties give the fake position that the map screen is expected to report.
		System.setProperty("baidu.location.latitude", "34.2611");
		System.setProperty("baidu.location.longitude", "108.9423");
		System.setProperty("baidu.location.address", "西安市雁塔区科技路8号");
		messageview screen = open();
		function(screen, 2);
		ShadowActivity.IntentForResult map = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MyBaiduMap.class.getName(), map.intent.getComponent().getClassName());
		MyBaiduMap mapScreen = Robolectric.buildActivity(MyBaiduMap.class, map.intent).setup().get();
		// The send button enables once the position has arrived.
		waitFor(() -> mapScreen.findViewById(R.id.map_send).isEnabled());
		mapScreen.findViewById(R.id.map_send).performClick();
		shadowOf(screen).receiveResult(map.intent, shadowOf(mapScreen).getResultCode(), shadowOf(mapScreen).getResultIntent());
		waitFor(() -> rows(screen) == 4);

		assertEquals("西安市雁塔区科技路8号", text(row(screen, 3), R.id.location_text));
		// A location message is stored as latitude, longitude and address joined by "|".
		assertEquals("34.2611|108.9423|西安市雁塔区科技路8号", lastSent().getString("content"));
		// Sending a location also closes the function grid.
		assertEquals(View.GONE, screen.findViewById(R.id.funtionGrid).getVisibility());
	}

	@Test
	public void thePictureFunctionsNeedANewerServer() throws Exception {
		messageview screen = open();
		function(screen, 1);
		// Without Web_version, this function only shows the unsupported-server toast and starts
		// nothing.
		assertEquals("当前服务器不支持此功能", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void withALostSessionShowsNoHistory() throws Exception {
		// A session the server rejects, so the history fails to load and nothing is marked read.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putString("Psession", "gone").commit();
		messageview screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_ll).getVisibility());
		assertEquals(0, rows(screen));
		assertEquals(0, server.store().find("chat_messages", "id", "1").getInt("read"));
	}
}
