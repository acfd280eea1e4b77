/*
 * Replacement for xUtils 2 (the failure handed to RequestCallBack.onFailure), which no registry
 * serves.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
