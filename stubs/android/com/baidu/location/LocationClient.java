/*
 * Stand-in for the Baidu location SDK (the location client): the SDK is served by no registry and
 * there is no location service here. The position comes from a setting instead: the Java system
 * properties baidu.location.latitude, baidu.location.longitude and baidu.location.address
 * (defaults 0, 0 and ""). Starting the client, or asking for a location while it runs, reports one
 * fix to the registered listeners on the main thread; a stopped client reports nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private boolean started;
	private boolean fixPending;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		if (!started) {
			started = true;
			reportFix();
		}
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started) {
			reportFix();
		}
	}

	/**
	 * One fix per request: a request made while a fix is still on its way joins that fix.
	 */
	private void reportFix() {
		if (fixPending) {
			return;
		}
		fixPending = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fixPending = false;
				if (!started) {
					return;
				}
				BDLocation location = readLocation();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private static BDLocation readLocation() {
		double latitude = readDouble("baidu.location.latitude");
		double longitude = readDouble("baidu.location.longitude");
		String address = System.getProperty("baidu.location.address", "");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		return new BDLocation(latitude, longitude, address, time);
	}

	private static double readDouble(String name) {
		try {
			return Double.parseDouble(System.getProperty(name, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
