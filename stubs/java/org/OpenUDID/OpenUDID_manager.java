package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Small replacement for the OpenUDID library (not served): a random 64-bit id, made on the first
 * sync and kept in the app's preferences, so the device keeps the same id across launches.
 */
public class OpenUDID_manager {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String sOpenUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, null);
		// The id is made at once without asking other apps, whereas the OpenUDID library's sync
		// asks them first.
		if (id == null) {
			id = String.format("%016x", new BigInteger(64, new SecureRandom()));
			prefs.edit().putString(KEY, id).commit();
		}
		sOpenUDID = id;
	}

	public static boolean isInitialized() {
		return sOpenUDID != null;
	}

	public static String getOpenUDID() {
		return sOpenUDID;
	}
}
