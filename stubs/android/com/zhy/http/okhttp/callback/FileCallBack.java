/*
 * Replacement for okhttputils (download to a file), which no registry serves. Writes the body to
 * destFileDir/destFileName (folders made as needed), reporting inProgress on the main thread, and
 * hands the File to onResponse.
 */
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class FileCallBack extends Callback<File> {
	private final String destFileDir;
	private final String destFileName;

	public FileCallBack(String destFileDir, String destFileName) {
		this.destFileDir = destFileDir;
		this.destFileName = destFileName;
	}

	@Override
	public File parseNetworkResponse(Response response, final int id) throws IOException {
		File dir = new File(destFileDir);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		File file = new File(dir, destFileName);
		ResponseBody body = response.body();
		final long total = body == null ? -1 : body.contentLength();
		long sum = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			if (body == null) {
				return file;
			}
			try (InputStream in = body.byteStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sum += n;
					if (total > 0) {
						final float progress = sum * 1.0f / total;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								inProgress(progress, total, id);
							}
						});
					}
				}
			}
		}
		return file;
	}
}
