/*
 * Tests the attendance record screen MyRecord: punches and holidays for uid 2 are added to the
 * server store before the screen is built. The helpers read a day's state label from the calendar
 * GridView adapter and a clock-in row from the history ListView. Loading is asynchronous, so
 * waitFor polls the main looper. The tests cover the current month, clicking another day, the
 * previous month with a holiday, a lost session, and lists emptied by a day or month without
 * clock-ins.
 */
package com.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.time.LocalDate;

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
import org.robolectric.shadows.ShadowLooper;

/** My attendance record: the month calendar with each day's state, and a day's clock-ins. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordTest {
	private OaServer server;
	/**
	 * Taken once per test instance, so every date in a test derives from the same day.
	 */
	private final LocalDate today = LocalDate.now();

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Odd types are morning clock-ins with register time 09:00 and even types are evening ones
	 * with 17:30; in the rows, types 1 and 2 show as 上班 and 下班.
	 */
	private void punch(LocalDate date, int type, String time, String location, String result) throws Exception {
		server.store().add("signin_punches", new JSONObject().put("uid", 2).put("date", date.toString())
				.put("register_type", type).put("register_time", type % 2 == 1 ? "09:00" : "17:30").put("duty_type", "1")
				.put("attend_time", time).put("attend_location", location).put("attend_result", result));
	}

	/**
	 * Polls up to 100 times, 50 ms apart, but does not assert, so each caller checks the outcome
	 * itself.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private static GridView grid(MyRecord screen) {
		ViewGroup main = (ViewGroup) screen.findViewById(R.id.calendar_main);
		// The GridView is the first child of the first child of calendar_main.
		return (GridView) ((ViewGroup) main.getChildAt(0)).getChildAt(0);
	}

	/** The state shown under day (of the shown month), or "" when none shows. */
	private static String state(MyRecord screen, int day) {
		CalendarGridViewAdapter adapter = (CalendarGridViewAdapter) grid(screen).getAdapter();
		// firstday is the grid position of day 1 of the shown month, so day d sits at firstday + d
		// - 1; for example, with firstday 3, day 10 is at position 12.
		TextView state = ((CalendarGridViewAdapter.ViewHolder) adapter.viewList.get(adapter.firstday + day - 1).getTag()).day_state;
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	/** Row i of the clock-ins list: 上班/下班, time, place, result. */
	private static String row(MyRecord screen, int i) {
		ListView list = (ListView) screen.findViewById(R.id.lv_history);
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(R.id.sign_time_job)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_now_time)).getText() + " "
				+ ((TextView) row.findViewById(R.id.address)).getText() + " "
				+ ((TextView) row.findViewById(R.id.bt_state)).getText();
	}

	@Test
	public void showsTheMonthsStatesTodaysClockInsAndADaysOnClick() throws Exception {
		// Another day of the same month: day 1, or day 2 when today is the 1st.
		int other = today.getDayOfMonth() == 1 ? 2 : 1;
		punch(today, 1, "09:12", "市民中心办公楼", "迟到");
		punch(today, 2, "17:40", "市民中心办公楼", "正常");
		punch(today.withDayOfMonth(other), 1, "08:50", "高新区项目现场", "正常");
		punch(today.withDayOfMonth(other), 2, "16:55", "高新区项目现场", "早退");

		MyRecord screen = Robolectric.buildActivity(MyRecord.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_history);
		// Waits for both the list adapter and the other day's state, because they arrive by
		// separate loads.
		waitFor(() -> list.getAdapter() != null && !state(screen, other).isEmpty());
		assertEquals(today.getYear() + "年" + today.getMonthValue() + "月",
				((TextView) screen.findViewById(R.id.tv_select_month)).getText().toString());
		assertEquals("迟到", state(screen, today.getDayOfMonth()));
		assertEquals("早退", state(screen, other));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("上班 09:12 市民中心办公楼 迟到", row(screen, 0));
		assertEquals("下班 17:40 市民中心办公楼 正常", row(screen, 1));

		GridView grid = grid(screen);
		int position = ((CalendarGridViewAdapter) grid.getAdapter()).firstday + other - 1;
		// The click is treated as done once the list receives a new adapter instance.
		ListAdapter before = list.getAdapter();
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		waitFor(() -> list.getAdapter() != before);
		assertEquals(today.getYear() + "年" + today.getMonthValue() + "月" + other + "日",
				((TextView) screen.findViewById(R.id.current_time_text)).getText().toString());
		assertEquals("上班 08:50 高新区项目现场 正常", row(screen, 0));
		assertEquals("下班 16:55 高新区项目现场 早退", row(screen, 1));
	}

	@Test
	public void theMonthBeforeShowsItsOwnStates() throws Exception {
		// The 10th of the previous month gets a holiday, the 11th a punch and the 12th nothing, so
		// all three state outcomes appear.
		LocalDate before = today.minusMonths(1).withDayOfMonth(10);
		server.store().add("signin_holidays", new JSONObject().put("uid", 2).put("date", before.toString()));
		punch(before.withDayOfMonth(11), 1, "08:55", "市民中心办公楼", "正常");

		MyRecord screen = Robolectric.buildActivity(MyRecord.class).setup().get();
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.btn_pre_month).performClick();
		waitFor(() -> !state(screen, 11).isEmpty());
		assertEquals(before.getYear() + "年" + before.getMonthValue() + "月",
				((TextView) screen.findViewById(R.id.tv_select_month)).getText().toString());
		assertEquals("假期", state(screen, 10));
		assertEquals("正常", state(screen, 11));
		assertEquals("", state(screen, 12));
	}

	@Test
	public void aLostSessionShowsNothing() throws Exception {
		punch(today, 1, "09:00", "市民中心办公楼", "正常");
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		MyRecord screen = Robolectric.buildActivity(MyRecord.class).setup().get();
		// There is nothing to wait for here, so the looper is run for a fixed 10 × 50 ms instead.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("", state(screen, today.getDayOfMonth()));
		// With the session rejected, no adapter is ever set on the list.
		assertNull(((ListView) screen.findViewById(R.id.lv_history)).getAdapter());
	}

	@Test
	public void aDayWithoutClockInsEmptiesTheList() throws Exception {
		int other = today.getDayOfMonth() == 1 ? 2 : 1;
		punch(today, 1, "09:12", "市民中心办公楼", "迟到");
		MyRecord screen = Robolectric.buildActivity(MyRecord.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_history);
		// Today's single punch gives one laid-out row.
		waitFor(() -> list.getChildCount() == 1);
		GridView grid = grid(screen);
		int position = ((CalendarGridViewAdapter) grid.getAdapter()).firstday + other - 1;
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		waitFor(() -> list.getChildCount() == 0);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void aMonthWithoutTodaysClockInsEmptiesTheList() throws Exception {
		punch(today, 1, "09:12", "市民中心办公楼", "迟到");
		MyRecord screen = Robolectric.buildActivity(MyRecord.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_history);
		waitFor(() -> list.getChildCount() == 1);
		screen.findViewById(R.id.btn_pre_month).performClick();
		// Going to the previous month clears today's rows, because that month has none.
		waitFor(() -> list.getChildCount() == 0);
		assertEquals(0, list.getChildCount());
	}
}
