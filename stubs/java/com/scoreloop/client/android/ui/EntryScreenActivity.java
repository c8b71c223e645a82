package com.scoreloop.client.android.ui;

import android.app.Activity;

/**
 * Stand-in for Scoreloop's leaderboard screen (Scoreloop, a game score server, can't be had here):
 * an empty screen.
 */
public class EntryScreenActivity extends Activity {
}
