/*
 * Replacement for okhttputils (the request callback), which no registry serves. parseNetworkResponse
 * runs on the background thread; inProgress, onResponse and onError are called on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

	/**
	 * Turns the answer into the result; runs on the background thread.
	 */
	public abstract T parseNetworkResponse(Response response, int id) throws Exception;

	/**
	 * progress runs from 0 to 1 of total bytes.
	 */
	public void inProgress(float progress, long total, int id) {
	}

	public abstract void onError(Call call, Exception e, int id);

	public abstract void onResponse(T response, int id);
}
