/*
 * Replacement for okhttputils (a built request), which no registry serves. execute hands the
 * request to okhttp3 and reports to the callback on the main thread; an answer outside 2xx is an
 * error.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
	private final OkHttpClient client;
	private final String url;
	private final List<String[]> headers;
	private final Object tag;
	private final int id;

	public RequestCall(OkHttpClient client, String url, List<String[]> headers, Object tag, int id) {
		this.client = client;
		this.url = url;
		this.headers = headers;
		this.tag = tag;
		this.id = id;
	}

	public <T> void execute(final Callback<T> callback) {
		Request request;
		// A url okhttp3 cannot parse is reported through onError in this stub; okhttputils builds
		// the request without catching, so there the exception reaches the caller of execute.
		try {
			Request.Builder builder = new Request.Builder().url(url).tag(tag).get();
			for (String[] header : headers) {
				builder.addHeader(header[0], header[1]);
			}
			request = builder.build();
		} catch (RuntimeException e) {
			sendError(null, new IOException("bad request: " + url, e), callback);
			return;
		}
		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				sendError(call, e, callback);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					if (!response.isSuccessful()) {
						sendError(call, new IOException("HTTP " + response.code() + " " + response.message()),
								callback);
						return;
					}
					final T result = callback.parseNetworkResponse(response, id);
					post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(result, id);
						}
					});
				} catch (Exception e) {
					sendError(call, e, callback);
				} finally {
					response.close();
				}
			}
		});
	}

	private <T> void sendError(final Call call, final Exception e, final Callback<T> callback) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onError(call, e, id);
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
