/*
 * Checks the build tags first, then each listed path in order. It returns true at the first match
 * and false only when nothing matches.
 */
package com.briroza.core;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, or an su binary where rooting
 * tools put it.
 */
public class Root {
	private static final String[] SU_PATHS = { "/system/app/Superuser.apk", "/system/bin/su",
			"/system/xbin/su", "/sbin/su", "/system/sd/xbin/su" };

	public boolean isDeviceRooted() {
		// A null tag string counts as not rooted, and the listed paths are then checked.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (String path : SU_PATHS) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
