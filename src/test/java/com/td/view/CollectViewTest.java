/*
 * Drives the collect item screen (collectview) under Robolectric against a local OaServer, signed
 * in as zhangsan before each test. Each test opens the screen on an item's detail url. It then
 * either records and uploads a voice note, or downloads a stored note and plays it. Results are
 * checked in the server's store and on the shadowed views, toasts and dialogs. One test overwrites
 * the saved session in the login preferences so that the upload fails.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.spiritxinxian.R;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CollectViewTest {
	/**
	 * A new server is started for each test and stopped after it, so an upload made in one test
	 * does not show up in another test's voices().
	 */
	private OaServer server;
	/**
	 * The session id from signing in, used as the cookie when the test fetches a page itself
	 * rather than through the screen.
	 */
	private String session;

	@Before
	public void start() throws Exception {
		// The recorded and downloaded files are looked up under the external storage directory, so
		// storage is reported as mounted before any screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 asks for any free port, so every url is built on baseUrl() rather than a fixed
		// address.
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private String detailUrl(int qid) {
		return server.baseUrl() + "/mobile/collect/view?q_id=" + qid;
	}

	/**
	 * Builds the activity through its whole lifecycle with detail_url in the intent, then checks
	 * that the WebView loaded exactly that url; for example, qid 2 gives baseUrl() +
	 * /mobile/collect/view?q_id=2.
	 */
	private collectview open(int qid) {
		collectview screen = Robolectric.buildActivity(collectview.class, new Intent().putExtra("detail_url", detailUrl(qid)))
				.setup().get();
		assertEquals(detailUrl(qid), shadowOf((WebView) screen.findViewById(R.id.webView1)).getLastLoadedUrl());
		return screen;
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s), and idles the main looper between checks so
	 * that results posted from background work are delivered. It does not fail on timeout, so a
	 * caller's later assertions have to catch a wait that never ended.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** What the item page does for its record button: mobile_Voice, then press, speak, release, upload. */
	private void recordAndUpload(collectview screen, int qid, byte[] sound) throws Exception {
		// Calls the page-facing method directly with the item id as a string; the record panel
		// must be visible before the button is pressed.
		screen.mobile_Voice(String.valueOf(qid), "1", "DATA_3", "collect", "");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.record_voice_layout_rl).getVisibility());
		Button voice = (Button) screen.findViewById(R.id.voice_btn);
		// A long click starts recording, which must create exactly one file under
		// TongDa/Collect/RecordVoice; the test overwrites that file with sound so the uploaded
		// bytes are known.
		voice.performLongClick();
		File[] recorded = new File(Environment.getExternalStorageDirectory(), "TongDa/Collect/RecordVoice").listFiles();
		assertEquals(1, recorded.length);
		Files.write(recorded[0].toPath(), sound);
		// Releasing the button ends recording and raises a confirmation dialog. Its positive
		// button starts the upload, and the wait ends once the record panel is hidden again.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> screen.findViewById(R.id.record_voice_layout_rl).getVisibility() == View.GONE);
	}

	/**
	 * Uploaded note ids are read from the third field (index 2) of the stored collect_items record
	 * with that q_id; for item 2 this list starts empty.
	 */
	private JSONArray voices(int qid) throws Exception {
		JSONObject item = server.store().find("collect_items", "q_id", qid);
		return item.getJSONArray("fields").getJSONObject(2).getJSONArray("voices");
	}

	@Test
	public void recordsAndUploadsAVoiceNote() throws Exception {
		collectview screen = open(2);
		byte[] sound = "#!AMR\nrecorded".getBytes(StandardCharsets.UTF_8);
		recordAndUpload(screen, 2, sound);

		// Success means the success toast, exactly one new voice id, a stored name starting with
		// R_6_, and the very bytes written into the recorded file.
		assertEquals(screen.getString(R.string.voice_upload_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, voices(2).length());
		JSONObject file = server.store().file(voices(2).getString(0));
		assertTrue(file.getString("name").startsWith("R_6_"));
		assertEquals("#!AMR\nrecorded", new String(server.store().fileBytes(file), StandardCharsets.UTF_8));

		// the page the screen reloads lists the new voice note with the item's fields
		HttpURLConnection page = (HttpURLConnection) new URL(detailUrl(2)).openConnection();
		// HttpURLConnection sends no cookies by default, so the session cookie is set by hand.
		page.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		try (InputStream in = page.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("完成办公系统升级，培训两次。"));
			assertTrue(html.contains(file.getString("name")));
		}
	}

	@Test
	public void downloadsAStoredVoiceNoteAndPlaysIt() throws Exception {
		// Robolectric's MediaPlayer needs media info for a data source before it can play; every
		// source here gets a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		collectview screen = open(1);
		String name = "R_6_1715000000000.amr";
		// ShowVoice receives a server path to item 1's first stored note plus a local name. The
		// file is saved under TongDa/Collect/DownloadVoice with that name, and the wait ends once
		// it exists and is non-empty.
		screen.ShowVoice("/mobile/collect/voicefile?id=" + voices(1).getString(0), name);
		File target = new File(Environment.getExternalStorageDirectory(), "TongDa/Collect/DownloadVoice/" + name);
		waitFor(() -> target.isFile() && target.length() > 0);

		assertEquals("#!AMR\n", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.player_voice_rl).getVisibility());
		assertEquals(screen.getString(R.string.voice_playing_text),
				((TextView) screen.findViewById(R.id.player_text_tv)).getText().toString());
	}

	@Test
	public void aLostSessionFailsTheUpload() throws Exception {
		// Psession is replaced with an unknown value before the screen is built, so the upload
		// carries a session the server rejects; commit() writes the value at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		collectview screen = open(2);
		recordAndUpload(screen, 2, "#!AMR\n".getBytes(StandardCharsets.UTF_8));

		// recordAndUpload still runs to its end, but the failure toast shows and no voice id is
		// added to item 2.
		assertEquals(screen.getString(R.string.voice_upload_failture), ShadowToast.getTextOfLatestToast());
		assertEquals(0, voices(2).length());
	}
}
