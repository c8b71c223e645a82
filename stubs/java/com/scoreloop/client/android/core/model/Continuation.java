package com.scoreloop.client.android.core.model;

/**
 * Stand-in for Scoreloop's answer callback (Scoreloop, a game score server, can't be had here).
 */
public interface Continuation<T> {
	void withValue(T value, Exception error);
}
