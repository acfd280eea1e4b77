/*
 * Checks the installed-app picker (myAppList) against a package manager faked by Robolectric.
 * Before each test, one user app and one app flagged as a system app are installed. The open
 * helper then waits for the loading view to go away before the tests read the list. One test picks
 * a row and checks the result Intent that is handed back. The other goes back and checks that
 * nothing is returned.
 */
package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyAppListTest {

	/**
	 * Installs a fake package whose label is set through nonLocalizedLabel and whose flags are
	 * either FLAG_SYSTEM or zero. This is how the picker can tell the two apps apart.
	 */
	private static void install(String packageName, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Before
	public void installApps() {
		// Runs before every test, so each fresh activity finds exactly these two packages.
		install("com.example.notes", "便签", false);
		install("com.example.settings", "系统设置", true);
	}

	/**
	 * Builds and resumes the screen, then polls until its loading layout stops being visible.
	 */
	private static myAppList open() throws InterruptedException {
		myAppList screen = Robolectric.buildActivity(myAppList.class).setup().get();
		View loading = screen.findViewById(R.id.loadingLayout);
		// Polls at most 100 times at 20 ms each, about 2 s. Each pass idles the main looper so
		// that posted UI updates can run.
		for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// One more idle, so work posted just as loading ended is applied before the list is read.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	@Test
	public void pickingAnAppHandsItBackToTheGrid() throws Exception {
		myAppList screen = open();
		ListView list = (ListView) screen.findViewById(R.id.myListView);
		int position = -1;
		// Builds each row through the adapter. The num view holds the package name and the tv view
		// holds the label.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.num)).getText().toString();
			if (name.equals("com.example.notes")) {
				position = i;
				assertEquals("便签", ((TextView) row.findViewById(R.id.tv)).getText().toString());
			}
			// The system-flagged package must never appear in the list.
			assertTrue(!name.equals("com.example.settings"));
		}
		assertTrue(position >= 0);

		// Clicking the row is expected to finish the screen with appName, packageName and an
		// appIcon Bitmap as extras.
		shadowOf(list).performItemClick(position);

		assertTrue(screen.isFinishing());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("便签", result.getStringExtra("appName"));
		assertEquals("com.example.notes", result.getStringExtra("packageName"));
		Bitmap icon = result.getParcelableExtra("appIcon");
		assertNotNull(icon);
	}

	@Test
	public void backAddsNothing() throws Exception {
		myAppList screen = open();
		// Calls the back handler directly with a null view. It must finish without setting a
		// result.
		screen.OnBackToMain(null);

		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
