/*
 * Checks PhotoExample's search: a key and the search button filter the example list, and tapping a
 * row starts the image viewer with that picture's resource id. search sets the text, gives the
 * field focus, clicks the button and drains the looper before it returns the list.
 */
package com.zalrofen.accidentreatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.spiritxinxian.R;
import com.td.view.imageview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 1's liability examples: a search shows the matching pictures, a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class PhotoExampleTest {

	private ListView search(PhotoExample screen, String key) {
		EditText field = (EditText) screen.findViewById(R.id.search_key);
		field.setText(key);
		// the user typed into the field, which has the focus
		shadowOf(screen).setCurrentFocus(field);
		screen.findViewById(R.id.btn_search).performClick();
		// Runs the work the search click posted before the list is read.
		ShadowLooper.idleMainLooper();
		return (ListView) screen.findViewById(R.id.listview);
	}

	@Test
	public void aSearchShowsItsGroupAndATapOpensThePicture() {
		PhotoExample screen = Robolectric.buildActivity(PhotoExample.class).setup().get();
		ListView list = search(screen, "逆行");
		// This key matches a group of two pictures.
		assertEquals(2, list.getAdapter().getCount());

		// Taps the second row of that group.
		shadowOf(list).performItemClick(1);

		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(imageview.class.getName(), opened.getComponent().getClassName());
		// That row opens photo22 and marks the viewer as opened from this screen.
		assertEquals(R.mipmap.photo22, opened.getIntExtra("photo_id", 0));
		assertTrue(opened.getBooleanExtra("isFromPhotoExample", false));
	}

	@Test
	public void aKeyOfNoGroupShowsThemAll() {
		PhotoExample screen = Robolectric.buildActivity(PhotoExample.class).setup().get();
		assertEquals(1, search(screen, "追尾").getAdapter().getCount());
		// Searches rebuild the list each time: one key gives a single row, the other gives all 43
		// examples.
		assertEquals(43, search(screen, "刮擦").getAdapter().getCount());
	}
}
