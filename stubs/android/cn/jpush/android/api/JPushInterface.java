/*
 * Stand-in for the JPush SDK: the SDK is served by no registry and no push service can be had
 * here. Setting an alias never reaches a service: the callback, when given, hears a failure code
 * on the main thread.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	/** Result code of every alias request: there is no push service to take it. */
	private static final int RESULT_NO_SERVICE = -1;

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(RESULT_NO_SERVICE, alias, null);
			}
		});
	}
}
