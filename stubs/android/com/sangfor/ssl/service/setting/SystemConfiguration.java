/*
 * Stand-in for the Sangfor SSL VPN SDK (its settings): the SDK is served by no registry and no
 * VPN gateway can be had here, so there is never a VPN session.
 */
package com.sangfor.ssl.service.setting;

public class SystemConfiguration {
	private static SystemConfiguration instance;

	private SystemConfiguration() {
	}

	public static synchronized SystemConfiguration getInstance() {
		if (instance == null) {
			instance = new SystemConfiguration();
		}
		return instance;
	}

	public String getSessionId() {
		return "";
	}
}
