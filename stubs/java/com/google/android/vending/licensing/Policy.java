package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's policy: the reasons a check answers with.
 */
public interface Policy {
	int LICENSED = 0;
	int NOT_LICENSED = 1;
	int RETRY = 2;
}
