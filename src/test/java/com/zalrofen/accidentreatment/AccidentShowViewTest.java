/*
 * Opens the accident detail screen with its number, status and id as extras, against a test server
 * that is started and signed in before each test. Tests wait for the loading layout to disappear,
 * then check the fields, the car rows added into a layout, the photo list by category and the
 * audit log rows. Photo categories are downloaded by a visit, so one test opens the screen twice
 * and another checks the first visit alone. Two tests replace the stored session value to drive
 * the failure paths: the loading dialog must close, and the no-data view must show.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.util.function.BooleanSupplier;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: an accident's details, its cars, its photos by category and its audit log from url_accident_detail. */
@RunWith(RobolectricTestRunner.class)
public class AccidentShowViewTest {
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

	/**
	 * Polls up to 200 times, 30 ms apart, idling the main looper each round, then asserts the
	 * condition so a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static AccidentShowView open(String id, String no, String status) throws Exception {
		Intent intent = new Intent().putExtra("accident_no", no).putExtra("status", status).putExtra("id", id);
		AccidentShowView screen = Robolectric.buildActivity(AccidentShowView.class, intent).setup().get();
		// The loading layout turning GONE marks the end of the detail request, both on success and
		// on failure.
		waitFor(() -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		return screen;
	}

	/**
	 * Two overloads are kept because an activity is not a View; this one reads inside a car row or
	 * list row.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(AccidentShowView root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheAccidentItsCarsPhotosAndAuditLog() throws Exception {
		open("2", "202603020002", "2"); // the first visit caches the photo categories
		// Only this second screen is checked.
		AccidentShowView screen = open("2", "202603020002", "2");
		LinearLayout cars = screen.findViewById(R.id.car_info_list);
		// Car rows are added into the layout after loading, so the test waits for both before
		// reading them.
		waitFor(() -> cars.getChildCount() == 2);

		assertEquals("NO.202603020002", text(screen, R.id.flow_id));
		assertEquals("解放大道二段", text(screen, R.id.editloc));
		assertEquals("城西理赔中心", text(screen, R.id.claims_center));
		assertEquals("李四", text(cars.getChildAt(0), R.id.textview1));
		assertEquals("京C30003", text(cars.getChildAt(0), R.id.textview2));
		assertEquals("平远保险公司", text(cars.getChildAt(0), R.id.textview3));
		assertEquals("左侧", text(cars.getChildAt(0), R.id.textview5));
		assertEquals("钱七", text(cars.getChildAt(1), R.id.textview1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnRight).getVisibility());

		// Calling the click handler with a null view shows the photo list.
		screen.takePhoto(null);
		ListView photos = screen.findViewById(R.id.photo_list);
		// Four category rows; the second has one photo and the first none.
		assertEquals(4, photos.getAdapter().getCount());
		GridView second = photos.getAdapter().getView(1, null, photos).findViewById(R.id.noScrollgridview);
		assertEquals(1, second.getAdapter().getCount());
		GridView first = photos.getAdapter().getView(0, null, photos).findViewById(R.id.noScrollgridview);
		assertEquals(0, first.getAdapter().getCount());

		// The audit handler, called with a null view, shows the audit list.
		screen.AuditFeedback(null);
		ListView audit = screen.findViewById(R.id.auditlist);
		assertEquals(1, audit.getAdapter().getCount());
		View row = audit.getAdapter().getView(0, null, audit);
		// Each row's text joins a label, the step number and the status, e.g. step 1 with its
		// status.
		assertEquals("第1步  审核未通过", text(row, R.id.audit_status));
		assertEquals("审核意见：  碰撞部位照片不清楚，请补拍", text(row, R.id.audit_suggestion));
		assertEquals("审  核  人：  系统管理员", text(row, R.id.audit_user));
	}

	@Test
	public void theFirstVisitShowsThePhotosByCategory() throws Exception {
		AccidentShowView screen = open("2", "202603020002", "2");
		screen.takePhoto(null);
		ListView photos = screen.findViewById(R.id.photo_list);
		assertEquals(4, photos.getAdapter().getCount());
		GridView second = photos.getAdapter().getView(1, null, photos).findViewById(R.id.noScrollgridview);
		assertEquals(1, second.getAdapter().getCount());
	}

	@Test
	public void aFailedCategoryDownloadEndsItsLoadingDialog() throws Exception {
		// commit() writes the replaced session before the screen is built, so its requests fail.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		open("2", "202603020002", "2");
		// Passes only once no dialog that was shown is still showing, so a loading dialog left
		// open fails the test after the timeout.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void aLostSessionShowsNoData() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "lost").commit();
		AccidentShowView screen = open("2", "202603020002", "2");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodataLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.basic_layout).getVisibility());
		// No car rows are added when the detail cannot be loaded.
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.car_info_list)).getChildCount());
	}
}
