/*
 * Stand-in for the Sangfor SSL VPN SDK (authentication): the SDK is served by no registry and no
 * VPN gateway can be had here. Connecting to the gateway and logging in both fail, and the
 * failure is reported to the delegate on the main thread, with the result codes the app's
 * vpnCallback handles. Logging out works and is remembered.
 */
package com.sangfor.ssl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SangforAuth {
	private static final int RESULT_VPN_INIT_FAIL = -2;
	private static final int RESULT_VPN_AUTH_FAIL = -1;

	private static final int STATUS_LOGGED_OUT = 0;

	private static SangforAuth instance;

	private final Map<String, String> loginParams = new HashMap<String, String>();
	private IVpnDelegate delegate;
	private int moduleUsed;
	private int status = STATUS_LOGGED_OUT;
	private String lastError = "";

	private SangforAuth() {
	}

	public static synchronized SangforAuth getInstance() {
		if (instance == null) {
			instance = new SangforAuth();
		}
		return instance;
	}

	public void init(Context context, IVpnDelegate delegate, int module) throws SFException {
		this.delegate = delegate;
		this.moduleUsed = module;
	}

	public void setLoginParam(String key, String value) {
		loginParams.put(key, value);
	}

	/**
	 * The gateway at ip:port can't be reached; the delegate hears RESULT_VPN_INIT_FAIL.
	 */
	public boolean vpnInit(long ip, int port) {
		if (delegate == null) {
			lastError = "VPN未初始化";
			return false;
		}
		lastError = "无法连接VPN网关";
		report(RESULT_VPN_INIT_FAIL, 0);
		return true;
	}

	/**
	 * No gateway accepts the login; the delegate hears RESULT_VPN_AUTH_FAIL.
	 */
	public boolean vpnLogin(int authType) {
		if (delegate == null) {
			lastError = "VPN未初始化";
			return false;
		}
		lastError = "VPN认证失败";
		report(RESULT_VPN_AUTH_FAIL, authType);
		return true;
	}

	public boolean vpnLogout() {
		status = STATUS_LOGGED_OUT;
		return true;
	}

	public int vpnQueryStatus() {
		return status;
	}

	public String vpnGeterr() {
		return lastError;
	}

	public int getModuleUsed() {
		return moduleUsed;
	}

	private void report(final int result, final int authType) {
		final IVpnDelegate target = delegate;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.vpnCallback(result, authType);
			}
		});
	}
}
