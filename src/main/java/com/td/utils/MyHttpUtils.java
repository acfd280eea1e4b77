/*
 * Lazily creates one shared HttpUtils with a 20*1000 ms timeout and cache expiry 0, using an
 * unlocked null check and then a synchronized re-check so concurrent first callers get the same
 * instance.
 */
package com.td.utils;

import com.lidroid.xutils.HttpUtils;

public class MyHttpUtils {
	private static HttpUtils httpUtils;
	
	public static HttpUtils getHttpUtilsInstance(){
		if(httpUtils != null) {
			return httpUtils;
		} else{
			return syncInit();
		}
	}
	
	private static synchronized HttpUtils syncInit(){
		if(httpUtils == null) {
			httpUtils = new HttpUtils(20*1000);
			httpUtils.configCurrentHttpCacheExpiry(0);
		}
		return httpUtils;
	}
}
