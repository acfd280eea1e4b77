/*
 * Runs ImagePagerActivity against a local OaServer started for each test with a signed-in user,
 * and feeds it the photos the server stores for seeded accident 1. photosOfAccident1 turns the
 * stored photo records into ImgInfo items whose file name is a full download URL. open passes them
 * in the intent, and shownImage pumps the looper until the first page has stopped loading. The
 * tests cover the plain viewer with its page indicator, edit mode, where the delete button returns
 * a result, and a broken session, where the page falls back to the empty-photo resource.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import oaserver.OaServer;
import oaserver.SignIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Job 2 (and the edit of job 1): an accident's photos, fetched from the server, page by page. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		// Port 0 asks for any free port, so URLs must be built from baseUrl rather than from a
		// fixed port.
		server = OaServer.start(0);
		SignIn.as(server, "zhangsan", "123456");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The photos of seeded accident 1, as AccidentShowView builds them: OaUrl + the detail's file_name. */
	private ArrayList<ImgInfo> photosOfAccident1() throws Exception {
		JSONArray photos = server.store().find("accidents", "accident_id", "1").getJSONArray("photos");
		ArrayList<ImgInfo> list = new ArrayList<ImgInfo>();
		for (int i = 0; i < photos.length(); i++) {
			ImgInfo info = new ImgInfo();
			info.setId(photos.getJSONObject(i).getString("id"));
			// The file name is baseUrl plus the download path of the photo id, so the activity has
			// to fetch each photo over HTTP.
			info.setFile_name(server.baseUrl() + server.downloadPath(photos.getJSONObject(i).get("id")));
			info.setCategory(photos.getJSONObject(i).getString("category"));
			list.add(info);
		}
		return list;
	}

	private ImagePagerActivity open(Intent intent) {
		// setClass fills in the component, so callers can pass a bare intent that holds only the
		// extras.
		intent.setClass(RuntimeEnvironment.getApplication(), ImagePagerActivity.class);
		return Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
	}

	/** The page's image once its loading circle is gone (null while loading). */
	private Drawable shownImage(ImagePagerActivity screen) throws Exception {
		// Up to 100 rounds of 50 ms, about five seconds, give the background download time to
		// finish and post its result to the main looper.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			HackyViewPager pager = (HackyViewPager) screen.findViewById(R.id.pager);
			// On the first rounds the pager may have no child yet, so a missing page counts as
			// still loading.
			View page = pager.getChildCount() == 0 ? null : pager.getChildAt(0);
			if (page != null && page.findViewById(R.id.loading).getVisibility() == View.GONE) {
				return ((ImageView) page.findViewById(R.id.image)).getDrawable();
			}
			Thread.sleep(50);
		}
		// Returning null after the timeout makes the caller's assertion fail instead of hanging.
		return null;
	}

	@Test
	public void showsTheServersPhotoAndCountsThePages() throws Exception {
		ImagePagerActivity screen = open(new Intent().putParcelableArrayListExtra("image_list", photosOfAccident1()));

		assertTrue(shownImage(screen) instanceof BitmapDrawable);
		TextView indicator = (TextView) screen.findViewById(R.id.indicator);
		// The indicator shows the current page over the page count: the first of accident 1's two
		// photos gives 1/2.
		assertEquals("1/2", indicator.getText().toString());
		// Outside edit mode the photo toolbar layout stays hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.photo_relativeLayout).getVisibility());

		((HackyViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		// Moving to index 1 changes the indicator to 2/2 once the page change has been processed
		// on the looper.
		assertEquals("2/2", indicator.getText().toString());
	}

	@Test
	public void deletingAnEarlierPhotoReturnsItsPlace() throws Exception {
		// image_index 1 opens the second photo, isedit turns on edit mode, and list_index is only
		// carried back in the result.
		Intent intent = new Intent().putParcelableArrayListExtra("image_list", photosOfAccident1())
				.putExtra("image_index", 1).putExtra("isedit", true).putExtra("list_index", 3);
		ImagePagerActivity screen = open(intent);

		// In edit mode the page indicator is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.indicator).getVisibility());
		screen.findViewById(R.id.photo_bt_del).performClick();

		assertTrue(screen.isFinishing());
		// Result code 2, with Position equal to the opened index and the passed list_index, tells
		// the caller which photo of which list was deleted.
		assertEquals(2, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(1, result.getIntExtra("Position", -1));
		assertEquals(3, result.getIntExtra("list_index", -1));
	}

	@Test
	public void aLostSessionShowsTheEmptyPhoto() throws Exception {
		// Overwriting the stored session makes the download fail, which reaches the fallback
		// image.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "gone").commit();
		ImagePagerActivity screen = open(new Intent().putParcelableArrayListExtra("image_list", photosOfAccident1()));

		Drawable image = shownImage(screen);
		// getCreatedFromResId shows that the drawable came from the empty_photo mipmap and not
		// from a downloaded bitmap.
		assertEquals(R.mipmap.empty_photo, shadowOf(image).getCreatedFromResId());
	}
}
