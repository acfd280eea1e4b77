/*
 * Checks the help screen. The version text is the versions label followed by "1.0", the web server
 * version line starts with its label, and openOaWeb starts a view intent for the url_oa_cn
 * address.
 */
package com.android.spiritxinxian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpViewTest {

	@Test
	public void showsVersionsAndOpensTheOaPage() {
		helpview screen = Robolectric.buildActivity(helpview.class).setup().get();

		String version = ((TextView) screen.findViewById(R.id.versiontext)).getText().toString();
		assertEquals(screen.getString(R.string.versions) + "1.0", version);
		assertTrue(((TextView) screen.findViewById(R.id.web_version_code_tv)).getText().toString()
				.startsWith(screen.getString(R.string.web_serve_version_text)));

		// Called directly with a null view instead of through a button click.
		screen.openOaWeb(null);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(screen.getString(R.string.url_oa_cn), opened.getDataString());
	}
}
