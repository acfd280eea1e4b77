/*
 * Stand-in for the Baidu location SDK (listener for location fixes): the SDK is served by no
 * registry and there is no location service here.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
