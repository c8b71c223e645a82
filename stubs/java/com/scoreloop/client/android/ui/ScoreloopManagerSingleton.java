package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.content.Context;

import com.scoreloop.client.android.core.model.Continuation;

/**
 * Stand-in for Scoreloop's manager (Scoreloop, a game score server, can't be had here). The terms
 * of service are not rejected until the player declines them, and asked, the player accepts unless
 * a test's call (setPlayerAcceptsTerms(false)) made the player decline. A score that the game ends
 * with is kept and reported to the observer as submitted.
 */
public class ScoreloopManagerSingleton {
	private static ScoreloopManagerSingleton sManager;

	private OnScoreSubmitObserver mObserver;
	private boolean mTermsRejected;
	private boolean mPlayerAcceptsTerms = true;
	private double mLastScore;
	private int mLastMode = -1;

	public static void init(Context context, String gameSecret) {
		sManager = new ScoreloopManagerSingleton();
	}

	public static ScoreloopManagerSingleton get() {
		if (sManager == null)
			throw new IllegalStateException("ScoreloopManagerSingleton.init has not been called");
		return sManager;
	}

	public static void destroy() {
		sManager = null;
	}

	public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
		mObserver = observer;
	}

	public boolean userRejectedTermsOfService(Continuation<Boolean> continuation) {
		return mTermsRejected;
	}

	public void askUserToAcceptTermsOfService(Activity activity, Continuation<Boolean> continuation) {
		// Shows no dialog and answers at once with the choice set by setPlayerAcceptsTerms,
		// whereas Scoreloop asks the player on screen.
		mTermsRejected = !mPlayerAcceptsTerms;
		if (continuation != null)
			continuation.withValue(mPlayerAcceptsTerms, null);
	}

	public void submitLocalScores(Runnable continuation) {
		if (continuation != null)
			continuation.run();
	}

	public void onGamePlayEnded(double score, int mode) {
		mLastScore = score;
		mLastMode = mode;
		// Sends nothing to a server, whereas Scoreloop submits the score there; here the observer
		// hears status 1 at once.
		if (mObserver != null)
			mObserver.onScoreSubmit(1, null);
	}

	public void setPlayerAcceptsTerms(boolean accepts) {
		mPlayerAcceptsTerms = accepts;
	}

	public double getLastScore() {
		return mLastScore;
	}

	public int getLastMode() {
		return mLastMode;
	}
}
