/*
 * Keeps a launch count and a stop flag in the private "apprater" preferences. app_launched updates
 * them on each start and may open the rating dialog, whose buttons either set the flag or leave it
 * alone.
 */
package com.torveRex.rocketFrenzy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the game's launches and, from the LAUNCHES_UNTIL_PROMPT-th on, asks the player to rate the
 * app. "Rate now" opens its store page, "No, thanks" stops asking, "Later" asks again next launch.
 */
public class AppRater {
	private static final String PREFS = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	static final int LAUNCHES_UNTIL_PROMPT = 3;

	public static void app_launched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, launches are no longer counted.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;
		// The count starts at 0, so launches give 1, 2 and 3. The dialog first shows on the third
		// launch, then on every later one until a choice sets the flag.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		// commit writes the new count synchronously, before the dialog can appear.
		prefs.edit().putLong(LAUNCH_COUNT, launchCount).commit();
		if (launchCount >= LAUNCHES_UNTIL_PROMPT)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate " + context.getString(R.string.app_name))
				.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
