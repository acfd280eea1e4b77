package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.lib.HttpRequest;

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(30);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void choose(int item) {
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** A new number from the server, as the accident list hands it over, and the screen with its code tables. */
	private NewAccidentTreatment open(JSONObject no) throws Exception {
		Intent intent = new Intent().putExtra("accident_no", no.getString("accident_no")).putExtra("id", no.getString("id"));
		NewAccidentTreatment screen = Robolectric.buildActivity(NewAccidentTreatment.class, intent).setup().get();
		ListView photos = screen.findViewById(R.id.photo_list);
		waitFor(() -> photos.getAdapter().getCount() > 0 && !screen.mpDialog.isShowing());
		return screen;
	}

	private JSONObject newNumber() throws Exception {
		return new JSONObject(new HttpRequest().putRequest(server.baseUrl() + server.path("url_accident_no"), session));
	}

	private static void fillCar(LinearLayout cars, int i, String name, String plate) {
		((EditText) cars.getChildAt(i).findViewById(R.id.edit1)).setText(name);
		((EditText) cars.getChildAt(i).findViewById(R.id.edit2)).setText(plate);
	}

	@Test
	public void aReportWithTwoCarsAndAPhotoIsStored() throws Exception {
		JSONObject no = newNumber();
		NewAccidentTreatment screen = open(no);
		((EditText) screen.findViewById(R.id.editdate)).setText("2026-03-05");
		((EditText) screen.findViewById(R.id.edittime)).setText("09:10");
		screen.findViewById(R.id.editloc1).performClick();
		choose(1);
		screen.findViewById(R.id.editloc2).performClick();
		choose(2);
		((EditText) screen.findViewById(R.id.editloc3)).setText("公交站旁");
		screen.findViewById(R.id.claims_center_ll).performClick();
		choose(1);
		LinearLayout cars = screen.findViewById(R.id.car_info_list);
		assertEquals(2, cars.getChildCount());
		fillCar(cars, 0, "王五", "京F1");
		fillCar(cars, 1, "周九", "京G2");
		cars.getChildAt(1).findViewById(R.id.insurance_company_ll).performClick();
		choose(2);

		screen.takePhoto(null);
		ListView photos = screen.findViewById(R.id.photo_list);
		GridView grid = photos.getAdapter().getView(0, null, photos).findViewById(R.id.noScrollgridview);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_grid_image).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

		JSONObject stored = server.store().find("accidents", "accident_id", no.getString("id"));
		assertEquals(no.getString("accident_no"), stored.getString("accident_no"));
		assertEquals("2026-03-05  09:10", stored.getString("accident_time"));
		assertEquals("解放大道三段公交站旁", stored.getString("location"));
		assertEquals("追尾碰撞", stored.getString("form"));
		assertEquals("2", stored.getString("the_centre"));
		assertEquals("1", stored.getString("status"));
		JSONArray users = stored.getJSONArray("users");
		assertEquals(2, users.length());
		assertEquals("王五", users.getJSONObject(0).getString("name"));
		assertEquals("京F1", users.getJSONObject(0).getString("car_no"));
		assertEquals("周九", users.getJSONObject(1).getString("name"));
		assertEquals("恒信保险公司", users.getJSONObject(1).getString("insurance_company"));
		assertEquals(1, stored.getJSONArray("photos").length());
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
		fillCar(screen.findViewById(R.id.car_info_list), 0, "王五", "京F1");

		screen.OnSend(null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("请填写带*号的必填项", ShadowToast.getTextOfLatestToast());
		assertNull(server.store().find("accidents", "accident_id", no.getString("id")));
	}
}
