/*
 * Stand-in for the Baidu location SDK (one location fix): the SDK is served by no registry and
 * there is no location service here. A fix holds the values the LocationClient stand-in read
 * from its setting.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String time;

	BDLocation(double latitude, double longitude, String addrStr, String time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getTime() {
		return time;
	}
}
