/*
 * Opens the report detail screen for a given id against a test server that is started and signed
 * in before each test. The first test waits for loading to end, then checks the text fields,
 * switches to the photo tab to check its three categories and an image that loads asynchronously,
 * and switches back. The second test replaces the stored session value before opening, so the
 * screen must show its no-data view with the basic fields hidden and empty.
 */
package com.zalrofen.Illegalparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: a report's details from the server, its fields and its three photos. */
@RunWith(RobolectricTestRunner.class)
public class IllegalParkingShowViewTest {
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

	/** Opens the report and waits until its fields or the no-data view show. */
	private IllegalParkingShowView open(String id) throws Exception {
		// The report id travels in the "id" extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IllegalParkingShowView.class).putExtra("id", id);
		IllegalParkingShowView screen = Robolectric.buildActivity(IllegalParkingShowView.class, intent).setup().get();
		// Polls up to 100 times, 50 ms apart, until the number field has text or the no-data view
		// is visible; nothing is asserted here, so each test checks which outcome it got.
		for (int i = 0; i < 100 && text(screen, R.id.no_edit).isEmpty()
				&& screen.findViewById(R.id.nodataLayout).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return screen;
	}

	private static String text(IllegalParkingShowView screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The tab button with this word. */
	private static View tab(IllegalParkingShowView screen, String word) {
		ArrayList<View> found = new ArrayList<View>();
		// Searching the decor view covers the whole window.
		screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match is required, so a repeated label fails rather than a button being
		// picked arbitrarily.
		assertEquals(1, found.size());
		return found.get(0);
	}

	@Test
	public void showsTheReportAndItsPhotos() throws Exception {
		IllegalParkingShowView screen = open("1");

		assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
		assertEquals("TZ20260301001", text(screen, R.id.no_edit));
		assertEquals("京A12345", text(screen, R.id.illegal_car_license_edit));
		assertEquals("白色", text(screen, R.id.illegal_car_color_content_text));
		assertEquals("小型汽车", text(screen, R.id.illegal_car_type_content_text));
		assertEquals("蓝色", text(screen, R.id.illegal_car_license_color_content_text));
		assertEquals("2026-03-01  09:20", text(screen, R.id.edittime));
		assertEquals("51001人民路", text(screen, R.id.road_code_text));
		assertEquals("0101人民路与建设街路口", text(screen, R.id.intersection_km_text));
		assertEquals("1.2", text(screen, R.id.illegal_km_edit));
		assertEquals("人民路与建设街路口", text(screen, R.id.illegal_location_edit));

		tab(screen, "取证照片").performClick();
		// The photo tab shows the photo panel and hides the content panel; the basic tab below
		// reverses both.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.photo).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.content).getVisibility());
		ListView photos = (ListView) screen.findViewById(R.id.photo_list);
		assertEquals(3, photos.getAdapter().getCount());
		// Row 2 is the third category, holding one photo.
		View row = photos.getAdapter().getView(2, null, photos);
		assertEquals("违法现场照片", ((TextView) row.findViewById(R.id.text)).getText().toString());
		GridView grid = (GridView) row.findViewById(R.id.noScrollgridview);
		assertEquals(1, grid.getAdapter().getCount());
		ImageView image = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_grid_image);
		// The image loads after the view is built, so this polls up to 100 times, 50 ms apart,
		// until a bitmap is set.
		for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(image.getDrawable() instanceof BitmapDrawable);

		tab(screen, "基本信息").performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.photo).getVisibility());
	}

	@Test
	public void aLostSessionShowsNoData() throws Exception {
		// The "Psession" value in the "login" preferences is replaced, and commit() writes it
		// synchronously before the screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "gone").commit();
		IllegalParkingShowView screen = open("1");

		assertEquals(View.VISIBLE, screen.findViewById(R.id.nodataLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.basic_layout).getVisibility());
		// The number field stays empty, as no detail was applied.
		assertEquals("", text(screen, R.id.no_edit));
	}
}
