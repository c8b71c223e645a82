/*
 * Runs the app's launcher activity once on a simulated device and reports what is on screen. main
 * runs the single test through JUnit and turns its result into the exit code. The test fakes GL ES
 * support and builds the launcher from the manifest's launch intent. It then pumps the main looper
 * until a dialog appears, the activity finishes or time runs out, and prints either the dialog or
 * the name of the activity in front.
 */
package com.torveRex.rocketFrenzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the app as a phone runs it, under Robolectric. This does the device's part only: a
 * device that reports GL ES 2.0 launches the manifest's launcher activity (the application class
 * comes from the manifest too), lets it run, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final long MAX_WAIT_MS = 90000;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// After each failure's stack trace is printed, the exit code is 0 on success and 1 on any
		// failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConfigurationInfo gles20 = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 reports 2.0.
		gles20.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles20);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends android.app.Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		System.out.println("Launching " + launcher.getSimpleName() + " (application: "
				+ RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
		android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
		AlertDialog dialog;
		// Each round sleeps 100 ms, then runs whatever was posted to the main looper, so work the
		// launcher started can move on. 90 000 ms allows at most about 900 rounds.
		while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null && !activity.isFinishing()
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (dialog != null) {
			System.out.println("Screen shows a dialog: " + shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
			// Only the positive button's label is printed.
			System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		} else {
			// With no dialog, the screen is named by the first activity start recorded since
			// launch. If nothing was started, the launcher itself is still in front.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println("Screen shows " + (next == null ? launcher.getSimpleName() : next.getComponent().getShortClassName()));
		}
	}
}
