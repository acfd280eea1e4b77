/*
 * Drives the weather screen (weatherview) against the test server, signed in before each test.
 * waitForWeather polls until the loading layout leaves VISIBLE or the screen is finishing, then
 * idles once more so posted UI updates land. The tests cover the default city and a city chosen
 * through the city list result. They also cover an empty choice, a city the server has no weather
 * for, and a rejected session that sends the user back to login.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.list.citylist;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WeatherViewTest {
	/**
	 * One server per test, started in start and stopped in stop.
	 */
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

	/** Waits until the screen has its answer (the loading layout hidden) or has finished. */
	static void waitForWeather(Activity screen) throws InterruptedException {
		View loading = screen.findViewById(R.id.linearLayout1);
		// At most 100 rounds of 50 ms; the loop stops early on either exit, because the
		// lost-session path finishes the screen instead of hiding the loading layout.
		for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE && !screen.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// One more drain after the loop applies updates posted together with hiding the loading
		// layout.
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void fromTheGridShowsTheFirstCityThenTheCityChosenInTheCityList() throws Exception {
		// With no City extra the screen shows its first city, and the header takes the title
		// extra.
		Intent intent = new Intent().putExtra("title", "天气预报");
		weatherview screen = Robolectric.buildActivity(weatherview.class, intent).setup().get();
		waitForWeather(screen);
		assertEquals("天气预报", text(screen, R.id.textView1));
		assertEquals("北京", text(screen, R.id.textCity));
		assertEquals("晴", text(screen, R.id.textWeather));
		assertEquals("24~33℃", text(screen, R.id.textTemperature));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.weatherlayout).getVisibility());
		// The forecast list for this city has two rows.
		assertEquals(2, ((ListView) screen.findViewById(R.id.weatherlist)).getAdapter().getCount());

		screen.findViewById(R.id.btnCity).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(citylist.class.getName(), chooser.getComponent().getClassName());
		// The result comes back as RESULT_CANCELED yet still carries CurrCity, and the screen
		// loads that city anyway, so it reads the city without looking at the result code.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().putExtra("CurrCity", "广州"));
		waitForWeather(screen);

		assertEquals("广州", text(screen, R.id.textCity));
		assertEquals("雷阵雨", text(screen, R.id.textWeather));
		assertEquals("南风2级", text(screen, R.id.textWind));
	}

	@Test
	public void leavingTheCityListWithoutACityKeepsTheCity() throws Exception {
		weatherview screen = Robolectric.buildActivity(weatherview.class,
				new Intent().putExtra("City", "上海")).setup().get();
		waitForWeather(screen);
		screen.findViewById(R.id.btnCity).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		// An empty CurrCity keeps the current city, and the loading layout stays hidden, so no new
		// request is shown.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().putExtra("CurrCity", ""));
		ShadowLooper.idleMainLooper();

		assertEquals("上海", text(screen, R.id.textCity));
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout1).getVisibility());
	}

	@Test
	public void aCityWithoutWeatherSaysNothingWasFound() throws Exception {
		weatherview screen = Robolectric.buildActivity(weatherview.class,
				new Intent().putExtra("City", "拉萨")).setup().get();
		waitForWeather(screen);

		// For a city without weather, a dialog says nothing was found and the weather layout stays
		// hidden.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(screen.getString(R.string.results_notfind), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.weatherlayout).getVisibility());
	}

	@Test
	public void aLostSessionGoesBackToLogin() throws Exception {
		// A session the server does not know makes the screen finish and start login with RELOGIN
		// set to isLost.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("Psession", "unknown").commit();
		weatherview screen = Robolectric.buildActivity(weatherview.class,
				new Intent().putExtra("City", "北京")).setup().get();
		waitForWeather(screen);

		assertTrue(screen.isFinishing());
		Intent relogin = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.spiritxinxian.login", relogin.getComponent().getClassName());
		assertEquals("isLost", relogin.getStringExtra("RELOGIN"));
	}
}
