/*
 * Replacement for okhttputils, which no registry serves. Hands the requests on to one okhttp3
 * client.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {
	private static OkHttpClient client;
	private static final OkHttpUtils instance = new OkHttpUtils();

	private static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	public static GetBuilder get() {
		return new GetBuilder(client());
	}

	public static OkHttpUtils getInstance() {
		return instance;
	}

	/** Cancels the queued and running calls whose request carries this tag. */
	public void cancelTag(Object tag) {
		List<Call> calls = new ArrayList<Call>(client().dispatcher().queuedCalls());
		calls.addAll(client().dispatcher().runningCalls());
		for (Call call : calls) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}
}
