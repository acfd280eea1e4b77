/*
 * Tests the work sign-in screen. System properties set before the screen is built supply the
 * latitude, longitude and address it reads as its location. The first test checks the address,
 * time and user name the screen shows, and that the map button starts the map screen in
 * show-location mode with the same position. The second presses confirm with no meeting set and
 * waits for the failure alert, then checks that nothing was stored.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.MyBaiduMap;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Signing in at work: SignInView with the position from the location stand-in, shown on MyBaiduMap. */
@RunWith(RobolectricTestRunner.class)
public class SignInViewTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		// The properties must be in place before the screen is built, because it reads the
		// location during setup. They are cleared in stop so they do not reach later tests in the
		// same JVM.
		System.setProperty("baidu.location.latitude", "34.2611");
		System.setProperty("baidu.location.longitude", "108.9423");
		System.setProperty("baidu.location.address", "西安市雁塔区科技路8号");
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("baidu.location.latitude");
		System.clearProperty("baidu.location.longitude");
		System.clearProperty("baidu.location.address");
	}

	private static String text(SignInView screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsWhereTheUserIsAndOpensItOnTheMap() {
		SignInView screen = Robolectric.buildActivity(SignInView.class).setup().get();
		// Idling the main looper delivers the location result and the clock update to the views
		// before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals("西安市雁塔区科技路8号", text(screen, R.id.meetingNameText));
		// Only the shape of the time is checked, yyyy-MM-dd HH:mm:ss here and HH:mm:ss below,
		// because the value is the current time.
		assertTrue(text(screen, R.id.meetingTimeText).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals("张三", text(screen, R.id.signUserText));
		assertTrue(text(screen, R.id.timeText).matches("\\d{2}:\\d{2}:\\d{2}"));

		screen.findViewById(R.id.map_button).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyBaiduMap.class.getName(), map.getComponent().getClassName());
		// isShowLocation set to true makes the map screen show the position it was given and hide
		// its send button.
		assertTrue(map.getBooleanExtra("isShowLocation", false));
		MyBaiduMap mapScreen = Robolectric.buildActivity(MyBaiduMap.class, map).setup().get();
		// The position is shown as a latitude line and a longitude line, separated by a newline.
		assertEquals("纬度：34.2611\n经度：108.9423",
				((TextView) mapScreen.findViewById(R.id.map_position)).getText().toString());
		assertEquals(View.GONE, mapScreen.findViewById(R.id.map_send).getVisibility());
	}

	/**
	 * The confirm button posts the meeting sign-in form (/mobile/meeting/createsign) with the
	 * meeting_id that nothing on this screen sets, and no position: the server finds no meeting.
	 */
	@Test
	public void confirmingSendsNoMeetingAndFails() throws Exception {
		SignInView screen = Robolectric.buildActivity(SignInView.class).setup().get();
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.ensure_button).performClick();
		// The failure arrives after the main thread returns. The loop polls up to 100 times at 50
		// ms, about 5 seconds, and idles the looper each round so the posted dialog can show.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("签到失败！", dialog.getMessage().toString());
		// signTimeLayout stays hidden when sign-in fails, and the empty meeting_signs list
		// confirms that nothing was recorded.
		assertEquals(View.GONE, screen.findViewById(R.id.signTimeLayout).getVisibility());
		assertEquals(0, server.store().list("meeting_signs").length());
	}
}
