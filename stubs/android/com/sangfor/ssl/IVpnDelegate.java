/*
 * Stand-in for the Sangfor SSL VPN SDK (the app's callback interface): the SDK is served by no
 * registry and no VPN gateway can be had here.
 */
package com.sangfor.ssl;

public interface IVpnDelegate {
	void vpnCallback(int vpnResult, int authType);

	void vpnRndCodeCallback(byte[] data);

	void reloginCallback(int status, int result);
}
