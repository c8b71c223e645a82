package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's checker and the licence server behind it, which can't
 * be had here. Every check is refused as not licensed.
 */
public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once on the caller's thread, while the library's checker asks the Play
		// licensing service and answers later.
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
