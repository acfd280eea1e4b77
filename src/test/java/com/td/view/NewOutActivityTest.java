/*
 * Drives NewOutActivity against a live test server, once per request type. open() waits for the
 * screen's first loads, and helper methods tap fields and fill the PickDialog lists, the DateSheet
 * popups and the photo menu. A provided MediaStore serves the album, and Bimp's static photo state
 * links the photo screens to the form. After submit, each test reads the stored request back from
 * the server's attend_requests table. Other cases cover a cancelled photo, a missing approver, an
 * end date the server refuses, and a lost session.
 */
package com.td.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.dynamic.selectpictrue.Bimp;
import com.td.dynamic.selectpictrue.TestPicActivity;
import com.td.lib.BaseActivity;
import com.td.lib.TakePhotoUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Out-of-office and leave requests (NewOutActivity): approvers and leave types from the server,
 * picked in PickDialog, dates in DateSheet, copied people, a photo, sent to new_out_url / new_leave_url.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOutActivityTest {
	/**
	 * Set fresh for each test: start() launches a server and signs in, and stop() shuts the server
	 * down.
	 */
	private OaServer server;
	private String session;

	/**
	 * The device's media store: the album (one photo, ALBUM_PHOTO) and the scan the system runs when a
	 * camera intent names a file.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query returns this one row, whatever its URI or selection: the album photo's
			// path and a bucket name. Any album listing therefore sees exactly one picture.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
			cursor.addRow(new Object[] { albumPhoto.getPath(), "Camera" });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every provider call, whatever its method name, gets a bundle with one content URI
			// under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * This field is static because Robolectric creates the provider, not the test. start() must
	 * assign it before anything queries the provider.
	 */
	private static File albumPhoto;

	@Before
	public void start() throws Exception {
		// External storage is reported as mounted, so code that checks the storage state before
		// using the photo folder goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The provider is registered under MediaStore's authority, so the app's media queries
		// reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// A real 30x40 PNG is written so the album entry decodes as an image.
		albumPhoto = File.createTempFile("album", ".png");
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", albumPhoto);
		// Bimp's lists and counter are static, so they would carry photos from one test into the
		// next if not cleared here.
		Bimp.picked.clear();
		Bimp.bmp.clear();
		Bimp.loaded = 0;
		// Port 0 lets the system pick a free port. The returned session belongs to the signed-in
		// user whose uid is later stored as 2.
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		// start() can fail before server is assigned. The null check keeps stop() from hiding that
		// failure behind a NullPointerException.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Polls up to 100 times, 50 ms apart, for about five seconds in all, idling the main looper
	 * each round so server callbacks are delivered. On timeout it returns quietly and leaves the
	 * verdict to the caller's assertions.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Builds the screen with its type extra, then waits until its progress dialog mpDialog stops
	 * showing. That marks the end of the first server loads, which the approver and leave-type
	 * lists depend on.
	 */
	private static ActivityController<? extends Activity> open(String type) throws Exception {
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(NewOutActivity.class, new Intent().putExtra("type", type)).setup();
		BaseActivity screen = (BaseActivity) controller.get();
		waitFor(() -> !screen.mpDialog.isShowing());
		return controller;
	}

	/** Taps a field that opens PickDialog; the dialog's list. */
	private static ListView picker(Activity screen, int field) {
		screen.findViewById(field).performClick();
		// The latest dialog is taken to be the one the tap opened, so no other dialog may appear
		// between the tap and this read.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (ListView) dialog.findViewById(R.id.blend_dialog_nextview);
	}

	private static void pick(Activity screen, int field, int index) {
		ListView list = picker(screen, field);
		// The adapter builds the row view that performItemClick needs, and index is used as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
	}

	/** Picks a date in the DateSheet that the field opens. */
	private static void date(Activity screen, int field, int year, int month, int day) {
		screen.findViewById(field).performClick();
		// The date sheet is the latest popup window. DatePicker months count from zero, so the
		// month is passed one lower (12 becomes 11) before OK copies the date into the field.
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((DatePicker) sheet.getContentView().findViewById(R.id.date_sheet_picker)).updateDate(year, month - 1, day);
		sheet.getContentView().findViewById(R.id.date_sheet_ok).performClick();
	}

	/** Taps the photo grid's add tile, then the given button of its take-or-pick menu. */
	private static void photoMenu(Activity screen, int button) {
		GridView grid = (GridView) screen.findViewById(R.id.noScrollgridview);
		// While no photo is chosen, position 0 is the add tile.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every stored request. Before anything is sent the store holds six, which the refusal
	 * tests expect to stay unchanged.
	 */
	private int requests() {
		return server.store().all("attend_requests").size();
	}

	@Test
	public void anOutRequestIsSentWithACopiedPersonAndAPhoto() throws Exception {
		ActivityController<? extends Activity> controller = open("外出");
		Activity screen = controller.get();
		assertEquals("外出", text(screen, R.id.TextView04));
		// The out type hides the leave-type field; the leave test checks the opposite.
		assertEquals(View.GONE, screen.findViewById(R.id.leave_type).getVisibility());

		ListView approvers = picker(screen, R.id.approvel_person);
		// The signed-in user has exactly one approver. Choosing it fills the field with its name,
		// and the request is later stored with leader_id 1.
		assertEquals(1, approvers.getAdapter().getCount());
		approvers.performItemClick(approvers.getAdapter().getView(0, null, approvers), 0, 0);
		assertEquals("系统管理员", text(screen, R.id.approvel_person));
		date(screen, R.id.start_time, 2026, 12, 1);
		date(screen, R.id.end_time, 2026, 12, 2);
		assertEquals("2026-12-02", text(screen, R.id.end_time));
		((EditText) screen.findViewById(R.id.addr_et)).setText("高新区项目现场");
		((EditText) screen.findViewById(R.id.reason)).setText("现场验收");

		// a person copied from the org tree
		screen.findViewById(R.id.add_receiver).performClick();
		// The copy button starts the org-tree screen. Its result is faked with request code 2 and
		// an mChoosedItems list holding one person map. The screen shows that person as the first
		// button in linearLayout1 and later sends the person's user_uid, 3, as to_id.
		Intent tree = shadowOf(screen).getNextStartedActivity();
		ArrayList<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
		Map<String, Object> lisi = new HashMap<String, Object>();
		lisi.put("user_uid", "3");
		lisi.put("user_name", "李四");
		chosen.add(lisi);
		shadowOf(screen).receiveResult(tree, 2, new Intent().putExtra("mChoosedItems", chosen));
		assertEquals("李四", ((Button) ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildAt(0)).getText().toString());

		// a photo from the camera: the grid's add tile opens the take-or-pick menu
		GridView grid = (GridView) screen.findViewById(R.id.noScrollgridview);
		// Idling first lets the grid's adapter settle; with no photo yet, it holds only the add
		// tile.
		ShadowLooper.idleMainLooper();
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivity();
		// the camera writes the file the screen named (its strFilename) in the photo folder
		File photo = new File(TakePhotoUtils.SDPATH + screen.getClass().getField("strFilename").get(screen));
		// A real PNG at that path gives the screen a decodable photo, as a camera would leave one.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		// These calls follow the camera covering the screen: pause and stop, then restart. The
		// result is delivered before resume, as Android delivers it, and on resume the screen
		// loads the photo into Bimp.
		controller.pause().stop();
		controller.restart();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Bimp.bmp.size());
		assertEquals(1, grid.getAdapter().getCount());

		screen.findViewById(R.id.submit).performClick();
		// Submit uploads the form and the photo, and the screen finishes on success. Bimp.picked
		// is empty afterwards.
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertEquals(0, Bimp.picked.size());
		// With six requests stored beforehand, the new one is looked up under q_id 7. uid 2 is the
		// signed-in user, and status 0 marks the request as new.
		JSONObject stored = server.store().find("attend_requests", "q_id", 7);
		assertNotNull(stored);
		assertEquals("out", stored.optString("kind"));
		assertEquals("2", stored.optString("uid"));
		assertEquals("1", stored.optString("leader_id"));
		assertEquals("2026-12-01", stored.optString("start"));
		assertEquals("2026-12-02", stored.optString("end"));
		assertEquals("高新区项目现场", stored.optString("place"));
		assertEquals("现场验收", stored.optString("reason"));
		assertEquals("3", stored.optString("to_id"));
		assertEquals("0", stored.optString("status"));
		// The first attachment id resolves to a stored file whose name and bytes match the photo
		// on disk.
		JSONObject file = server.store().file(stored.getJSONArray("attachments").optString(0));
		assertEquals(photo.getName(), file.optString("name"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server.store().fileBytes(file));
	}

	@Test
	public void aLeaveIsSentAndOpensItsWorkflow() throws Exception {
		ActivityController<? extends Activity> controller = open("请假");
		Activity screen = controller.get();
		// The leave type shows the leave-type field and hides the address row.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.leave_type).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.out_addr_rl).getVisibility());
		ListView types = picker(screen, R.id.leave_type);
		assertEquals(7, types.getAdapter().getCount());
		// Position 1 of the seven types shows that type's label in the field and is stored as
		// leave_type 2.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		assertEquals("病假", text(screen, R.id.leave_type));
		pick(screen, R.id.approvel_person, 0);
		date(screen, R.id.start_time, 2026, 12, 7);
		date(screen, R.id.end_time, 2026, 12, 8);
		((EditText) screen.findViewById(R.id.reason)).setText("感冒发烧");

		// a photo from the album
		photoMenu(screen, R.id.btn_pick_photo);
		// Choosing the album starts TestPicActivity. The test builds it from that same intent, and
		// it lists the single photo the provider reports.
		Intent album = shadowOf(screen).getNextStartedActivity();
		assertEquals(TestPicActivity.class.getName(), album.getComponent().getClassName());
		TestPicActivity picker = Robolectric.buildActivity(TestPicActivity.class, album).setup().get();
		GridView photos = (GridView) picker.findViewById(R.id.gridview);
		assertEquals(1, photos.getAdapter().getCount());
		// Tapping the tile's image selects the photo, and bt confirms the choice, after which the
		// picker finishes.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.image).performClick();
		picker.findViewById(R.id.bt).performClick();
		assertTrue(picker.isFinishing());
		// The picker passes back no result. After the screen restarts and resumes, Bimp holds one
		// loaded bitmap.
		controller.pause().stop();
		controller.restart();
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Bimp.bmp.size());

		screen.findViewById(R.id.submit).performClick();
		waitFor(screen::isFinishing);
		// Unlike an out request, a leave opens work_flowview2 with the new q_id and the address of
		// the leave's detail page.
		Intent flow = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.td.view.work_flowview2", flow.getComponent().getClassName());
		assertEquals("7", flow.getStringExtra("q_id"));
		assertEquals(server.baseUrl() + "/mobile/leave/detail?q_id=7", flow.getStringExtra("detail_url"));
		JSONObject stored = server.store().find("attend_requests", "q_id", 7);
		assertEquals("leave", stored.optString("kind"));
		assertEquals("2", stored.optString("leave_type"));
		assertEquals("感冒发烧", stored.optString("reason"));
		JSONObject file = server.store().file(stored.getJSONArray("attachments").optString(0));
		assertEquals(albumPhoto.getName(), file.optString("name"));
	}

	@Test
	public void aCancelledPhotoLeavesTheRequestWithoutOne() throws Exception {
		Activity screen = open("外出").get();
		pick(screen, R.id.approvel_person, 0);
		date(screen, R.id.start_time, 2026, 12, 1);
		date(screen, R.id.end_time, 2026, 12, 1);
		((EditText) screen.findViewById(R.id.addr_et)).setText("市档案馆");
		photoMenu(screen, R.id.btn_take_photo);
		// Cancelling the camera adds no photo. The request is still sent, and it is stored with an
		// empty attachments array.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		screen.findViewById(R.id.submit).performClick();
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertEquals(0, server.store().find("attend_requests", "q_id", 7).getJSONArray("attachments").length());
	}

	@Test
	public void withoutAnApproverNothingIsSent() throws Exception {
		Activity screen = open("外出").get();
		date(screen, R.id.start_time, 2026, 12, 1);
		date(screen, R.id.end_time, 2026, 12, 1);
		((EditText) screen.findViewById(R.id.addr_et)).setText("市档案馆");
		screen.findViewById(R.id.submit).performClick();
		// The approver check happens locally, so a single idle shows its toast. The screen stays
		// open and the store still holds six requests.
		ShadowLooper.idleMainLooper();
		assertEquals("请选择审批人员", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(6, requests());
	}

	@Test
	public void theServerRefusesAnEndBeforeTheStart() throws Exception {
		Activity screen = open("外出").get();
		pick(screen, R.id.approvel_person, 0);
		date(screen, R.id.start_time, 2026, 12, 9);
		date(screen, R.id.end_time, 2026, 12, 1);
		((EditText) screen.findViewById(R.id.addr_et)).setText("市档案馆");
		screen.findViewById(R.id.submit).performClick();
		// The end day is before the start day, and this check happens on the server. The test
		// waits for the toast that the server's reply produces, and nothing is stored.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(6, requests());
	}

	@Test
	public void aLostSessionOffersNoApprovers() throws Exception {
		// The session ends before the screen loads, and the approver picker then has no rows.
		server.endSession(session);
		Activity screen = open("外出").get();
		assertEquals(0, picker(screen, R.id.approvel_person).getAdapter().getCount());
	}
}
