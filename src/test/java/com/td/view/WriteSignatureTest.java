/*
 * Exercises the signature flows of the workflow step screen, reusing WorkFlowView2Test.open and
 * load to show run 1 at step 2. args pulls the arguments of an Android.method(...) call out of the
 * page HTML, and the test passes them to the screen's matching method as the page's click would.
 * The screen then starts a signing activity for result; the test builds that activity, drives it
 * and feeds its result back. What the server saved is read from its form_signatures records, and
 * the stored PNG is decoded to check its size and whether any pixel is not fully transparent.
 * NATIVE graphics mode makes drawing produce real pixels, which that check depends on.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Signing a work's form: a hand signature (write_signature with TuyaView) and its picture
 * (signatureview), countersigns by hand and by an electronic seal (Electronic_signature), and the
 * pen of an EBEN device (DocumentScrawlDialog with the ebensz stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteSignatureTest {
	/**
	 * Step 2 of run 1, used both to open the screen and to refetch the page.
	 */
	private static final String HANDLE = "/mobile/workflow/handle/id/1/processId/2/index";
	/**
	 * One server per test, started in start and stopped in stop.
	 */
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

	private static void waitFor(BooleanSupplier done) throws Exception {
		// At most 200 rounds of 25 ms, about five seconds, draining the main looper each time so
		// background results are delivered.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The arguments of the page's call Android.method(...). */
	private static String[] args(String page, String method) throws Exception {
		// Captures the text up to the first closing parenthesis of the first such call in the
		// page.
		String attr = PageFetch.find(page, "Android\\." + method + "\\(([^)]*)\\)");
		// The attribute is HTML-escaped, so &quot;DATA_2&quot;, &quot;date&quot; becomes the JSON
		// array ["DATA_2","date"]; &amp; is replaced last so that an escaped entity such as
		// &amp;quot; is not unescaped twice.
		JSONArray args = new JSONArray("[" + attr.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&amp;", "&") + "]");
		String[] values = new String[args.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = args.getString(i);
		}
		return values;
	}

	private work_flowview2 open() throws Exception {
		work_flowview2 screen = WorkFlowView2Test.open(server, work_flowview2.class, "1", HANDLE);
		WorkFlowView2Test.load(server, session, screen);
		return screen;
	}

	/**
	 * Fetched anew on each call, so signatures saved in the meantime appear in the page.
	 */
	private String page() throws Exception {
		return PageFetch.body(server, server.baseUrl() + HANDLE, session);
	}

	/** Writes a stroke on the signature pad and hands it in; the pad's screen has finished. */
	private write_signature writeAndSend(ShadowActivity.IntentForResult started) throws Exception {
		assertEquals(write_signature.class.getName(), started.intent.getComponent().getClassName());
		write_signature pad = Robolectric.buildActivity(write_signature.class, started.intent).setup().get();
		// Child 0 of the pad's layout is the drawing view that receives the touches.
		View tuya = ((ViewGroup) pad.findViewById(R.id.layout)).getChildAt(0);
		// Down, move and up make one stroke from (20,20) through (120,80) to (300,120), with event
		// times 0, 10 and 20 ms.
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
		tuya.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 120, 0));
		// button1 hands the drawing in; the upload runs in the background, so the test waits for
		// the pad to finish and then checks its result code.
		pad.findViewById(R.id.button1).performClick();
		waitFor(pad::isFinishing);
		assertEquals(write_signature.WRITESIGNATURE_RESULT_CODE, shadowOf(pad).getResultCode());
		return pad;
	}

	private List<JSONObject> signatures(String kind) {
		return server.store().findAll("form_signatures", "kind", kind);
	}

	private BufferedImage picture(JSONObject sign) throws Exception {
		// The record's file_id leads to the stored file, whose bytes are decoded as an image.
		byte[] png = server.store().fileBytes(server.store().file(sign.getString("file_id")));
		return ImageIO.read(new ByteArrayInputStream(png));
	}

	private static boolean inked(BufferedImage image) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// getRGB returns ARGB, so the unsigned shift by 24 leaves the alpha byte; any
				// non-zero alpha counts as ink, and a fully transparent image returns false.
				if ((image.getRGB(x, y) >>> 24) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void signsByHandAndShowsTheSignature() throws Exception {
		work_flowview2 screen = open();
		String[] sign = args(page(), "WriteSignature");
		// The four arguments of the page's WriteSignature call, passed on unchanged.
		screen.WriteSignature(sign[0], sign[1], sign[2], sign[3]);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("sign", started.intent.getStringExtra("type"));
		write_signature pad = writeAndSend(started);

		JSONObject stored = signatures("sign").get(0);
		// The record is keyed by form 11, data 1, field DATA_3 and user 2.
		assertEquals("11", stored.getString("form_id"));
		assertEquals("1", stored.getString("data_id"));
		assertEquals("DATA_3", stored.getString("item_id"));
		assertEquals("2", stored.getString("uid"));
		BufferedImage image = picture(stored);
		assertEquals(800, image.getWidth());
		assertEquals(320, image.getHeight());
		assertTrue(inked(image));

		// back on the work, the page loads the signature again
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		// Handing the pad's result back makes the screen call the page's Forms.loadImage with the
		// same three keys and reload the WebView once.
		shadowOf(screen).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		assertEquals("javascript:Forms.loadImage('11','1','DATA_3')", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		String page = page();
		assertTrue(page.contains("张三（手写签名）"));
		screen.ShowSignature(args(page, "ShowSignature")[0]);
		android.content.Intent show = shadowOf(screen).getNextStartedActivity();
		assertEquals(signatureview.class.getName(), show.getComponent().getClassName());
		// picurl is the server's download url for the stored file.
		assertEquals(server.baseUrl() + server.downloadPath(stored.getString("file_id")), show.getStringExtra("picurl"));
		signatureview viewer = Robolectric.buildActivity(signatureview.class, show).setup().get();
		ImageView shown = (ImageView) viewer.findViewById(R.id.signature_image);
		// The viewer loads the picture in the background, so the test waits for the drawable.
		waitFor(() -> shown.getDrawable() != null);
		assertEquals(800, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void countersignsByHandAndWithASeal() throws Exception {
		work_flowview2 screen = open();
		WebView web = (WebView) screen.findViewById(R.id.webView1);
		String[] hand = args(page(), "mobile_WriteSignature");
		// The countersign call has six arguments; the pad is started with type write instead of
		// sign.
		screen.mobile_WriteSignature(hand[0], hand[1], hand[2], hand[3], hand[4], hand[5]);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("write", started.intent.getStringExtra("type"));
		write_signature pad = writeAndSend(started);
		shadowOf(screen).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		JSONObject byHand = signatures("countersign").get(0);
		assertEquals("DATA_4", byHand.getString("item_id"));
		assertEquals("1_DATA_4", byHand.getString("task_pk"));
		// The hand signature takes order 1, so the page then offers order 2 for the next signer,
		// checked in seal[5] below.
		assertEquals("1", byHand.getString("sign_order"));
		assertEquals("DATA_4", byHand.getString("key_id"));
		assertTrue(inked(picture(byHand)));

		// the page now offers the second place of the countersign; the seal takes it
		String[] seal = args(page(), "mobile_ElectronicSignature");
		assertEquals("2", seal[5]);
		screen.mobile_ElectronicSignature(seal[0], seal[1], seal[2], seal[3], seal[4], seal[5], seal[6]);
		started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Electronic_signature.class.getName(), started.intent.getComponent().getClassName());
		Electronic_signature seals = Robolectric.buildActivity(Electronic_signature.class, started.intent).setup().get();
		ListView list = (ListView) seals.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张三个人印章", ((TextView) row.findViewById(R.id.seal_name)).getText().toString());
		// Clicking a seal opens a dialog whose view is the password EditText; in these tests 1234
		// is accepted and 0000 is refused.
		list.performItemClick(row, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(seals::isFinishing);
		shadowOf(screen).receiveResult(started.intent, shadowOf(seals).getResultCode(), shadowOf(seals).getResultIntent());
		// The seal's result causes the second reload.
		assertEquals(2, shadowOf(web).getReloadInvocations());

		JSONObject bySeal = signatures("seal").get(0);
		// The seal record keeps the seal picture path and the same task key as the hand signature,
		// at order 2.
		assertEquals("/mobile/workflow/seal/1.png", bySeal.getString("seal_pic"));
		assertEquals("2", bySeal.getString("sign_order"));
		assertEquals("1_DATA_4", bySeal.getString("task_pk"));
		String page = page();
		assertTrue(page.contains("张三（手写签名）"));
		assertTrue(page.contains("张三（电子签章）<img id=\"IMG_DATA_4\" src=\"/mobile/workflow/seal/1.png\""));
	}

	/** Opens the seal list from the page's seal place, picks the first seal and types its password. */
	private Electronic_signature pickSeal(String password) throws Exception {
		work_flowview2 screen = open();
		String[] seal = args(page(), "mobile_ElectronicSignature");
		screen.mobile_ElectronicSignature(seal[0], seal[1], seal[2], seal[3], seal[4], seal[5], seal[6]);
		Electronic_signature seals = Robolectric.buildActivity(Electronic_signature.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) seals.findViewById(R.id.listview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		return seals;
	}

	@Test
	public void aWrongSealPasswordSealsNothing() throws Exception {
		Electronic_signature seals = pickSeal("0000");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A wrong password shows a toast, keeps the seal list open and saves nothing.
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		assertFalse(seals.isFinishing());
		assertTrue(signatures("seal").isEmpty());
	}

	@Test
	public void aSealThatCouldNotBeSavedIsNotReportedAsSaved() throws Exception {
		Electronic_signature seals = pickSeal("1234");
		// The server is stopped after the seal list has loaded but before confirming, so only the
		// save can fail.
		server.stop();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "签章保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(seals.isFinishing());
	}

	@Test
	public void signsWithThePenOfAnEbenDevice() throws Exception {
		// With this model string, WriteSignature starts DocumentScrawlDialog instead of
		// write_signature.
		ShadowBuild.setModel("EBEN T8");
		work_flowview2 screen = open();
		String[] sign = args(page(), "WriteSignature");
		screen.WriteSignature(sign[0], sign[1], sign[2], sign[3]);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DocumentScrawlDialog.class.getName(), started.intent.getComponent().getClassName());
		DocumentScrawlDialog pen = Robolectric.buildActivity(DocumentScrawlDialog.class, started.intent).setup().get();
		// The ink container must hold its drawing view before anything is handed in.
		assertNotNull(((ViewGroup) pen.findViewById(R.id.ink_container)).getChildAt(0));
		// The share button hands in without any stroke drawn, and a picture is still stored for
		// DATA_3.
		pen.findViewById(R.id.share).performClick();
		waitFor(pen::isFinishing);
		assertEquals(DocumentScrawlDialog.WRITESIGNATURE_RESULT_CODE, shadowOf(pen).getResultCode());

		JSONObject stored = signatures("sign").get(0);
		assertEquals("DATA_3", stored.getString("item_id"));
		assertNotNull(picture(stored));
	}
}
