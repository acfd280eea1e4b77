/*
 * Stand-in for the Sangfor SSL VPN SDK (address helper): the SDK is served by no registry and no
 * VPN gateway can be had here.
 */
package com.sangfor.ssl.common;

public class VpnCommon {

	/**
	 * "a.b.c.d" as one number, a in the highest byte. Anything that is not a dotted IPv4 address
	 * gives 0.
	 */
	public static long ipToLong(String ip) {
		if (ip == null) {
			return 0;
		}
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			return 0;
		}
		long value = 0;
		try {
			for (String part : parts) {
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255) {
					return 0;
				}
				value = (value << 8) | b;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return value;
	}
}
