package com.scoreloop.client.android.ui;

/**
 * Stand-in for Scoreloop's score observer (Scoreloop, a game score server, can't be had here).
 */
public interface OnScoreSubmitObserver {
	void onScoreSubmit(int status, Exception error);
}
