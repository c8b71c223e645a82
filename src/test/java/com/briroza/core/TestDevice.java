/*
 * Drives Robolectric's main looper from test code. waitFor is the polling loop the other helpers
 * build on. waitForTasks and waitForAlert wrap it for background tasks and alerts, and click
 * presses a dialog button and then runs whatever the click posts.
 */
package com.briroza.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

/** The device's part in tests: GL ES 2.0, and letting the main looper run until something shows. */
public class TestDevice {
	public static void reportGles20() {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(info);
	}

	/** Runs the main looper until probe gives a value other than null or false. */
	public static <T> T waitFor(Supplier<T> probe) {
		// Polls for at most 20 s, idling the looper before each probe and sleeping 20 ms between
		// probes. Boolean.FALSE counts as not ready yet, so boolean conditions work as probes.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and fails the same way a timeout does.
				break;
			}
		}
		// fail throws, so the null return that follows is never reached.
		fail("timed out waiting");
		return null;
	}

	/** Waits until every AsyncTask started so far has ended and posted its result: they run one at a time. */
	public static void waitForTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so this latch counts down only after every earlier
		// task has finished and posted its result. The final idle then delivers those results.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest alert once it shows message. */
	public static AlertDialog waitForAlert(String message) {
		return waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString()) ? alert : null;
		});
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling afterwards runs the work the button's handler posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
