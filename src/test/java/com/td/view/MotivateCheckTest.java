/*
 * Checks the attendance hub and the list screens it leads to, using the server and helpers of
 * ListScreenCase. The hub test clicks each entry and checks which activity it started. Each list
 * test opens a screen, reads one column of texts from its rows, taps a row, and checks the started
 * intent's target and extras. Some tests first add records to the store to cover a pull refresh,
 * the list's trailing more row, a rotation, and the date sheet that opens one day's field records.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.practice.MyRecord;
import com.td.list.GetOutApproveList;
import com.td.list.ListScreenCase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Attendance (the hub is behind the purchase check in the grid; here it starts directly): the hub's
 * entries, the approvals waiting for me, my requests, and the field records of my staff by date.
 */
@RunWith(RobolectricTestRunner.class)
public class MotivateCheckTest extends ListScreenCase {

	@Test
	public void theHubOpensItsScreens() {
		MotivateCheck screen = Robolectric.buildActivity(MotivateCheck.class, new Intent().putExtra("title", "考勤")).setup().get();
		// Each pair is a hub view id and the activity its click must start.
		Object[][] entries = { { R.id.motivate_sign_in, SignInView.class }, { R.id.motivate_record, MyRecord.class },
				{ R.id.motivate_out_check, CheckOutRecord.class }, { R.id.motivate_out_supervisor, Out_Supervisor_List.class },
				{ R.id.motivate_new_out, NewOutActivity.class }, { R.id.motivate_leave_types, NewLeaveActivity.class },
				{ R.id.motivate_out_approve, GetOutApproveList.class }, { R.id.motivate_my_start, MyStartActivity.class } };
		for (Object[] entry : entries) {
			screen.findViewById((Integer) entry[0]).performClick();
			// getNextStartedActivity removes the intent it returns, so each check sees only the
			// activity started by the click just made.
			assertEquals(((Class<?>) entry[1]).getName(), screenOf(shadowOf(screen).getNextStartedActivity()));
		}
	}

	@Test
	public void approvalsOpenARequest() throws Exception {
		GetOutApproveList screen = open(GetOutApproveList.class, new Intent().putExtra("title", "外出审批"));
		assertEquals(List.of("王五外出：开发区客户公司", "李四外出：数据中心二号楼"), column(screen, R.id.request_title));
		Intent next = tap(screen, 0);
		assertEquals(work_flowview.class.getName(), screenOf(next));
		// The first row opens request 6, and its detail URL is the server's base URL plus the
		// request path.
		assertEquals(server.baseUrl() + "/mobile/out/detail?q_id=6", next.getStringExtra("detail_url"));

		// a new request, pulled in: the toast counts it once the refresh has come back
		server.store().add("attend_requests", new JSONObject().put("q_id", 7).put("kind", "out").put("uid", 3)
				.put("leader_id", 2).put("start", "2026-12-01").put("end", "2026-12-01").put("place", "市档案馆")
				.put("leave_type", "").put("reason", "调档").put("to_id", "").put("attachments", new JSONArray())
				.put("create_time", "2026-11-30 08:00").put("send_time", "").put("status", "0"));
		// The refresh's background task is held until the pull has been made. Running it then, and
		// idling the looper, delivers the result and the toast in one step.
		List<Runnable> later = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		pull(screen, R.id.documentlist);
		later.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		// The toast's text is the number of new requests, 1, followed by the screen title. The new
		// request from user 3 comes first in the list.
		assertEquals("1外出审批", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		assertEquals("李四外出：市档案馆", column(screen, R.id.request_title).get(0));
	}

	@Test
	public void theMoreRowOfTheApprovalsOpensNothing() throws Exception {
		JSONObject request = server.store().find("attend_requests", "q_id", 6);
		// Five copies of request 6 with ids 101 to 105 make the list long enough to end in a more
		// row.
		for (int id = 101; id <= 105; id++) {
			server.store().add("attend_requests", new JSONObject(request.toString()).put("q_id", id));
		}
		GetOutApproveList screen = open(GetOutApproveList.class, new Intent().putExtra("title", "外出审批"));
		ListView list = list(screen);
		int last = list.getAdapter().getCount() - 1;
		// The last adapter position is the more row. Tapping it must not open a request.
		list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void myRequestsOpenOne() throws Exception {
		MyStartActivity screen = open(MyStartActivity.class, new Intent());
		assertEquals(List.of("张三外出：城南税务服务厅"), column(screen, R.id.request_title));
		assertEquals(work_flowview.class.getName(), screenOf(tap(screen, 0)));
	}

	@Test
	public void myRequestsStayThroughARotation() throws Exception {
		ActivityController<MyStartActivity> controller = Robolectric.buildActivity(MyStartActivity.class).setup();
		// The screen is recreated once before and once after the tv2 tap, and the request list
		// must still be shown after both.
		controller.recreate();
		controller.get().findViewById(R.id.tv2).performClick();
		ShadowLooper.idleMainLooper();
		controller.recreate();
		waitFor(() -> list(controller.get()) != null);
		assertEquals(List.of("张三外出：城南税务服务厅"), column(controller.get(), R.id.request_title));
	}

	@Test
	public void myStaffsFieldRecordsByDate() throws Exception {
		Out_Supervisor_List staff = open(Out_Supervisor_List.class, new Intent());
		assertEquals(List.of("李四", "王五"), column(staff, R.id.person_name));
		Intent records = tap(staff, 0);
		assertEquals(OutSupervisor_Record.class.getName(), screenOf(records));
		// The first staff row is user 3, passed as the string "3".
		assertEquals("3", records.getStringExtra("id"));

		OutSupervisor_Record record = open(OutSupervisor_Record.class, records);
		assertEquals(List.of("机房设备巡检"), column(record, R.id.subject_title));
		record.findViewById(R.id.day).performClick();
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = sheet.getContentView();
		((DatePicker) content.findViewById(R.id.date_sheet_picker)).updateDate(2026, 10, 18);
		content.findViewById(R.id.date_sheet_ok).performClick();
		Intent day = shadowOf(record).getNextStartedActivity();
		assertEquals(ScearchExractResult.class.getName(), screenOf(day));
		assertEquals("18", day.getStringExtra("day"));

		ScearchExractResult result = open(ScearchExractResult.class, day);
		assertEquals(List.of("机房设备巡检"), column(result, R.id.subject_title));
	}
}
