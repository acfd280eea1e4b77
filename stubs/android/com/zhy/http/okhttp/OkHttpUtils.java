/*
 * Replacement for okhttputils, which no registry serves. Hands the requests on to one okhttp3
 * client.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
	private static OkHttpClient client;

	private static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	public static GetBuilder get() {
		return new GetBuilder(client());
	}
}
