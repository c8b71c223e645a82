package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's server-managed policy. There is no licence server here
 * whose answers it could cache.
 */
public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
