/*
 * Drives the illegal-parking report screen under Robolectric against a test server that is started
 * and signed in before each test and stopped after it. Each test opens the screen and waits for
 * its progress dialog to close. It then fills the plate, time and place through text fields and
 * two list dialogs, and hands photos back through the screen's activity-result path as the album
 * or camera would. Counting the server store's records before and after sending tells a stored
 * report from a refused one. The camera test also registers a media provider so the camera launch
 * can resolve its output file.
 */
package com.zalrofen.Illegalparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import com.zalrofen.accidentreatment.TestPicActivity;
import com.zalrofen.accidentreatment.TestPicActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: an illegal-parking report with its plate, place and photos, sent through url_illegal_create
 * (the screen starts directly; the grid's purchase check stays), and the three-photo rule.
 */
@RunWith(RobolectricTestRunner.class)
public class IIlegalParkingViewTest {
	/**
	 * The test server for one test; the screen's requests go to it, and its store is what the
	 * assertions read back.
	 */
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		// Runs before any screen is built, so every test opens its screen as a signed-in user.
		SignIn.as(server, "zhangsan", "123456");
		// Reports external storage as mounted, so any storage-state check in the screen finds it
		// available while the tests write photo files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 200 times, 30 ms apart (about 6 seconds), idling the main looper each round so
	 * results posted from background work get delivered.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		// The condition is checked once more and asserted, so a timeout fails the test instead of
		// returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** The screen once its road tables are cached. */
	private static IIlegalParkingView open() throws Exception {
		// setup() takes the activity through create, start and resume before the wait begins.
		IIlegalParkingView screen = Robolectric.buildActivity(IIlegalParkingView.class, new Intent()).setup().get();
		// A null dialog counts as finished, so a screen that never created one does not stall the
		// wait.
		waitFor(() -> screen.mpDialog == null || !screen.mpDialog.isShowing());
		return screen;
	}

	private static void choose(View row, int item) {
		// Clicking the row opens a list dialog; the latest alert dialog is that one, and
		// clickOnItem picks the entry at the given position.
		row.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static String text(IIlegalParkingView screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Fills the plate and the place. */
	private static void fill(IIlegalParkingView screen) {
		((EditText) screen.findViewById(R.id.illegal_car_license_edit)).setText("京H66666");
		((EditText) screen.findViewById(R.id.editdate)).setText("2026-03-06");
		((EditText) screen.findViewById(R.id.edittime)).setText("10:30");
		// Item 0 takes the first entry of each table; aReportWithThreePhotosIsStored then checks
		// what these rows display.
		choose(screen.findViewById(R.id.road_code_ll), 0);
		choose(screen.findViewById(R.id.intersection_km_ll), 0);
		((EditText) screen.findViewById(R.id.illegal_km_edit)).setText("0.8");
		((EditText) screen.findViewById(R.id.illegal_location_edit)).setText("人民路与建设街路口北侧");
	}

	/** The panel of a photo category's add cell. */
	private static View panel(IIlegalParkingView screen, int category) {
		// Calling the click handler with a null view shows the photo list, whose rows are the
		// photo categories.
		screen.takePhoto(null);
		ListView photos = screen.findViewById(R.id.photo_list);
		GridView grid = photos.getAdapter().getView(category, null, photos).findViewById(R.id.noScrollgridview);
		// getCount() - 1 is the grid's last cell, taken here as the add cell of that category.
		View add = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.item_grid_image);
		// Building the popup directly and returning its content view lets the tests click the
		// album or camera button without a window being shown.
		return screen.new PopupWindows(screen, add, category).getContentView();
	}

	/**
	 * A photo of one category: its add cell, the album in the panel, and the album's answer (result
	 * code 10, a picture file of that category). The panel's camera starts under Robolectric only
	 * with the media store below (Media): its file Uri goes through the framework's media scan.
	 */
	private static void pick(IIlegalParkingView screen, int category) throws Exception {
		panel(screen, category).findViewById(R.id.item_popupwindows_Photo).performClick();
		// The album must be started for a result, and the category travels in its "requestCode"
		// extra; the next assertion checks this.
		ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TestPicActivity.class.getName(), album.intent.getComponent().getClassName());
		assertEquals(category, album.intent.getIntExtra("requestCode", -1));

		// A real 60 by 40 JPEG is written, so code that decodes the chosen path finds an image;
		// deleteOnExit removes it when the JVM ends.
		File picture = File.createTempFile("shot", ".jpg");
		picture.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The answer is a list holding one map, with the category under "position" and the file
		// under "path", placed in a Bundle under "photospathlist".
		HashMap<String, String> chosen = new HashMap<String, String>();
		chosen.put("position", String.valueOf(category));
		chosen.put("path", picture.getPath());
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.add(chosen);
		Bundle bundle = new Bundle();
		bundle.putSerializable("photospathlist", list);
		// receiveResult answers the same intent the screen started, so the screen's result handler
		// sees the request code it used.
		shadowOf(screen).receiveResult(album.intent, TestPicActivity.RESULT_PHOTOS, new Intent().putExtra("bundle", bundle));
	}

	@Test
	public void aReportWithThreePhotosIsStored() throws Exception {
		IIlegalParkingView screen = open();
		fill(screen);
		// The displayed road and junction texts are kept, so they can be compared with the stored
		// lkdm and lddm.
		String road = text(screen, R.id.road_code_text);
		String junction = text(screen, R.id.intersection_km_text);
		assertEquals("51001人民路", road);
		assertEquals("0101人民路与建设街路口", junction);
		int before = server.store().all("illegal_parkings").size();
		// One photo per category, 0 to 2, in order; this order is what the stored photos'
		// categories are checked against below.
		for (int category = 0; category < 3; category++) {
			pick(screen, category);
		}

		// The send handler is called with a null view; a toast appearing is the sign that the
		// request has finished.
		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		assertEquals(before + 1, server.store().all("illegal_parkings").size());
		JSONObject stored = server.store().find("illegal_parkings", "car_no", "京H66666");
		assertEquals("人民路与建设街路口北侧", stored.getString("illegal_location"));
		// The stored time is the date field and the time field joined by two spaces.
		assertEquals("2026-03-06  10:30", stored.getString("illegal_time"));
		assertEquals(road, stored.getString("lkdm"));
		assertEquals(junction, stored.getString("lddm"));
		assertEquals("0.8", stored.getString("mi"));
		assertEquals("2", stored.getString("submit_uid"));
		JSONArray photos = stored.getJSONArray("photos");
		assertEquals(3, photos.length());
		assertEquals("0", photos.getJSONObject(0).getString("category"));
		assertEquals("2", photos.getJSONObject(2).getString("category"));
	}

	@Test
	public void fewerThanThreePhotosAreRefused() throws Exception {
		IIlegalParkingView screen = open();
		fill(screen);
		int before = server.store().all("illegal_parkings").size();
		// Only categories 0 and 1 get a photo, one short of the three required.
		pick(screen, 0);
		pick(screen, 1);

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("至少上传三张照片！", ShadowToast.getTextOfLatestToast());
		// An unchanged count shows that no report was stored.
		assertEquals(before, server.store().all("illegal_parkings").size());
	}

	/** The media store, which scans the camera's output file when the camera starts: it keeps the file Uri. */
	public static class Media extends TestPicActivityTest.Media {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}
	}

	@Test
	public void aCameraShotWithoutResultDataIsAdded() throws Exception {
		// Registered under the "media" authority before the screen opens, so the camera launch
		// finds a provider.
		Robolectric.buildContentProvider(Media.class).create("media");
		IIlegalParkingView screen = open();
		panel(screen, 0).findViewById(R.id.item_popupwindows_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The JPEG is written to the path the screen chose in EXTRA_OUTPUT, since the camera
		// result below carries no data.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		// RESULT_OK with a null Intent, so the screen must add the photo from its own output path.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// maplist is read through the class as a static field; index 0 is the category whose panel
		// was used.
		assertEquals(1, IIlegalParkingView.maplist.get(0).size());
	}
}
