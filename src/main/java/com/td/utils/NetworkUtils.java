/*
 * Static helpers that read an HTTP response's status code and report whether Wi-Fi, mobile or
 * Ethernet networking is currently connected.
 */
package com.td.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;

public class NetworkUtils {
	private NetworkUtils() {
	}

	public static int getStatusCode(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}
	/**
	 * Each network type is queried separately, and a null lookup (no such network on the device)
	 * counts as not connected; e.g. Wi-Fi off, mobile connected and no Ethernet gives false ||
	 * true || false = true.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		boolean isWIFIConnected = false;
		boolean isMobileNetConnected = false;
		boolean isEtherNetConnected = false;
		
		networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo != null) {
			isWIFIConnected = networkInfo.isConnected();
		}
		networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(networkInfo != null) {
			isMobileNetConnected = networkInfo.isConnected();
		}
		networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		if(networkInfo != null) {
			isEtherNetConnected = networkInfo.isConnected();
		}
		return isWIFIConnected || isMobileNetConnected || isEtherNetConnected;
	}
}
