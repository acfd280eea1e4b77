/*
 * Tests the city picker citylist, which needs no server, with 17 cities in its list. The filter
 * field narrows the rows by pinyin or Chinese text, and picking a row finishes the screen with the
 * city in the "CurrCity" result extra. Touching the SideBar letters scrolls to that letter's first
 * city and shows a letter overlay that hides after a delay. Back finishes the screen with an empty
 * city.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CityListTest {

	private static citylist open() {
		citylist screen = Robolectric.buildActivity(citylist.class).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	@Test
	public void pinyinFilterThenPickReturnsTheCity() {
		citylist screen = open();
		ListView list = (ListView) screen.findViewById(R.id.mainLv);
		assertEquals(17, list.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.editText1)).setText("nanj");
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);

		assertTrue(screen.isFinishing());
		assertEquals("南京", shadowOf(screen).getResultIntent().getStringExtra("CurrCity"));
	}

	@Test
	public void clearingTheFilterShowsEveryCityAgain() {
		citylist screen = open();
		EditText edit = (EditText) screen.findViewById(R.id.editText1);
		// A Chinese character filters too, leaving one row.
		edit.setText("上");
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) screen.findViewById(R.id.mainLv);
		assertEquals(1, list.getAdapter().getCount());

		// An empty filter restores all 17 rows.
		edit.setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(17, list.getAdapter().getCount());
	}

	@Test
	public void touchingALetterJumpsToItsFirstCity() {
		citylist screen = open();
		SideBar bar = (SideBar) screen.findViewById(R.id.mySideBar);
		float y = bar.getHeight() * 18.5f / 26f; // the middle of "S", the 19th of A to Z
		long now = SystemClock.uptimeMillis();
		// The touch x of 10 only needs to fall inside the bar; y picks the letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));

		TextView letter = (TextView) screen.findViewById(R.id.letterTv);
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("S", letter.getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.mainLv);
		ShadowLooper.idleMainLooper();
		assertEquals(8, list.getFirstVisiblePosition()); // 上海, the first city under S

		now = SystemClock.uptimeMillis();
		// 1.5/26 of the height is the middle of the second slot, B.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, bar.getHeight() * 1.5f / 26f, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("B", letter.getText().toString());
		assertEquals(0, list.getFirstVisiblePosition()); // 北京, the first row

		// Advancing the main looper clock by 1.1 s runs the delayed hide of the letter overlay.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, letter.getVisibility());
	}

	@Test
	public void backLeavesWithAnEmptyCity() {
		citylist screen = open();
		// The back handler is called directly with a null view, and it still finishes with an
		// empty CurrCity.
		screen.OnBack(null);

		assertTrue(screen.isFinishing());
		assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("CurrCity"));
	}
}
