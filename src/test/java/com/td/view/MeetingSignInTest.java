/*
 * Tests signing in to a meeting by QR code: the meeting screen starts the scanner, the scanner
 * asks for an image file, the test answers with a generated PNG of CODE, and the scanner passes
 * the decoded text on to the sign-in screen. That screen shows the meeting's name and time from
 * the code together with the signed-in user, and confirming writes a record to the server's
 * meeting_signs. Further tests cover signing in a second time, a code for a meeting the server
 * lacks, and a lost session, and check that none of them stores an extra record. Native graphics
 * mode is set, so bitmaps are real rather than shadowed.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.CaptureActivity;
import com.android.spiritxinxian.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.td.lib.MyFilePathChooser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Signing in to a meeting by its QR code: meetingview2, the scanner stand-in, meetingSignInView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingSignInTest {
	/**
	 * A prefix followed by the JSON that the sign-in screen reads for name, time and id; tests
	 * swap meeting_id to point at a meeting the server does not have.
	 */
	static final String CODE = "Meeting_Sign_In:{\"meeting_name\":\"八月工作例会\",\"meeting_time\":\"2026-08-03 09:00\",\"meeting_id\":\"1\"}";

	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A PNG of the QR code of text (a picture of a meeting's sign-in code). */
	static File qrPicture(String text) throws Exception {
		// The UTF-8 hint keeps the Chinese meeting name intact in the code, and the 300×300 size
		// matches the image below.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
				Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// Each set matrix cell becomes a black pixel and every other cell a white one,
				// using java.awt in the test JVM rather than Android classes.
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		// A temporary file, so the chooser result can carry a real path.
		File file = File.createTempFile("meeting-code", ".png");
		ImageIO.write(image, "png", file);
		return file;
	}

	private static meetingSignInView signInScreen(String scanned) {
		return Robolectric.buildActivity(meetingSignInView.class, new Intent().putExtra("scanningResult", scanned))
				.setup().get();
	}

	/**
	 * Clicks confirm and polls until the button text changes or a new dialog appears, either of
	 * which shows that the request has finished; it does not assert, since each test checks its
	 * own outcome.
	 */
	private static void confirm(meetingSignInView screen) throws Exception {
		TextView button = (TextView) screen.findViewById(R.id.ensure_button);
		String before = button.getText().toString();
		// The dialog from before the click is remembered, so a dialog left by an earlier sign-in
		// does not end the wait early.
		AlertDialog dialogBefore = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		for (int i = 0; i < 100 && button.getText().toString().equals(before)
				&& ShadowAlertDialog.getLatestAlertDialog() == dialogBefore; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void scansTheMeetingsCodeAndSignsIn() throws Exception {
		meetingview2 meeting = MeetingView2Test.open("1");
		meeting.findViewById(R.id.signin_button).performClick();
		Intent scan = shadowOf(meeting).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// The scanner at once starts the file chooser in file mode, and the chosen picture stands
		// in for a camera scan.
		Intent pick = shadowOf(capture).getNextStartedActivity();
		assertEquals(MyFilePathChooser.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("isChooseFile", false));
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("path", qrPicture(CODE).getPath()));
		Intent signIn = shadowOf(capture).getNextStartedActivity();
		assertEquals(meetingSignInView.class.getName(), signIn.getComponent().getClassName());
		assertEquals(CODE, signIn.getStringExtra("scanningResult"));
		// The scanner finishes after handing the decoded text to the sign-in screen.
		assertTrue(capture.isFinishing());

		meetingSignInView screen = Robolectric.buildActivity(meetingSignInView.class, signIn).setup().get();
		assertEquals("八月工作例会", ((TextView) screen.findViewById(R.id.meetingNameText)).getText().toString());
		assertEquals("2026-08-03 09:00", ((TextView) screen.findViewById(R.id.meetingTimeText)).getText().toString());
		assertEquals("张三", ((TextView) screen.findViewById(R.id.signUserText)).getText().toString());
		confirm(screen);

		assertEquals("签到成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("签到成功", ((TextView) screen.findViewById(R.id.ensure_button)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.signTimeLayout).getVisibility());
		JSONObject sign = server.store().find("meeting_signs", "meeting_id", "1");
		assertEquals("2", sign.getString("uid"));
		// The shown sign time matches the sign_time the server stored.
		assertEquals(sign.getString("sign_time"), ((TextView) screen.findViewById(R.id.signTimeText)).getText().toString());

		// Reopened after signing in, the meeting shows a signed-in button, and a click only shows
		// a toast without starting the scanner.
		meetingview2 again = MeetingView2Test.open("1");
		assertEquals("已签到", ((TextView) again.findViewById(R.id.signin_button)).getText().toString());
		again.findViewById(R.id.signin_button).performClick();
		assertEquals("您已签到，无需再次签到", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void signingInTwiceKeepsTheFirstSignIn() throws Exception {
		// A second screen with the same code: the server keeps the first record only, and the
		// second screen answers with a dialog.
		confirm(signInScreen(CODE));
		meetingSignInView second = signInScreen(CODE);
		confirm(second);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您已签到，无需再次签到。", shadowOf(dialog).getMessage().toString());
		assertEquals("已签到", ((TextView) second.findViewById(R.id.ensure_button)).getText().toString());
		assertEquals(1, server.store().findAll("meeting_signs", "meeting_id", "1").size());
	}

	@Test
	public void aCodeOfNoKnownMeetingSignsNothing() throws Exception {
		// meeting_id 99 is one the server has no meeting for, so a failure dialog is shown and
		// nothing is stored.
		confirm(signInScreen(CODE.replace("\"meeting_id\":\"1\"", "\"meeting_id\":\"99\"")));

		assertEquals("签到失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, server.store().list("meeting_signs").length());
	}

	@Test
	public void aLostSessionSignsNothing() throws Exception {
		// Psession is overwritten with a session the server does not know, so the sign-in screen
		// shows "IsLost" and nothing is stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		confirm(signInScreen(CODE));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IsLost", shadowOf(dialog).getMessage().toString());
		assertEquals(0, server.store().list("meeting_signs").length());
	}
}
