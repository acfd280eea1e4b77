/*
 * Reports whether a package is installed by scanning the installed-package list for an exact,
 * case-sensitive name match.
 */
package com.td.lib;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * 判断手机上是否装有某个应用。
 */
public class isAppAvailible {

	/**
	 * @param packageName 应用的包名，如 cn.wps.moffice_eng
	 * @return 已安装时为 true
	 */
	public static boolean isAvilible(Context context, String packageName) {
		// Flag 0 asks for no extra package details; only names are compared.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			if (info.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
