/*
 * Stand-in for the ebensz pen SDK's log helper: the SDK is served by no registry. Hands on to
 * android.util.Log.
 */
package com.ebensz.utils.latest;

public class Log {
	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}
}
