package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's obfuscator of cached licence answers. The licence
 * server stand-in never grants a licence, so nothing is ever cached for it to obfuscate.
 */
public class AESObfuscator {
	/**
	 * Ignores its arguments, while the library derives an AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
