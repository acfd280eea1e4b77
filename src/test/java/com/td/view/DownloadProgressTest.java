/*
 * Checks that the downloadprogress screen fetches a file from a local OaServer and reports where
 * it stored it. Each test builds the activity from an intent with url, filename and sometimes
 * editPath, then waits for it to finish. It then reads the filepath extra of the result: a full
 * path on success, and an empty string for a missing file or an unwritable folder.
 */
package com.td.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import oaserver.OaServer;
import oaserver.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressTest {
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

	/**
	 * Leaves out editPath, so the screen falls back to its default folder.
	 */
	private downloadprogress download(String url, String filename) throws Exception {
		return download(new Intent().putExtra("url", url).putExtra("filename", filename));
	}

	private downloadprogress download(Intent intent) throws Exception {
		downloadprogress screen = Robolectric.buildActivity(downloadprogress.class, intent).setup().get();
		// Polls up to 100 rounds of 50 ms, about five seconds. Idling the main looper each round
		// lets results posted to the main thread reach the screen, and the loop stops as soon as
		// the screen is finishing.
		for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Every case, failures included, must end by finishing the screen, so a hang fails here
		// rather than in the caller.
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void downloadsTheFileAndReturnsItsPath() throws Exception {
		downloadprogress screen = download(server.baseUrl() + server.downloadPath(1), "会议纪要.txt");

		String path = shadowOf(screen).getResultIntent().getStringExtra("filepath");
		assertTrue(path.endsWith("会议纪要.txt"));
		assertEquals("会议纪要：本周工作安排已确定。\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aMissingFileReturnsNoPath() throws Exception {
		downloadprogress screen = download(server.baseUrl() + server.downloadPath(999), "none.txt");

		assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("filepath"));
	}

	@Test
	public void aDownloadToAChosenFolderLeavesLaterOnesInTheDefaultFolder() throws Exception {
		File chosen = new File(Environment.getExternalStorageDirectory(), "chosen");
		chosen.mkdirs();
		String url = server.baseUrl() + server.downloadPath(1);
		download(new Intent().putExtra("url", url).putExtra("filename", "a.txt").putExtra("editPath", chosen.getPath() + "/"));

		// No editPath this time, so b.txt must land in TongDa/DownloadFiles: the folder chosen for
		// a.txt is not carried over to the next screen.
		downloadprogress screen = download(url, "b.txt");
		String path = shadowOf(screen).getResultIntent().getStringExtra("filepath");
		assertTrue(path, path.endsWith("/TongDa/DownloadFiles/b.txt"));
	}

	@Test
	public void aFileThatCannotBeWrittenEndsTheDownloadWithNoPath() throws Exception {
		// This folder is never created, so writing a.txt fails and the screen must still finish
		// with an empty path.
		String missing = new File(Environment.getExternalStorageDirectory(), "no/such/folder/").getPath() + "/";
		downloadprogress screen = download(new Intent().putExtra("url", server.baseUrl() + server.downloadPath(1))
				.putExtra("filename", "a.txt").putExtra("editPath", missing));

		assertEquals("", shadowOf(screen).getResultIntent().getStringExtra("filepath"));
	}
}
