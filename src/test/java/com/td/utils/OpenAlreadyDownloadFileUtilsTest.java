package com.td.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.spiritxinxian.R;
import com.android.spiritxinxian.helpview;
import com.td.view.OpenAipFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenAlreadyDownloadFileUtilsTest {

	@Test
	public void anAipFileOpensInTheAipViewer() throws Exception {
		Activity app = Robolectric.buildActivity(helpview.class).setup().get();
		File file = new File(app.getFilesDir(), "公文.aip");
		// Three bytes are enough for the file to exist. The length check at the end shows the
		// viewer left its size unchanged.
		Files.write(file.toPath(), new byte[] {1, 2, 3});

		OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(app, "aip", file.getPath());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(OpenAipFileActivity.class.getName(), started.getComponent().getClassName());

		OpenAipFileActivity viewer = Robolectric.buildActivity(OpenAipFileActivity.class, started).setup().get();
		// the viewer's task runs on a worker thread; its result comes back through the main looper
		for (int i = 0; i < 100 && viewer.findViewById(R.id.change_page_ll).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.change_page_ll).getVisibility());
		assertEquals(3, file.length());
	}

	@Test
	public void otherFilesOpenWithAnotherAppByTheirType() {
		Activity app = Robolectric.buildActivity(helpview.class).setup().get();
		String path = new File(app.getFilesDir(), "report.pdf").getPath();

		// The type argument is 1 and the path ends in .pdf, so the started intent is expected to
		// carry application/pdf and a data path ending in the file name.
		OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(app, "1", path);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/pdf", started.getType());
		assertTrue(started.getData().getPath().endsWith("report.pdf"));
	}

	@Test
	public void aFileWithoutExtensionOpensWithAnotherApp() {
		Activity app = Robolectric.buildActivity(helpview.class).setup().get();

		OpenAlreadyDownloadFileUtils.openAlreadyDownloadFile(app, "1", "/sdcard/TongDa/DownloadFiles/readme");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("*/*", started.getType());
	}
}
