/*
 * Replacement for xUtils 2 (request methods), which no registry serves. Only the method the app
 * names.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
