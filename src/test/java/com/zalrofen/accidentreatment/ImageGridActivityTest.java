/*
 * Drives ImageGridActivity under Robolectric with a list of fake image paths, taps photo cells as
 * a user would, and checks what reaches the static Bimp lists when the done button is pressed.
 * open builds the intent with the image list, the request code and the source screen. The request
 * code picks the list that receives the picks: 1, 2 and 3 fill picked1, picked2 and picked3. The
 * source screen sets the limit the toast reports: nine for AccidentTreatmentView, one for
 * IllegalParkingView.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;

import com.android.spiritxinxian.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 1's photos from the album: picked paths go to the category's Bimp list, within the limit. */
@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

	/**
	 * Bimp's lists are static, so paths picked in one test would otherwise count against the limit
	 * in the next one.
	 */
	@After
	public void clear() {
		Bimp.picked1.clear();
		Bimp.picked2.clear();
		Bimp.picked3.clear();
	}

	/**
	 * Each fake photo's path carries its index, so a tapped position maps straight to a path:
	 * position 3 gives /sdcard/DCIM/3.jpg.
	 */
	private ImageGridActivity open(int requestCode, String from, int photos) {
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		for (int i = 0; i < photos; i++) {
			ImageItem item = new ImageItem();
			item.imagePath = "/sdcard/DCIM/" + i + ".jpg";
			items.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class)
				.putExtra(ImageGridActivity.EXTRA_IMAGE_LIST, items).putExtra("requestCode", requestCode)
				.putExtra("whichActivityFrom", from);
		// setup() takes the activity through create, start and resume, so the grid and its adapter
		// exist when this returns.
		return Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
	}

	/** Taps the photo of a cell, as the user does. */
	private void tap(ImageGridActivity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		// The view is built fresh from the adapter for the position, so the tap does not depend on
		// which children the grid has laid out.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.image).performClick();
		// Runs the work the click posted to the main looper before the caller reads the button
		// text or the toast.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void thePickedPhotosGoToTheirCategory() {
		ImageGridActivity screen = open(2, "AccidentTreatmentView", 4);
		tap(screen, 3);
		tap(screen, 1);
		Button done = (Button) screen.findViewById(R.id.bt);
		// The button text carries the number of picks, so two taps give 完成(2).
		assertEquals("完成(2)", done.getText().toString());

		done.performClick();

		// The paths are kept in tap order, not grid order: position 3 comes before position 1.
		assertEquals(Arrays.asList("/sdcard/DCIM/3.jpg", "/sdcard/DCIM/1.jpg"), Bimp.picked2);
		assertTrue(Bimp.picked1.isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anAccidentCategoryTakesNineAtMost() {
		// Eight paths already held leave room for one of the nine, so the first tap is accepted
		// and the second gets the limit toast.
		for (int i = 0; i < 8; i++) {
			Bimp.picked3.add("/sdcard/old" + i + ".jpg");
		}
		ImageGridActivity screen = open(3, "AccidentTreatmentView", 3);
		tap(screen, 0);
		tap(screen, 1);

		assertEquals("最多只能选择9张图片", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.bt).performClick();
		assertEquals(9, Bimp.picked3.size());
		// The accepted photo is appended after the eight old paths, at index 8.
		assertEquals("/sdcard/DCIM/0.jpg", Bimp.picked3.get(8));
	}

	@Test
	public void anIllegalParkingCategoryTakesOne() {
		// This source allows one photo, so the second tap is refused even though the list starts
		// empty.
		ImageGridActivity screen = open(1, "IllegalParkingView", 2);
		tap(screen, 0);
		tap(screen, 1);

		assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.bt).performClick();
		assertEquals(Arrays.asList("/sdcard/DCIM/0.jpg"), Bimp.picked1);
	}
}
