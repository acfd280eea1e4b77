/*
 * Replacement for xUtils 2 (a successful answer), which no registry serves. result is the body as
 * a String, or the written File for a download.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
