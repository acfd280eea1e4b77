/*
 * Checks the weather search screen: picking a city from its list, or typing one and pressing
 * Enter, starts the weather view with a City extra. The weather view then fills in the city,
 * weather and temperature range that the test server returns. Each test gets a fresh server on a
 * free port with a signed-in session, and the server is stopped afterwards.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.view.weatherview;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WeatherSearchTest {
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

	@Test
	public void aPickedCityShowsItsWeather() throws Exception {
		weathersearch search = Robolectric.buildActivity(weathersearch.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView1);
		// The picker lists seven cities, and index 1 is expected to carry the City extra checked
		// below.
		assertEquals(7, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);

		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(weatherview.class.getName(), intent.getComponent().getClassName());
		assertEquals("上海", intent.getStringExtra("City"));

		weatherview view = Robolectric.buildActivity(weatherview.class, intent).setup().get();
		// Polls up to 100 times, 50 ms apart (about 5 s), draining the main looper after each
		// sleep until linearLayout1 is no longer visible. This lets results posted from the
		// weather view's background load reach the views.
		for (int i = 0; i < 100 && view.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("上海", ((TextView) view.findViewById(R.id.textCity)).getText().toString());
		assertEquals("多云", ((TextView) view.findViewById(R.id.textWeather)).getText().toString());
		assertEquals("27~35℃", ((TextView) view.findViewById(R.id.textTemperature)).getText().toString());
	}

	@Test
	public void enterOnATypedCityOpensItsWeatherOnce() {
		weathersearch search = Robolectric.buildActivity(weathersearch.class).setup().get();
		EditText edit = (EditText) search.findViewById(R.id.editCity);
		edit.setText("南京");
		// Both the key-down and the key-up of Enter are sent. The final assertNull shows the pair
		// starts only one weather screen.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(weatherview.class.getName(), intent.getComponent().getClassName());
		assertEquals("南京", intent.getStringExtra("City"));
		assertNull(shadowOf(search).getNextStartedActivity());
	}
}
