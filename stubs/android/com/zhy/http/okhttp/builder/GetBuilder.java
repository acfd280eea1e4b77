/*
 * Replacement for okhttputils (GET request builder), which no registry serves. Collects the url
 * headers and tag; the request itself is made when the call is executed.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class GetBuilder {
	private final OkHttpClient client;
	private final List<String[]> headers = new ArrayList<String[]>();
	private String url;
	private Object tag;

	public GetBuilder(OkHttpClient client) {
		this.client = client;
	}

	public GetBuilder url(String url) {
		this.url = url;
		return this;
	}

	public GetBuilder tag(Object tag) {
		this.tag = tag;
		return this;
	}

	public GetBuilder addHeader(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}

	public RequestCall build() {
		return new RequestCall(client, url, headers, tag, 0);
	}
}
