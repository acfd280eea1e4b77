/*
 * Tests TestPicActivity, the album list, against a fake media provider that holds three pictures
 * in two albums. Before each test the provider is registered and the screen is opened for an
 * IllegalParkingView report with request code 2. openAlbum taps a row and returns the
 * ImageGridActivity intent it started, and the grid is then run on its own. After a pick, the
 * album screen gets a cancelled result and finishes with result code 10 and a bundle of picked
 * paths, each tagged with a position; backing out of an album without a pick leaves the list open.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 1's photos from the album: an album, then its photos, handed back to the report by category. */
@RunWith(RobolectricTestRunner.class)
public class TestPicActivityTest {

	/** The phone's photo store: two albums, newest first. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The query arguments are ignored and rows come in the given order: two camera pictures
		 * with a screenshot between them, so albums must be grouped by name and not by
		 * neighbouring rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
			cursor.addRow(new Object[] { "/sdcard/DCIM/Camera/b.jpg", "相机" });
			cursor.addRow(new Object[] { "/sdcard/Pictures/s.png", "截屏" });
			cursor.addRow(new Object[] { "/sdcard/DCIM/Camera/a.jpg", "相机" });
			return cursor;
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

	private TestPicActivity screen;

	@Before
	public void open() {
		// Registered under the media authority, so image queries reach this provider.
		Robolectric.buildContentProvider(Media.class).create("media");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestPicActivity.class)
				.putExtra("requestCode", 2).putExtra("whichActivityFrom", "IllegalParkingView");
		screen = Robolectric.buildActivity(TestPicActivity.class, intent).setup().get();
	}

	@After
	public void clear() {
		// picked3 is static, so it is emptied after each test; the first test also checks that the
		// album flow leaves it empty.
		Bimp.picked3.clear();
	}

	/** Taps an album; the photo grid it opened. */
	private Intent openAlbum(int position) {
		ListView albums = (ListView) screen.findViewById(R.id.album_list);
		View row = albums.getAdapter().getView(position, null, albums);
		// performItemClick calls the list's item listener as a tap on that row would.
		albums.performItemClick(row, position, position);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	@Test
	public void thePickedPhotoGoesBackToItsCategory() {
		ListView albums = (ListView) screen.findViewById(R.id.album_list);
		assertEquals(2, albums.getAdapter().getCount());
		View first = albums.getAdapter().getView(0, null, albums);
		assertEquals("相机", ((TextView) first.findViewById(R.id.album_name)).getText().toString());
		// The camera album comes first and counts both of its pictures, although they are not
		// adjacent in the provider.
		assertEquals("2张", ((TextView) first.findViewById(R.id.album_count)).getText().toString());

		Intent pick = openAlbum(0);
		assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
		GridView photos = (GridView) grid.findViewById(R.id.gridview);
		// Grid index 1 is a.jpg, the second camera row in the provider.
		assertEquals(2, photos.getAdapter().getCount());
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.image).performClick();
		grid.findViewById(R.id.bt).performClick();
		assertTrue(grid.isFinishing());
		// The grid's own result is not delivered; the album screen gets RESULT_CANCELED with no
		// data and must still hand back the pick.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();

		assertTrue(screen.isFinishing());
		ShadowActivity shadow = shadowOf(screen);
		assertEquals(10, shadow.getResultCode());
		@SuppressWarnings("unchecked")
		List<Map<String, String>> paths = (List<Map<String, String>>) shadow.getResultIntent()
				.getBundleExtra("bundle").get("photospathlist");
		assertEquals(1, paths.size());
		// The position entry matches the request code 2 given in open.
		assertEquals("2", paths.get(0).get("position"));
		assertEquals("/sdcard/DCIM/Camera/a.jpg", paths.get(0).get("path"));
		assertTrue(Bimp.picked3.isEmpty());
	}

	@Test
	public void backFromAnAlbumWithoutAPhotoStaysOnTheAlbums() {
		Intent pick = openAlbum(1);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();

		// A cancel with nothing picked returns to the album list instead of finishing.
		assertFalse(screen.isFinishing());
	}
}
