/*
 * Covers the footprint feature against a local OaServer. Footprint switches recording on for a
 * chosen duration, LocationService schedules a repeating poll alarm and an end alarm, the poll
 * starts GetLocationService, which stores the current position on the server, and GISView sums up
 * the user's stored points. The position comes from three system properties set before each test
 * and cleared after it. The two alarms are told apart by their pending intents: the poll by its
 * Alarm component, the end by the LocationService action. The tests cover a full recording,
 * switching off at the end alarm, a poll after the time has run out, and a user with no points.
 */
package com.zalrofen.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.spiritxinxian.R;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FootprintTest {
	private OaServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
		app = RuntimeEnvironment.getApplication();
		// The location lookup takes its fixed position and address from these properties.
		System.setProperty("baidu.location.latitude", "39.940");
		System.setProperty("baidu.location.longitude", "116.410");
		System.setProperty("baidu.location.address", "北京市东城区鼓楼东大街");
	}

	@After
	public void stop() {
		server.stop();
		// Clearing them keeps the fixed position out of later tests in the same JVM.
		System.clearProperty("baidu.location.latitude");
		System.clearProperty("baidu.location.longitude");
		System.clearProperty("baidu.location.address");
	}

	/**
	 * Unlike the helpers in the other test classes, this one does not assert; callers check the
	 * outcome themselves after about five seconds of 50 ms rounds at most.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose broadcast goes to the Alarm receiver, or null. */
	private ScheduledAlarm poll() {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// getSavedIntent reads the intent wrapped in the alarm's PendingIntent.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The null check skips alarms whose intent has no explicit component.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Alarm.class.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** The scheduled alarm that ends the timing (the broadcast Footprint receives), or null. */
	private ScheduledAlarm end() {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (LocationService.ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Opens Footprint, switches it on, ticks the first duration (3 hours) and confirms; runs LocationService. */
	private Footprint switchOnForThreeHours() {
		Footprint screen = Robolectric.buildActivity(Footprint.class).setup().get();
		screen.findViewById(R.id.foot_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.timeslot).getVisibility());
		((View) screen.findViewById(R.id.thirty_m).getParent()).performClick();
		assertTrue(((CheckBox) screen.findViewById(R.id.thirty_m)).isChecked());
		screen.findViewById(R.id.foot_ok).performClick();
		assertTrue(screen.isFinishing());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		// The service gets the duration in seconds: three hours is 10800.
		assertEquals(3 * 60 * 60, started.getIntExtra("time", 0));
		// The started service does not run by itself, so it is built and given one start command
		// by hand.
		Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
		return screen;
	}

	@Test
	public void recordsThePositionWhileOnAndTheMapShowsIt() throws Exception {
		switchOnForThreeHours();
		SharedPreferences state = app.getSharedPreferences("state", 0);
		assertTrue(state.getBoolean("state_flag", false));
		ScheduledAlarm poll = poll();
		assertEquals(LocationService.INTERVAL, poll.interval);
		// The end alarm lies exactly the duration after the first poll: 3 × 60 × 60 × 1000 =
		// 10,800,000 ms.
		assertEquals(3 * 60 * 60 * 1000L, end().triggerAtTime - poll.triggerAtTime);

		// the poll fires: Alarm starts GetLocationService, which records the position the location setting gives
		alarms().fireAlarm(poll);
		ShadowLooper.idleMainLooper();
		Intent get = shadowOf(app).getNextStartedService();
		assertEquals(GetLocationService.class.getName(), get.getComponent().getClassName());
		GetLocationService service = Robolectric.buildService(GetLocationService.class, get).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// uid 2 is the signed-in user, who has three seeded points, so the new point makes four
		// and comes last.
		List<JSONObject> points = server.store().findAll("footprints", "uid", 2);
		assertEquals(4, points.size());
		JSONObject point = points.get(3);
		// The delta of 1e-9 accepts the double read back from the property value 39.940.
		assertEquals(39.94, point.getDouble("latitude"), 1e-9);
		assertEquals(116.41, point.getDouble("longitude"), 1e-9);
		assertEquals("北京市东城区鼓楼东大街", point.getString("address"));

		// the map (from Footprint's button) shows the user's positions, the new one last
		Footprint screen = Robolectric.buildActivity(Footprint.class).setup().get();
		assertTrue(((ToggleButton) screen.findViewById(R.id.foot_btn)).isChecked());
		screen.findViewById(R.id.footprint_detils).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(GISView.class.getName(), open.getComponent().getClassName());
		GISView map = Robolectric.buildActivity(GISView.class, open).setup().get();
		TextView info = (TextView) map.findViewById(R.id.gis_info_tv);
		// The map loads in the background, and its summary starts with 共 once the points have
		// arrived.
		waitFor(() -> info.getText().toString().startsWith("共"));
		// The summary holds the count and the latest point's time and address, so the time is read
		// from the stored point.
		assertEquals("共4个足迹点，最近：" + point.getString("time") + " 北京市东城区鼓楼东大街", info.getText().toString());
	}

	@Test
	public void theEndOfTheTimeSwitchesTheFootprintOff() throws Exception {
		switchOnForThreeHours();
		Footprint screen = Robolectric.buildActivity(Footprint.class).setup().get();
		// While the timing runs, the screen shows its end time.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.end_time).getVisibility());

		// Firing the end alarm sends the LocationService action broadcast, which the open
		// Footprint screen receives.
		alarms().fireAlarm(end());
		ShadowLooper.idleMainLooper();

		assertFalse(((ToggleButton) screen.findViewById(R.id.foot_btn)).isChecked());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.foot_set_time).getVisibility());
		assertFalse(app.getSharedPreferences("state", 0).getBoolean("state_flag", true));
		// Both alarms are cancelled, so neither lookup finds one.
		assertNull(poll());
		assertNull(end());
	}

	@Test
	public void aPollAfterTheEndRecordsNothing() throws Exception {
		switchOnForThreeHours();
		// the timing began more than three hours ago
		SharedPreferences state = app.getSharedPreferences("state", 0);
		// Taking 10,800,001 ms off the stored bar_time puts the current time one millisecond past
		// the end of the three-hour window.
		state.edit().putLong("bar_time", state.getLong("bar_time", 0) - 3 * 60 * 60 * 1000L - 1).commit();

		alarms().fireAlarm(poll());
		ShadowLooper.idleMainLooper();

		// The late poll starts no GetLocationService and cancels the repeating alarm, and the
		// store keeps only the three seeded points.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(poll());
		assertEquals(3, server.store().findAll("footprints", "uid", 2).size());
	}

	@Test
	public void aUserWithoutFootprintsSeesNone() throws Exception {
		// Signing in as a second user, who has no stored points, replaces the session.
		SignIn.as(server, "lisi", "123456");
		// Opened without extras, the map shows the points of the signed-in user.
		GISView map = Robolectric.buildActivity(GISView.class).setup().get();
		TextView info = (TextView) map.findViewById(R.id.gis_info_tv);
		waitFor(() -> info.getText().toString().equals("暂无足迹"));

		assertEquals("暂无足迹", info.getText().toString());
	}
}
