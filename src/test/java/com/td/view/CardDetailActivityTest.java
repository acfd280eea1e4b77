/*
 * Exercises the discussion card screens against a local test server. CardDetailActivity loads a
 * card's page into its WebView, and the page's JavaScript interface opens a picture zoom screen.
 * ReplyCardActivity sends or refuses a reply, and an attachment link starts a download. Cards are
 * looked up with the same HttpRequest calls the app makes, first the area list and then the area's
 * card list, so their q_id and url match what the list screens pass on. Page contents are fetched
 * over a separate connection with the cookie the screen stored, because the shadow WebView only
 * records the url it was asked to load.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CardDetailActivityTest {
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

	/**
	 * Polls up to 100 times, 50 ms apart, draining the main looper after each sleep so results
	 * posted from worker threads get handled. On timeout it returns quietly and leaves the failure
	 * to the caller's assertion.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The card of area 1 with this subject, as the area's card list gives it (q_id, url). */
	private JSONObject card(String subject) throws Exception {
		HttpRequest http = new HttpRequest();
		// Only the first area returned is searched, so the subject asked for must belong to it.
		JSONObject area = new JSONArray(http.getDataList(server.baseUrl() + server.path("url_discuss_area_type_list"),
				session, "", "2")).getJSONObject(0);
		JSONArray cards = new JSONArray(http.getDataList(server.baseUrl() + area.getString("comment_url"), session, "", "2"));
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getJSONObject(i).getString("subject").equals(subject)) {
				return cards.getJSONObject(i);
			}
		}
		// An unknown subject fails the test here rather than returning null.
		throw new AssertionError("no card " + subject);
	}

	private CardDetailActivity open(JSONObject card) throws Exception {
		Intent intent = new Intent().putExtra("q_id", card.getString("q_id")).putExtra("url", card.getString("url"));
		return Robolectric.buildActivity(CardDetailActivity.class, intent).setup().get();
	}

	/** The page at url as the screen's WebView gets it: with the cookie the screen handed to the CookieManager. */
	private String page(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Reading the cookie from CookieManager makes the fetch depend on the session the screen
		// stored there.
		conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void showsTheCardWithItsRepliesAndZoomsAPicture() throws Exception {
		JSONObject card = card("新办公区照片");
		CardDetailActivity screen = open(card);
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		String url = server.baseUrl() + card.getString("url");
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// Firing the page-finished callbacks is what makes the screen hide linearLayout1.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());

		String html = page(url);
		assertTrue(html.contains("新办公区已经布置好，大家看看。"));
		assertTrue(html.contains("很宽敞！"));
		// The page's picture markup is expected to call Android.controlPictureShowSize with a
		// relative path in quotes, and group 1 captures that path.
		Matcher tap = Pattern.compile("Android\\.controlPictureShowSize\\('(.*?)'\\)").matcher(html);
		assertTrue(tap.find());

		// the page's picture calls the screen's JavaScript interface, which opens the zoom screen
		((CardDetailActivity) shadowOf(webView).getJavascriptInterface("Android")).controlPictureShowSize(tap.group(1));
		Intent zoom = shadowOf(screen).getNextStartedActivity();
		assertEquals(ZoomInOrOutPicActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen receives the server base prepended to the relative path taken from the
		// page.
		assertEquals(server.baseUrl() + tap.group(1), zoom.getStringExtra("pictureUrl"));

		ZoomInOrOutPicActivity picture = Robolectric.buildActivity(ZoomInOrOutPicActivity.class, zoom).setup().get();
		ImageView photo = (ImageView) picture.findViewById(R.id.iv_photo);
		// The picture loads off the main thread. Once a BitmapDrawable is set, its 64-pixel width
		// and the closed progress dialog show the load has finished.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		assertTrue(!picture.mpDialog.isShowing());
	}

	@Test
	public void repliesAndReloadsTheCard() throws Exception {
		JSONObject card = card("新办公区照片");
		CardDetailActivity screen = open(card);
		screen.findViewById(R.id.reply_btn).performClick();
		Intent replyIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReplyCardActivity.class.getName(), replyIntent.getComponent().getClassName());

		ReplyCardActivity reply = Robolectric.buildActivity(ReplyCardActivity.class, replyIntent).setup().get();
		((EditText) reply.findViewById(R.id.reply_content_et)).setText("周一搬过去。");
		reply.findViewById(R.id.send_btn).performClick();
		waitFor(reply::isFinishing);

		assertTrue(reply.isFinishing());
		// The reply screen finishes with result code 293, which is the code handed back to the
		// card screen further down.
		assertEquals(293, shadowOf(reply).getResultCode());
		assertEquals(reply.getString(R.string.sendsuccessfully), ShadowToast.getTextOfLatestToast());
		JSONArray replies = server.store().find("discuss_cards", "q_id", card.getString("q_id")).getJSONArray("replies");
		// The card started with one reply, so the new reply is at index 1 and is stored under uid
		// 2, the signed-in user.
		assertEquals(2, replies.length());
		assertEquals("周一搬过去。", replies.getJSONObject(1).getString("content"));
		assertEquals(2, replies.getJSONObject(1).getInt("uid"));

		// the card's page loads again on the reply's result, and now shows the reply
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		// Loading about:blank first makes the url check below prove that the reply's result
		// reloaded the card, not the earlier load.
		webView.loadUrl("about:blank");
		shadowOf(screen).receiveResult(replyIntent, 293, null);
		String url = server.baseUrl() + card.getString("url");
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertTrue(page(url).contains("周一搬过去。"));
	}

	@Test
	public void anAttachmentSentWithoutAFileNameIsSavedUnderItsAddressName() throws Exception {
		CardDetailActivity screen = open(card("新办公区照片"));
		WebView webView = (WebView) screen.findViewById(R.id.webView1);
		String url = server.baseUrl() + "/mobile/discuss/files/plan.doc";
		// A null Content-Disposition leaves the address as the only source of a name. Choosing the
		// first dialog item starts downloadprogress with the last path segment, plan.doc, as its
		// filename.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "", null, "application/msword", 100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), download.getComponent().getClassName());
		assertEquals(url, download.getStringExtra("url"));
		assertEquals("plan.doc", download.getStringExtra("filename"));
	}

	@Test
	public void anEmptyReplyIsNotSent() throws Exception {
		ReplyCardActivity reply = Robolectric.buildActivity(ReplyCardActivity.class,
				new Intent().putExtra("q_id", "1")).setup().get();
		((EditText) reply.findViewById(R.id.reply_content_et)).setText("  ");
		// Whitespace alone counts as empty. The empty_alert toast shows, the screen stays open,
		// and card 1 keeps its single reply.
		reply.findViewById(R.id.send_btn).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(reply.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast());
		assertTrue(!reply.isFinishing());
		assertEquals(1, server.store().find("discuss_cards", "q_id", 1).getJSONArray("replies").length());
	}

	@Test
	public void aLostSessionFailsTheReply() throws Exception {
		// Replacing the stored session with an unknown value makes the send fail. The failure must
		// surface as the sendfailed toast, with the screen still open and no reply stored.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		ReplyCardActivity reply = Robolectric.buildActivity(ReplyCardActivity.class,
				new Intent().putExtra("q_id", "1")).setup().get();
		((EditText) reply.findViewById(R.id.reply_content_et)).setText("收到");
		reply.findViewById(R.id.send_btn).performClick();
		String failed = reply.getString(R.string.sendfailed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(!reply.isFinishing());
		assertEquals(1, server.store().find("discuss_cards", "q_id", 1).getJSONArray("replies").length());
	}

	@Test
	public void aMissingPictureShowsTheEmptyPhoto() throws Exception {
		// Picture id 999 is not in the store, so the load fails. The failure toast and the
		// empty_photo background are the expected fallback.
		Intent intent = new Intent().putExtra("pictureUrl", server.baseUrl() + "/mobile/discuss/picture?id=999");
		ZoomInOrOutPicActivity picture = Robolectric.buildActivity(ZoomInOrOutPicActivity.class, intent).setup().get();
		waitFor(() -> "图片加载失败！".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("图片加载失败！", ShadowToast.getTextOfLatestToast());
		ImageView photo = (ImageView) picture.findViewById(R.id.iv_photo);
		assertNotNull(photo.getBackground());
		assertEquals(R.mipmap.empty_photo, shadowOf(photo.getBackground()).getCreatedFromResId());
	}
}
