/*
 * Wraps the Baidu location client and forwards its fixes to a callback. The constructor configures
 * the client for GPS, bd09ll coordinates and address lookup, and registers this object as the
 * client's listener. Every fix the client delivers then arrives in onReceiveLocation and is passed
 * on to the LocationSuccessListener, if one is set. Set the listener before starting, because
 * fixes that arrive before that are dropped.
 */
package com.td.lib;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位：startGetLocation 开始取位置，每取到一次就交给 LocationSuccessListener（位置和它的地址），
 * stopGetLocation 停止。
 */
public class MyLocationListener implements BDLocationListener {

	public interface LocationSuccessListener {
		void getLocation(BDLocation location, String addr);
	}

	private LocationClient mLocationClient;
	private LocationSuccessListener locationSuccessListener;

	public MyLocationListener(Context context) {
		mLocationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");// 百度经纬度坐标系
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(this);
	}

	public void setLocationSuccessListener(LocationSuccessListener listener) {
		this.locationSuccessListener = listener;
	}

	/** 开始定位；已在定位时再要一次位置 */
	public void startGetLocation() {
		// A second start on a client that is already running asks it for one more fix instead of
		// starting it again.
		if (mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		} else {
			mLocationClient.start();
		}
	}

	public void stopGetLocation() {
		mLocationClient.stop();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Null fixes, and fixes that arrive while no listener is set, are dropped without notice.
		if (location != null && locationSuccessListener != null) {
			locationSuccessListener.getLocation(location, location.getAddrStr());
		}
	}
}
