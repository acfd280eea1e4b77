/*
 * Drives document 18 from the to-do list through signing and document 16 from the handled list
 * through read-only viewing, against a live test server. DocumentPages helpers fetch the document
 * page, pull call arguments out of its scripts, post forms and run downloads. The page's Signature
 * call leads to download_for_signature, which starts OpenFileActivity with the file path, the
 * session and the upload address. Its save button then uploads the body. Other cases cover a
 * document already handed on, a lost or retried download, a refused licence code, and the writing
 * pad opened directly through intents.
 */
package com.td.view;

import static com.td.view.DocumentPages.args;
import static com.td.view.DocumentPages.page;
import static com.td.view.DocumentPages.post;
import static com.td.view.DocumentPages.row;
import static com.td.view.DocumentPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.PageFetch;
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
import java.util.ArrayList;

/**
 * A document's body file: signing it (download_for_signature through okhttputils, OpenFileActivity
 * and PopWriteActivity on the DianJu stand-in, the upload to url_upload_document), viewing a body
 * read-only, and opening attachments in the office component (the NTKO stand-in: WPS is not
 * installed, its licence refuses).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {
	/**
	 * The stored body's text; the file downloaded for signing and the file uploaded must both
	 * equal it as UTF-8.
	 */
	private static final String BODY = "关于开展2024年度安全生产检查的通知（正文）";
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	private JSONObject document(int id) {
		return server.store().find("official_documents", "id", id);
	}

	private documentview2 openToHandle() throws Exception {
		return DocumentPages.open(server, documentview2.class, row(server, session, "url_document_todo", "18"), "todo");
	}

	/** Starts the signing screen the document screen started and lets it build its document view. */
	private OpenFileActivity openSigning(documentview2 screen) throws Exception {
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(OpenFileActivity.class.getName(), opened.getComponent().getClassName());
		return openSigning(opened);
	}

	/**
	 * Builds the signing screen from any intent and idles once, so its posted setup, including the
	 * document view, runs before the test looks.
	 */
	private static OpenFileActivity openSigning(Intent intent) {
		OpenFileActivity signing = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return signing;
	}

	/** The body downloaded for signing from the handled document's page, opened in OpenFileActivity. */
	private OpenFileActivity downloadBodyForSigning(documentview2 screen) throws Exception {
		// The first argument of the page's Signature call is the body's path. Calling Signature
		// with it and then running the download does what a tap in the page would.
		String path = args(page(server, session, screen), "Signature")[0];
		assertEquals("/mobile/document/file/id/18", path);
		screen.Signature(path);
		DocumentPages.download(screen, server.baseUrl() + path);
		OpenFileActivity signing = openSigning(screen);
		Intent intent = signing.getIntent();
		// The upload address is built from document id 18, and the session is passed on so the
		// upload runs as the same user.
		assertEquals(server.baseUrl() + "/mobile/document/upload/Q_ID/18", intent.getStringExtra("upload_url"));
		assertEquals(session, intent.getStringExtra("Psession"));
		assertEquals(BODY, new String(Files.readAllBytes(new File(intent.getStringExtra("filePath")).toPath()),
				StandardCharsets.UTF_8));
		return signing;
	}

	@Test
	public void signsTheBodyAndUploadsIt() throws Exception {
		documentview2 screen = openToHandle();
		OpenFileActivity signing = downloadBodyForSigning(screen);
		assertEquals(View.VISIBLE, signing.findViewById(R.id.shouxie).getVisibility());
		// A single child in contentLayout1 shows that the document view was added.
		assertEquals(1, ((android.view.ViewGroup) signing.findViewById(R.id.contentLayout1)).getChildCount());

		signing.findViewById(R.id.baocun).performClick();
		waitFor(signing::isFinishing);
		assertEquals(signing.getString(R.string.opeSuccess), ShadowToast.getTextOfLatestToast());

		JSONObject doc = document(18);
		JSONObject mark = doc.getJSONArray("marks").getJSONObject(0);
		assertEquals("2", mark.getString("uid"));
		JSONObject body = server.store().file(doc.getString("body_file"));
		// The mark and the document point to the same new file. Its id is the mark's file_id, it
		// is stored as an .aip body, and it holds the unchanged body text.
		assertEquals(mark.getString("file_id"), body.getString("id"));
		assertEquals("正文.aip", body.getString("name"));
		assertEquals(BODY, new String(server.store().fileBytes(body), StandardCharsets.UTF_8));
		// The page now shows the signer together with the mark's time.
		assertTrue(page(server, session, screen).contains("张三 于 " + mark.getString("time") + " 签批"));
	}

	@Test
	public void anUploadAfterTheDocumentWasHandedOnIsRefused() throws Exception {
		documentview2 screen = openToHandle();
		OpenFileActivity signing = downloadBodyForSigning(screen);
		// Turning the document moves it past this user before save is pressed.
		post(server, session, "/mobile/document/turn", "DOC_ID", "18");

		signing.findViewById(R.id.baocun).performClick();
		// The wait is fixed at about 800 ms (300, plus 20 idles of 25) rather than using waitFor,
		// because the expected outcome is that nothing finishes. Afterwards the screen is still
		// open, no dialog is showing and the document has no marks.
		Thread.sleep(300);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(signing.isFinishing());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, document(18).optJSONArray("marks"));
	}

	@Test
	public void aFailedDownloadOfTheBodyCanBeTriedAgain() throws Exception {
		documentview2 screen = openToHandle();
		String path = args(page(server, session, screen), "Signature")[0];
		// Signing out through login_out_url makes the first download fail. After signing in again,
		// the same two calls succeed and start OpenFileActivity.
		post(server, session, server.path("login_out_url"));
		screen.Signature(path);
		DocumentPages.download(screen, server.baseUrl() + path);
		SignIn.as(server, "zhangsan", "123456");
		screen.Signature(path);
		DocumentPages.download(screen, server.baseUrl() + path);
		assertEquals(OpenFileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLostSessionCannotDownloadTheBody() throws Exception {
		documentview2 screen = openToHandle();
		String path = args(page(server, session, screen), "Signature")[0];
		post(server, session, server.path("login_out_url"));
		screen.Signature(path);
		download_for_signature loader = DocumentPages.download(screen, server.baseUrl() + path);
		// The loader ends with DOWNLOAD_SIGNATURE_ERROR_CODE, and an alert shows the read-failure
		// message.
		assertEquals(download_for_signature.DOWNLOAD_SIGNATURE_ERROR_CODE, shadowOf(loader).getResultCode());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件读取失败，请联系系统管理员!", shadowOf(dialog).getMessage().toString());
		// The loader itself is the only activity started; no OpenFileActivity follows it.
		assertEquals(download_for_signature.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(screen).getNextStartedActivity() == null);
	}

	@Test
	public void aBodyOfAHandledDocumentOpensForReadingOnly() throws Exception {
		documentview2 screen = DocumentPages.open(server, documentview2.class, row(server, session, "url_document_over", "16"),
				"over");
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String page = page(server, session, screen);
		// A handled document's page has no Signature call, so the body is reached through its
		// attachment link instead.
		assertFalse(page.contains("Android.Signature("));
		Attachments.click(web, server, session, PageFetch.find(page, "href=\"([^\"]+)\">正文.aip<"));
		DocumentPages.download(screen, server.baseUrl() + "/mobile/document/file/id/16");
		Intent opened = shadowOf(screen).getNextStartedActivity();
		// An upload_url of notEditAip opens the body read-only. All seven editing buttons are
		// hidden, and only xiaye stays visible.
		assertEquals("notEditAip", opened.getStringExtra("upload_url"));
		OpenFileActivity viewer = openSigning(opened);
		for (int id : new int[] { R.id.shouxie, R.id.tanchu, R.id.xiangpi, R.id.gaizhang, R.id.baocun, R.id.chexiao,
				R.id.shezhi }) {
			assertEquals(View.GONE, viewer.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.xiaye).getVisibility());
	}

	@Test
	public void theOfficeComponentAsksForWps() throws Exception {
		documentview2 screen = openToHandle();
		String page = page(server, session, screen);
		// These are the arguments of the page's openSeverDocument call: index 0 is the user name,
		// 1 the file name, and 4 a flag parsed as a boolean.
		String[] word = args(page, "openSeverDocument");
		assertEquals("张三", word[0]);
		assertEquals("安全检查表.docx", word[1]);
		assertEquals("true", word[4]);
		screen.openSeverDocument(word[0], word[1], word[2], word[3], Boolean.parseBoolean(word[4]));
		// Without the required office app installed, the screen only shows its install prompt.
		assertEquals("请先安装WPS专业版！", ShadowToast.getTextOfLatestToast());

		String[] pdf = args(page, "openPDFFromURL");
		assertEquals("检查要求.pdf", pdf[0]);
		// The toast record is reset so the next assertion can only match a toast from
		// openPDFFromURL. Neither call starts an activity.
		ShadowToast.reset();
		screen.openPDFFromURL(pdf[0], pdf[1], pdf[2], Boolean.parseBoolean(pdf[3]));
		assertEquals("请先安装WPS专业版！", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(screen).getNextStartedActivity() == null);
	}

	private Intent localFile(String uploadUrl) throws Exception {
		// Writes the body to a local cache file and builds the three extras OpenFileActivity
		// reads, so the signing screen opens without a download.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.aip");
		Files.write(file.toPath(), BODY.getBytes(StandardCharsets.UTF_8));
		return new Intent().putExtra("filePath", file.getPath()).putExtra("Psession", session)
				.putExtra("upload_url", uploadUrl);
	}

	@Test
	public void theSigningLicenceRefusesEveryCode() throws Exception {
		OpenFileActivity signing = openSigning(localFile(server.baseUrl() + "/mobile/document/upload/Q_ID/18"));
		// shezhi opens the settings dialog. Registering a code there ends in opeFailed, nothing is
		// saved under STRING_KEY in VERIFY, and the serial number stays empty.
		signing.findViewById(R.id.shezhi).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View settings = shadowOf(dialog).getView();
		((EditText) settings.findViewById(R.id.regis_code)).setText("1234-5678");
		settings.findViewById(R.id.zhuce).performClick();
		assertEquals(signing.getString(R.string.opeFailed), ShadowToast.getTextOfLatestToast());
		assertFalse(signing.getSharedPreferences("VERIFY", Context.MODE_PRIVATE).contains("STRING_KEY"));
		assertEquals("", ((TextView) settings.findViewById(R.id.serialno)).getText().toString());
	}

	@Test
	public void undoOnThePadTakesBackALineBreak() throws Exception {
		PopWriteActivity pad = Robolectric.buildActivity(PopWriteActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// enterB adds a line break and chexiao takes it back. showHand is left empty, and
		// writeDataList is empty after queding.
		pad.findViewById(R.id.enterB).performClick();
		pad.findViewById(R.id.chexiao).performClick();
		assertEquals("", ((EditText) pad.findViewById(R.id.showHand)).getText().toString());
		pad.findViewById(R.id.queding).performClick();
		assertTrue(shadowOf(pad).getResultIntent().getStringArrayListExtra("writeDataList").isEmpty());
	}

	@Test
	public void thePopUpPadHandsBackWhatWasWritten() throws Exception {
		OpenFileActivity signing = openSigning(localFile(server.baseUrl() + "/mobile/document/upload/Q_ID/18"));
		// tanchu starts PopWriteActivity for a result, and the pad is built from that same intent.
		signing.findViewById(R.id.tanchu).performClick();
		ShadowActivity.IntentForResult started = shadowOf(signing).getNextStartedActivityForResult();
		assertEquals(PopWriteActivity.class.getName(), started.intent.getComponent().getClassName());
		PopWriteActivity pad = Robolectric.buildActivity(PopWriteActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((android.view.ViewGroup) pad.findViewById(R.id.contentLayout1)).getChildCount());
		pad.findViewById(R.id.enterB).performClick();
		pad.findViewById(R.id.queding).performClick();
		assertTrue(pad.isFinishing());
		// The pad returns result code 1 with one entry, -2, recorded for the single enterB press.
		assertEquals(1, shadowOf(pad).getResultCode());
		ArrayList<String> written = shadowOf(pad).getResultIntent().getStringArrayListExtra("writeDataList");
		assertEquals(1, written.size());
		assertEquals("-2", written.get(0));
		// The result is returned under the intent that started the pad. The signing screen takes
		// it and stays open.
		shadowOf(signing).receiveResult(started.intent, 1, shadowOf(pad).getResultIntent());
		assertNotNull(signing);
		assertFalse(signing.isFinishing());
	}
}
