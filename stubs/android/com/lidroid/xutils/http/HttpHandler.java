/*
 * Replacement for xUtils 2 (a running request), which no registry serves. Runs one Apache
 * HttpClient request on a background thread and reports to the callback on the main thread: the
 * body as a String, or, with a target path, the body written to that file. cancel() aborts the
 * request; a cancelled request reports nothing more.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class HttpHandler<T> {
	private final CloseableHttpClient client;
	private final HttpRequestBase request;
	private final String target;
	private final RequestCallBack<T> callBack;
	private volatile boolean cancelled;

	/**
	 * Made by HttpUtils. target is null for a String answer, else the path the body is written to.
	 */
	public HttpHandler(CloseableHttpClient client, HttpRequestBase request, String target,
			RequestCallBack<T> callBack) {
		this.client = client;
		this.request = request;
		this.target = target;
		this.callBack = callBack;
	}

	public void cancel() {
		cancelled = true;
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * Reports a failure that happened before the request could be made.
	 */
	public void fail(final HttpException error) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}

	public void start(Executor executor) {
		post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void execute() {
		File file = target == null ? null : new File(target);
		try (CloseableHttpResponse response = client.execute(request)) {
			int code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (code < 200 || code >= 300) {
				EntityUtils.consumeQuietly(entity);
				String reason = code + " " + response.getStatusLine().getReasonPhrase();
				fail(new HttpException(reason));
				return;
			}
			final Object result;
			if (file == null) {
				result = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			} else {
				writeTo(entity, file);
				result = file;
			}
			post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(new ResponseInfo<T>((T) result));
				}
			});
		} catch (IOException e) {
			if (file != null) {
				file.delete();
			}
			fail(new HttpException(e.getMessage() != null ? e.getMessage() : e.toString(), e));
		}
	}

	private void writeTo(HttpEntity entity, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		final long total = entity == null ? -1 : entity.getContentLength();
		long current = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			if (entity == null) {
				return;
			}
			try (InputStream in = entity.getContent()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					final long done = current;
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, done, false);
						}
					});
				}
			}
		}
	}

	private void post(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled) {
					runnable.run();
				}
			}
		});
	}
}
