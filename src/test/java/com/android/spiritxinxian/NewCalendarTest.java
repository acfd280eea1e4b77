/*
 * Tests the newcalendar form for creating and editing calendar events against a local OaServer
 * with a signed-in user. The form loads its type list from the server after it opens, so open()
 * waits for that list before a test fills the date and time pickers, the spinners and the content
 * and then presses save. Outcomes are read from the server's calendar_events store: one more
 * record for a new event, the same count with changed fields for an edit, and no change when the
 * form refuses the input or the save fails.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.td.view.calendarview;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NewCalendarTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// Gives the tests a signed-in user with uid 2, the uid later checked on saved events.
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Starts the form and waits for the server's type list to replace the placeholder. */
	private newcalendar open(Intent intent) throws Exception {
		newcalendar screen = Robolectric.buildActivity(newcalendar.class, intent).setup().get();
		Spinner types = (Spinner) screen.findViewById(R.id.spinner1);
		// Polls up to 100 times, 50 ms apart, until the first type is the server's first type
		// name; the count check then requires exactly the two server types.
		for (int i = 0; i < 100 && !"工作事务".equals(types.getAdapter().getItem(0)); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, types.getAdapter().getCount());
		return screen;
	}

	/**
	 * Every extra that newcalendar reads is present; an empty q_id marks a new event, and only the
	 * date is filled in.
	 */
	private static Intent newEvent() {
		return new Intent().putExtra("q_id", "").putExtra("cal_time", "").putExtra("end_time", "")
				.putExtra("content", "").putExtra("level_desc", "").putExtra("cal_date", "2024-05-10").putExtra("type", "");
	}

	private static void pickTime(newcalendar screen, int field, int hour, int minute) {
		screen.findViewById(field).performClick();
		// The click opens a TimePickerDialog; setting the time and pressing the positive button
		// writes the field, and idling the looper lets that update run.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void save(newcalendar screen) throws Exception {
		screen.findViewById(R.id.btnSave).performClick();
		for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savesANewEvent() throws Exception {
		int before = server.store().list("calendar_events").length();
		newcalendar screen = open(newEvent());
		screen.findViewById(R.id.editDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month given to the picker is zero-based, so month 5 shows as 6 in the field, without
		// zero padding.
		date.updateDate(2024, 5, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2024-6-3", ((EditText) screen.findViewById(R.id.editDate)).getText().toString());
		pickTime(screen, R.id.editStart, 9, 5);
		pickTime(screen, R.id.editEnd, 10, 30);
		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spinner2)).setSelection(2);
		((EditText) screen.findViewById(R.id.editContent)).setText("去税务局办事");
		// save() waits up to five seconds for the form to finish after the save click, and fails
		// otherwise.
		save(screen);

		assertEquals(before + 1, server.store().list("calendar_events").length());
		JSONObject event = server.store().find("calendar_events", "content", "去税务局办事");
		assertEquals("2", event.getString("uid"));
		// The server stores the date padded to two digits and the times as HH:mm, from picks of
		// 9:05 and 10:30.
		assertEquals("2024-06-03", event.getString("cal_date"));
		assertEquals("09:05", event.getString("cal_time"));
		assertEquals("10:30", event.getString("end_time"));
		// Type spinner position 1 is saved as cal_type 2, and level spinner position 2 as
		// cal_level 2.
		assertEquals("2", event.getString("cal_type"));
		assertEquals("2", event.getString("cal_level"));
	}

	@Test
	public void anEndBeforeTheStartIsRefused() throws Exception {
		int before = server.store().list("calendar_events").length();
		newcalendar screen = open(newEvent());
		pickTime(screen, R.id.editStart, 10, 0);
		pickTime(screen, R.id.editEnd, 9, 0);
		((EditText) screen.findViewById(R.id.editContent)).setText("倒着的日程");
		// An end before the start is caught before any request: the wrong_endtime alert is read at
		// once, with no wait, and nothing reaches the store.
		screen.findViewById(R.id.btnSave).performClick();

		assertEquals(screen.getString(R.string.wrong_endtime), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
		assertEquals(before, server.store().list("calendar_events").length());
	}

	@Test
	public void editingAnEventChangesItInPlace() throws Exception {
		int before = server.store().list("calendar_events").length();
		Intent shown = new Intent().putExtra("q_id", "3").putExtra("cal_time", "10:00").putExtra("end_time", "11:30")
				.putExtra("content", "审阅季度预算").putExtra("level_desc", "重要/不紧急").putExtra("type", "工作事务")
				.putExtra("color", "#F0AD4E").putExtra("cal_date", "2024-05-08");
		// calendarview is shown with a stored event's extras, and OnEdit, called with a null view,
		// passes them on to newcalendar.
		calendarview view = Robolectric.buildActivity(calendarview.class, shown).setup().get();
		view.OnEdit(null);
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(newcalendar.class.getName(), edit.getComponent().getClassName());

		// A q_id of 3 makes the save update record id 3 instead of adding one, so the count stays
		// the same.
		newcalendar screen = open(edit);
		// The level description given in the extras selects position 2 of the level spinner.
		assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner2)).getSelectedItemPosition());
		((EditText) screen.findViewById(R.id.editContent)).setText("审阅季度预算（修订）");
		save(screen);

		assertEquals(before, server.store().list("calendar_events").length());
		JSONObject event = server.store().find("calendar_events", "id", "3");
		assertEquals("审阅季度预算（修订）", event.getString("content"));
		assertEquals("2024-05-08", event.getString("cal_date"));
		// The type name maps back to cal_type 1, and the date is kept as it was sent.
		assertEquals("1", event.getString("cal_type"));
		assertEquals("2", event.getString("cal_level"));
	}

	@Test
	public void anUnreachableServerKeepsTheForm() throws Exception {
		// The server is stopped before the form opens, so open() cannot be used: its wait for the
		// server's type list would fail.
		server.stop();
		newcalendar screen = Robolectric.buildActivity(newcalendar.class, newEvent()).setup().get();
		pickTime(screen, R.id.editStart, 9, 0);
		pickTime(screen, R.id.editEnd, 10, 0);
		((EditText) screen.findViewById(R.id.editContent)).setText("去税务局办事");
		screen.findViewById(R.id.btnSave).performClick();
		String failed = screen.getString(R.string.savefailed);
		// String.valueOf turns a missing title into text, so the comparison keeps polling rather
		// than throwing while no titled dialog is the latest.
		for (int i = 0; i < 100 && !failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(screen.isFinishing());
	}
}
