/*
 * Tests the field check-in screens against a test server, with the device position supplied
 * through system properties that are set before each test and cleared after it. CheckOutRecord
 * lists the signed-in user's check-ins, and its arrive and leave buttons send the position to the
 * server. After an arrival, the success dialog leads to RemarkActivity; the new button leads to
 * NewOutCheckActivity; and each row's details link opens OutRecordDetail's page. The small static
 * helpers reach the pull-to-refresh view's inner ListView and build row views through its adapter,
 * so assertions see what the screen would draw.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.PullToRefreshListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Field check-ins: my list (CheckOutRecord), a new one, arriving and leaving, a remark, the detail. */
@RunWith(RobolectricTestRunner.class)
public class CheckOutRecordTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		// The stored arrive_address, arrive_latitude and arrive_longitude are compared against
		// these three values.
		System.setProperty("baidu.location.latitude", "34.2611");
		System.setProperty("baidu.location.longitude", "108.9423");
		System.setProperty("baidu.location.address", "西安市雁塔区科技路8号");
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
		// Clearing the properties keeps this position out of later tests run in the same JVM.
		System.clearProperty("baidu.location.latitude");
		System.clearProperty("baidu.location.longitude");
		System.clearProperty("baidu.location.address");
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static ListView list(CheckOutRecord screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.out_record_list)).getRefreshableView();
	}

	private static CheckOutRecord open() throws Exception {
		CheckOutRecord screen = Robolectric.buildActivity(CheckOutRecord.class).setup().get();
		// The screen counts as loaded once linearLayout1 is gone, which the waitFor loop polls
		// for.
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
		return screen;
	}

	private static View row(CheckOutRecord screen, int i) {
		ListView list = list(screen);
		// Builds a new row view from the adapter on each call, so a read made after an update sees
		// the current data.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private JSONObject record(int id) {
		return server.store().find("outsign_records", "id", id);
	}

	@Test
	public void arrivesWithThePositionAndLeavesARemark() throws Exception {
		CheckOutRecord screen = open();
		assertEquals("西安市雁塔区科技路8号", ((TextView) screen.findViewById(R.id.out_addr)).getText().toString());
		assertEquals(3, list(screen).getAdapter().getCount());
		View first = row(screen, 0);
		assertEquals("拜访客户", text(first, R.id.subject_title));
		// Row 0 is record 3, which has no arrival yet, so its time1 view is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.time1).getVisibility());

		// Keeping the latest dialog from before the tap lets the wait below tell when a new
		// dialog, the success dialog, appears.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		first.findViewById(R.id.state1).performClick();
		// The wait requires four things at once: a new dialog, a count still at 3, a stored
		// arrive_time, and an address shown in row 0. The send and the list reload finish at
		// different times.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != none
				&& list(screen).getAdapter().getCount() == 3 && !record(3).optString("arrive_time").isEmpty()
				&& row(screen, 0).findViewById(R.id.address1).getVisibility() == View.VISIBLE);
		JSONObject stored = record(3);
		assertEquals("西安市雁塔区科技路8号", stored.optString("arrive_address"));
		assertEquals("34.2611", stored.optString("arrive_latitude"));
		assertEquals("108.9423", stored.optString("arrive_longitude"));
		assertEquals("西安市雁塔区科技路8号", text(row(screen, 0), R.id.address1));

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("打卡成功", shadowOf(ask).getTitle().toString());
		// The success dialog's positive button starts RemarkActivity with type set to arrive.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent remarkIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(RemarkActivity.class.getName(), remarkIntent.getComponent().getClassName());
		assertEquals("arrive", remarkIntent.getStringExtra("type"));

		RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, remarkIntent).setup().get();
		((EditText) remark.findViewById(R.id.reason)).setText("客户临时改到下午");
		remark.findViewById(R.id.button1).performClick();
		waitFor(remark::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("客户临时改到下午", record(3).optString("arrive_remark"));
	}

	@Test
	public void arrivingWhileLocatingWaitsForThePosition() throws Exception {
		CheckOutRecord screen = open();
		// Tapping out_addr starts locating again. The arrive taps made in the meantime must still
		// end with an arrival stored under the configured address.
		screen.findViewById(R.id.out_addr).performClick();
		row(screen, 0).findViewById(R.id.state1).performClick();
		ShadowLooper.idleMainLooper();
		row(screen, 0).findViewById(R.id.state1).performClick();
		waitFor(() -> !record(3).optString("arrive_time").isEmpty());
		assertEquals("西安市雁塔区科技路8号", record(3).optString("arrive_address"));
	}

	@Test
	public void leavingBeforeArrivingIsRefused() throws Exception {
		CheckOutRecord screen = open();
		// Leaving on a row with no arrival must show the 请先签到 toast and keep leave_time empty.
		row(screen, 0).findViewById(R.id.state2).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请先签到", ShadowToast.getTextOfLatestToast());
		assertEquals("", record(3).optString("leave_time"));
	}

	@Test
	public void anEmptyRemarkIsNotKept() throws Exception {
		RemarkActivity remark = Robolectric.buildActivity(RemarkActivity.class, new Intent().putExtra("type", "arrive"))
				.setup().get();
		// A remark with no text still finishes the screen, but with the empty-remark toast. Record
		// 1 keeps its seeded remark, and record 2 keeps none.
		remark.findViewById(R.id.button1).performClick();
		waitFor(remark::isFinishing);
		assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("与施工方核对进度", record(1).optString("arrive_remark"));
		assertEquals("", record(2).optString("arrive_remark"));
	}

	@Test
	public void aNewCheckInIsSentAndListed() throws Exception {
		CheckOutRecord screen = open();
		screen.findViewById(R.id.out_new).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewOutCheckActivity.class.getName(), next.getComponent().getClassName());

		NewOutCheckActivity create = Robolectric.buildActivity(NewOutCheckActivity.class, next).setup().get();
		((EditText) create.findViewById(R.id.content)).setText("去银行办理对公业务");
		create.findViewById(R.id.send_button).performClick();
		waitFor(create::isFinishing);
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The new check-in becomes record 5, after the four seeded ones, and is owned by uid 2.
		JSONObject stored = record(5);
		assertEquals("去银行办理对公业务", stored.optString("title"));
		assertEquals("2", stored.optString("uid"));

		// Handing RESULT_OK back makes the list reload, with the new check-in expected first, at
		// row 0.
		shadowOf(screen).receiveResult(next, Activity.RESULT_OK, null);
		waitFor(() -> list(screen).getAdapter().getCount() == 4);
		assertEquals("去银行办理对公业务", text(row(screen, 0), R.id.subject_title));
	}

	@Test
	public void anEmptyCheckInIsNotSent() throws Exception {
		NewOutCheckActivity create = Robolectric.buildActivity(NewOutCheckActivity.class).setup().get();
		create.findViewById(R.id.send_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		// The store still holds only its four seeded records.
		assertEquals(4, server.store().all("outsign_records").size());
	}

	@Test
	public void theDetailPageShowsTheCheckIn() throws Exception {
		CheckOutRecord screen = open();
		row(screen, 2).findViewById(R.id.look_details).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OutRecordDetail.class.getName(), next.getComponent().getClassName());

		OutRecordDetail detail = Robolectric.buildActivity(OutRecordDetail.class, next).setup().get();
		String url = shadowOf((WebView) detail.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The WebView's url is the server base plus the row's detail_url. The page itself is
		// fetched with the session cookie, since the shadow WebView only records the url.
		assertEquals(server.baseUrl() + next.getStringExtra("detail_url"), url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("Cookie", server.sessionCookieName() + "=" + session);
		String page;
		try (InputStream in = conn.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page, page.contains("走访高新区项目现场"));
		assertTrue(page, page.contains("签到备注：与施工方核对进度"));
	}

	@Test
	public void aUserWithoutCheckInsSeesNoData() throws Exception {
		// Signing in as a user with no check-ins before the screen opens makes its list come back
		// empty.
		SignIn.as(server, "wangwu", "123456");
		CheckOutRecord screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata_layout).getVisibility());
		assertEquals(0, list(screen).getAdapter().getCount());
	}
}
