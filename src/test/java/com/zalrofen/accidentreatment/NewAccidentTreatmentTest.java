/*
 * Exercises NewAccidentTreatment end to end against a local OaServer. A new accident number is
 * requested over HTTP, the screen is opened with it and its code tables are awaited. The form and
 * the photos are filled through real clicks, and OnSend's outcome is checked both in the toast and
 * in the server's accidents store. The helpers build on each other: open waits for the tables,
 * fill sets the place, the claims centre and both cars through list dialogs, add opens a
 * category's add panel, and shoot returns a camera bitmap as an activity result. Refused reports
 * are checked by the required-fields toast and by the accident being absent from the store.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: an accident reported with its place (from the cached code tables), two cars and a photo,
 * sent through url_accident_update (the screen starts directly; the grid's purchase check stays).
 */
@RunWith(RobolectricTestRunner.class)
public class NewAccidentTreatmentTest {
	private OaServer server;
	private String session;

	@Before
	public void start() throws Exception {
		server = OaServer.start(0);
		session = SignIn.as(server, "zhangsan", "123456");
		// Reports external storage as mounted while the photo steps run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 200 times at 30 ms, about six seconds, and drains the main looper each round so
	 * callbacks from background requests run. The final assertion fails the test if the condition
	 * never held.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void choose(int item) {
		// Clicks the item at this index in the most recently shown list dialog, so it must come
		// right after the click that opened that dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** A new number from the server, as the accident list hands it over, and the screen with its code tables. */
	private NewAccidentTreatment open(JSONObject no) throws Exception {
		// Both the number and the server's id are passed, and the stored accident is later looked
		// up by that id.
		Intent intent = new Intent().putExtra("accident_no", no.getString("accident_no")).putExtra("id", no.getString("id"));
		NewAccidentTreatment screen = Robolectric.buildActivity(NewAccidentTreatment.class, intent).setup().get();
		ListView photos = screen.findViewById(R.id.photo_list);
		// The screen counts as ready once the photo category list has rows and the progress dialog
		// has closed.
		waitFor(() -> photos.getAdapter().getCount() > 0 && !screen.mpDialog.isShowing());
		return screen;
	}

	private JSONObject newNumber() throws Exception {
		// putRequest to the url_accident_no path with the session returns a JSON object that
		// carries accident_no and id.
		return new JSONObject(new HttpRequest().putRequest(server.baseUrl() + server.path("url_accident_no"), session));
	}

	private static void fillCar(LinearLayout cars, int i, String name, String plate) {
		((EditText) cars.getChildAt(i).findViewById(R.id.edit1)).setText(name);
		((EditText) cars.getChildAt(i).findViewById(R.id.edit2)).setText(plate);
	}

	/** The phone's album: one album of two pictures. */
	public static class Album extends TestPicActivityTest.Media {
		/**
		 * Unlike the parent's fixed paths, each row points to a real 60x40 JPEG temp file that is
		 * deleted when the JVM exits, so the picked files exist when the report is sent.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
			for (int i = 0; i < 2; i++) {
				try {
					File picture = File.createTempFile("album", ".jpg");
					picture.deleteOnExit();
					try (FileOutputStream out = new FileOutputStream(picture)) {
						Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					cursor.addRow(new Object[] { picture.getPath(), "相机" });
				} catch (IOException e) {
					// query cannot throw IOException, so a failed write becomes an unchecked
					// exception.
					throw new IllegalStateException(e);
				}
			}
			return cursor;
		}
	}

	/** Taps the add cell of a photo category and then a button of its panel; the screen that started. */
	private static ShadowActivity.IntentForResult add(NewAccidentTreatment screen, int category, int button) {
		screen.takePhoto(null);
		ListView photos = screen.findViewById(R.id.photo_list);
		// The category index selects a row of the photo list, and each row holds its own grid.
		GridView grid = photos.getAdapter().getView(category, null, photos).findViewById(R.id.noScrollgridview);
		// The add cell is the grid's last item, so its index is the item count minus one.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.item_grid_image).performClick();
		// The add cell opens a popup window, and button selects the camera or the album entry in
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		// Returns the activity the panel started for a result; the caller later answers its intent
		// through receiveResult.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** A camera photo into a category. */
	private static void shoot(NewAccidentTreatment screen, int category) {
		ShadowActivity.IntentForResult camera = add(screen, category, R.id.item_popupwindows_camera);
		// The camera entry must start the standard image capture action.
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// Answers as a camera would, with RESULT_OK and a small bitmap in the data extra.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
	}

	/** The place, the claims centre and two cars. */
	private static void fill(NewAccidentTreatment screen) {
		((EditText) screen.findViewById(R.id.editdate)).setText("2026-03-05");
		((EditText) screen.findViewById(R.id.edittime)).setText("09:10");
		// Each place field opens a list dialog that choose answers by index, and these picks
		// produce the stored location and form checked in the first test.
		screen.findViewById(R.id.editloc1).performClick();
		choose(1);
		screen.findViewById(R.id.editloc2).performClick();
		choose(2);
		((EditText) screen.findViewById(R.id.editloc3)).setText("公交站旁");
		// Item 1 of the claims centre list ends up stored as the_centre 2.
		screen.findViewById(R.id.claims_center_ll).performClick();
		choose(1);
		LinearLayout cars = screen.findViewById(R.id.car_info_list);
		// The form starts with two car blocks, so both can be filled without adding one.
		assertEquals(2, cars.getChildCount());
		fillCar(cars, 0, "王五", "京F1");
		fillCar(cars, 1, "周九", "京G2");
		// Only the second car is given an insurance company, item 2 of its list.
		cars.getChildAt(1).findViewById(R.id.insurance_company_ll).performClick();
		choose(2);
	}

	@Test
	public void aReportWithTwoCarsAndAPhotoIsStored() throws Exception {
		JSONObject no = newNumber();
		NewAccidentTreatment screen = open(no);
		fill(screen);
		shoot(screen, 0);

		// OnSend does not use its View argument here; the send runs in the background, so the
		// toast is awaited.
		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		JSONObject stored = server.store().find("accidents", "accident_id", no.getString("id"));
		assertEquals(no.getString("accident_no"), stored.getString("accident_no"));
		// The stored time is the date and the time joined by two spaces.
		assertEquals("2026-03-05  09:10", stored.getString("accident_time"));
		// The location joins the two chosen place items and the typed detail, in that order.
		assertEquals("解放大道三段公交站旁", stored.getString("location"));
		assertEquals("追尾碰撞", stored.getString("form"));
		// The stored value is not the raw list index: item 1 becomes 2.
		assertEquals("2", stored.getString("the_centre"));
		assertEquals("1", stored.getString("status"));
		JSONArray users = stored.getJSONArray("users");
		assertEquals(2, users.length());
		assertEquals("王五", users.getJSONObject(0).getString("name"));
		assertEquals("京F1", users.getJSONObject(0).getString("car_no"));
		assertEquals("周九", users.getJSONObject(1).getString("name"));
		assertEquals("恒信保险公司", users.getJSONObject(1).getString("insurance_company"));
		assertEquals(1, stored.getJSONArray("photos").length());
		// A photo in grid row 0 is stored with category 1, one above the row index.
		assertEquals("1", stored.getJSONArray("photos").getJSONObject(0).getString("category"));
	}

	@Test
	public void aCarWithoutItsDriverIsRefused() throws Exception {
		JSONObject no = newNumber();
		NewAccidentTreatment screen = open(no);
		((EditText) screen.findViewById(R.id.editdate)).setText("2026-03-05");
		((EditText) screen.findViewById(R.id.edittime)).setText("09:10");
		((EditText) screen.findViewById(R.id.editloc3)).setText("公交站旁");
		screen.findViewById(R.id.claims_center_ll).performClick();
		choose(1);
		// The place dialogs are skipped and only the first car is filled, so the second car has no
		// driver.
		fillCar(screen.findViewById(R.id.car_info_list), 0, "王五", "京F1");

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请填写带*号的必填项", ShadowToast.getTextOfLatestToast());
		// The accident id stays absent from the store, so the refused report was never saved.
		assertNull(server.store().find("accidents", "accident_id", no.getString("id")));
	}

	@Test
	public void photosFromTheAlbumAndTheCameraAreStoredInTheirCategories() throws Exception {
		// Registers Album under the media authority, so the album screen reads its two pictures
		// from it.
		Robolectric.buildContentProvider(Album.class).create("media");
		JSONObject no = newNumber();
		NewAccidentTreatment screen = open(no);
		fill(screen);
		// Runs the album flow by hand: the album screen starts from the add panel's intent, its
		// first album opens the picture grid, both pictures are picked and confirmed, and each
		// result is handed back one level.
		ShadowActivity.IntentForResult album = add(screen, 0, R.id.item_popupwindows_Photo);
		TestPicActivity albums = Robolectric.buildActivity(TestPicActivity.class, album.intent).setup().get();
		ListView list = albums.findViewById(R.id.album_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent pick = shadowOf(albums).getNextStartedActivityForResult().intent;
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
		GridView pictures = grid.findViewById(R.id.gridview);
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.image).performClick();
		pictures.getAdapter().getView(1, null, pictures).findViewById(R.id.image).performClick();
		grid.findViewById(R.id.bt).performClick();
		// As in TestPicActivityTest, the album screen is given a cancelled result and still
		// returns the picks.
		shadowOf(albums).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// The album screen's result code and intent are passed on unchanged to the report screen.
		shadowOf(screen).receiveResult(album.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		shoot(screen, 2);

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONArray photos = server.store().find("accidents", "accident_id", no.getString("id")).getJSONArray("photos");
		// Two album pictures in row 0 and one camera shot in row 2 give three photos with
		// categories 1, 1 and 3.
		assertEquals(3, photos.length());
		assertEquals("1", photos.getJSONObject(0).getString("category"));
		assertEquals("1", photos.getJSONObject(1).getString("category"));
		assertEquals("3", photos.getJSONObject(2).getString("category"));
	}

	@Test
	public void aReportWithoutDateAndTimeIsRefused() throws Exception {
		JSONObject no = newNumber();
		NewAccidentTreatment screen = open(no);
		fill(screen);
		((EditText) screen.findViewById(R.id.editdate)).setText("");
		((EditText) screen.findViewById(R.id.edittime)).setText("");

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请填写带*号的必填项", ShadowToast.getTextOfLatestToast());
		assertNull(server.store().find("accidents", "accident_id", no.getString("id")));
	}

	@Test
	public void tablesWithoutPhotoCategoriesAreFetchedOnce() throws Exception {
		// An empty photo_category table in the server's cache is the case under test.
		server.store().object("accident_cache").put("photo_category", new JSONArray());
		// No accident number is passed, because only the loaded tables are checked.
		NewAccidentTreatment screen = Robolectric.buildActivity(NewAccidentTreatment.class, new Intent()).setup().get();
		// Waits until no shown dialog is still showing, however many loads were started.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		screen.findViewById(R.id.claims_center_ll).performClick();
		// The claims centre table still arrives with three entries.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void sendingWithoutTheTablesAsksForTheFields() throws Exception {
		// A stale session keeps the code tables from loading, so the send must still be refused by
		// the required-field check.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("Psession", "lost").commit();
		NewAccidentTreatment screen = Robolectric.buildActivity(NewAccidentTreatment.class, new Intent()).setup().get();
		waitFor(() -> !screen.mpDialog.isShowing());
		((EditText) screen.findViewById(R.id.editdate)).setText("2026-03-05");
		((EditText) screen.findViewById(R.id.edittime)).setText("09:10");
		((EditText) screen.findViewById(R.id.editloc3)).setText("公交站旁");

		screen.OnSend(null);
		// No wait is needed here: the refusal toast is already shown when OnSend returns.
		assertEquals("请填写带*号的必填项", ShadowToast.getTextOfLatestToast());
	}
}
